package com.jaldatec.game.sdk.core.data.provider;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.jaldatec.game.sdk.utils.Ln;

/**
 * A simple SQLiteOpenHelper implementation to help manage the Android SquarSqliteHelper.
 *
 */
public class SquarSqliteHelper extends SQLiteOpenHelper {
    private static final String TAG = "SquarSqliteHelper";

    /**
     * Raising this runs onUpgrade or onDowngrade on databases that already exist on a device.
     */
    public static final int DATABASE_VERSION = 1;

    public static final String DATABASE_NAME = "sdk.db";

    // Construct the SquarSqliteHelper with the package application context
    private SquarSqliteHelper(Context context) {
        // The helper only ever receives the application context, so the static sDb never holds a
        // shorter-lived context such as an Activity.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * A cached instance of the {@link android.database.sqlite.SQLiteDatabase} for which this
     * SquarSqliteHelper has been created to manage
     */
    private static volatile SQLiteDatabase sDb;
    /**
     * Guards only the first creation of sDb; once sDb is set, reads skip the lock.
     */
    private static final Object STATIC_LOCK = new Object();

    /**
     * Gets an instance of a writable SQLiteDatabase interface for this helper.
     * This will ensure that the SQLiteDatabase object returned by this is
     * cached for all future usage.
     *
     * @return SQLiteDatabase The database
     */
    public static SQLiteDatabase getWritableDatabase(final Context context) {
        // Double-checked locking, which relies on sDb being volatile. Only the first caller's
        // context is used, later contexts are ignored, and this class never closes the database.
        if (sDb == null) {
            synchronized (STATIC_LOCK) {
                if (sDb == null) {
                    sDb = new SquarSqliteHelper(context).getWritableDatabase();
                }
            }
        }
        return sDb;
    }

    /**
     * Generates a where string (i.e. "_id = 12") from the specified column name
     * and long value { columnName = long }
     */
    public static String where(String columnName, long value) {
        // The value is written as a plain number and the column name is inserted unquoted, e.g.
        // where("_id", 12) gives "_id=12".
        return String.format("%s=%s", columnName, value);
    }

    /**
     * Generates a where string (i.e. "column = 'value'") from the specified
     * column name and string value { columnName = 'value' }
     */
    public static String where(String columnName, String value) {
        // A null value needs "is null" because "= null" never matches in SQL. Other values are
        // escaped and quoted, e.g. "it's" becomes name='it''s'.
        return String.format(
                ((value == null) ? "%s is %s" : "%s=%s"),
                columnName,
                (value == null) ? "null" : DatabaseUtils.sqlEscapeString(value));
    }

    /**
     * Generates a where string (i.e. "column != 12")
     */
    public static String whereNot(String columnName, long value) {
        return String.format("%s!=%s", columnName, value);
    }

    /**
     * Generates a where (i.e. "column != 'value'")
     */
    public static String whereNot(String columnName, String value) {
        // A null value needs "is not null" because "!= null" is never true in SQL.
        return String.format(
                ((value == null) ? "%s is not %s" : "%s!=%s"),
                columnName,
                (value == null) ? "null" : DatabaseUtils.sqlEscapeString(value));
    }

    /**
     * @param tablename1 Table on the "left" side of the join
     * @param tablename2 Table on the "right" side of the join
     * @param column1    Column on the "left" side of the join
     * @param column2    Column on the "right" side of the join
     * @return The inner join clause  { tablename1 table1 INNER JOIN tablename2 table2 ON (table1.column1 = table2.column2) }
     */
    public static String innerJoin(String tablename1, String tablename2, String column1, String column2) {
        // The aliases are always table1 and table2, so any other clause of the same query must use
        // those names.
        return String.format("%1$s table1 INNER JOIN %2$s table2 ON (table1.%3$s = table2.%4$s)", tablename1, tablename2, column1, column2);
    }

    /**
     * Appends a match query to the query. This will automatically append a "*" wildcard to every word inside the query
     */
    public static String appendMatchWildcard(String query) {
        // Null or empty input is returned unchanged. "foo bar" becomes "foo* bar*". Repeated or
        // leading spaces yield empty words, so "a  b" becomes "a* * b*".
        if (!TextUtils.isEmpty(query)) {
            StringBuilder stringBuilder = new StringBuilder();
            String[] words = query.split(" ");
            for (String word : words) {
                stringBuilder.append(word)
                        .append("*")
                        .append(" ");
            }
            // trim drops the space added after the last word.
            query = stringBuilder.toString().trim();
        }

        return query;
    }

    // Squar Columns interface
    public interface SquarColumns extends BaseColumns {
    } // End SquarColumns

    /**
     * CATEGORY and ACTION are NOT NULL, matching getRequiredColumns. AUTOINCREMENT keeps ids from
     * being reused, so id order is insertion order.
     */
    private void createTrackingEventTable(SQLiteDatabase db) {
        Ln.d("Creating new SquarTrackingEvent table");

        final String SQL_CREATE_TABLE = "CREATE TABLE " + SquarTrackingEventProvider.TABLE_NAME + " (" +
                // SquarColumns
                SquarTrackingEventProvider.TrackingEventColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +

                // TrackingEventColumns
                SquarTrackingEventProvider.TrackingEventColumns.CATEGORY + " TEXT NOT NULL, " +
                SquarTrackingEventProvider.TrackingEventColumns.ACTION + " TEXT NOT NULL, " +
                SquarTrackingEventProvider.TrackingEventColumns.LABEL + " TEXT, " +
                SquarTrackingEventProvider.TrackingEventColumns.VALUE + " INTEGER, " +
                SquarTrackingEventProvider.TrackingEventColumns.CREATED_AT + " INTEGER, " +
                SquarTrackingEventProvider.TrackingEventColumns.EXTRAS + " TEXT" +

                ");";

        db.execSQL(SQL_CREATE_TABLE);
    }

    private void dropTableIfExists(SQLiteDatabase db, String table) {
        db.execSQL("DROP TABLE IF EXISTS " + table);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTrackingEventTable(db);
    }

    /**
     * Drops the table together with every stored event, then rebuilds it empty.
     */
    private void resetDatabase(SQLiteDatabase db) {
        dropTableIfExists(db, SquarTrackingEventProvider.TABLE_NAME);

        // Create any missing tables
        onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Ln.d("onUpgrade: from " + oldVersion + " to " + newVersion);

        // Any other starting version keeps its table as it is. A schema change that comes with a
        // higher DATABASE_VERSION needs its own case here.
        switch (oldVersion) {
            case 0:
                resetDatabase(db);
                break;
            default:
                break;
        }
    } // End onUpgrade

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Ln.d("onDowngrade: from" + oldVersion + " to " + newVersion);
        // Any downgrade discards all stored events. This replaces the default behaviour, which
        // throws on a downgrade.
        resetDatabase(db);
    } // End onDowngrade
}
