package com.jaldatec.game.sdk.core.data.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jaldatec.game.sdk.core.data.SquarTrackingEvent;
import com.jaldatec.game.sdk.utils.Ln;
import com.jaldatec.game.sdk.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

/**
 * Converts between rows of tracking_events and SquarTrackingEvent objects.
 */
public class SquarTrackingEventProvider {

    public static final String TABLE_NAME = "tracking_events";

    /**
     * The cursor must sit on a row and contain all seven columns. This method neither moves nor
     * closes it.
     */
    public static SquarTrackingEvent getTrackingEvent(Cursor cursor) {
        final int idIdx = cursor.getColumnIndex(SquarTrackingEventProvider.TrackingEventColumns._ID);
        final int categoryIdx = cursor.getColumnIndex(SquarTrackingEventProvider.TrackingEventColumns.CATEGORY);
        final int actionIdx = cursor.getColumnIndex(SquarTrackingEventProvider.TrackingEventColumns.ACTION);
        final int labelIdx = cursor.getColumnIndex(SquarTrackingEventProvider.TrackingEventColumns.LABEL);
        final int valueIdx = cursor.getColumnIndex(SquarTrackingEventProvider.TrackingEventColumns.VALUE);
        final int createdAtIdx = cursor.getColumnIndex(SquarTrackingEventProvider.TrackingEventColumns.CREATED_AT);
        final int extraIdx = cursor.getColumnIndex(SquarTrackingEventProvider.TrackingEventColumns.EXTRAS);

        SquarTrackingEvent trackingEvent = new SquarTrackingEvent(cursor.getLong(idIdx));
        trackingEvent.setCategory(cursor.getString(categoryIdx));
        trackingEvent.setAction(cursor.getString(actionIdx));
        trackingEvent.setLabel(cursor.getString(labelIdx));
        // Without these checks, SQL NULL would be read as 0. A null VALUE or CREATED_AT leaves the
        // field unset instead.
        if (!cursor.isNull(valueIdx)) {
            trackingEvent.setValue(cursor.getLong(valueIdx));
        }

        if (!cursor.isNull(createdAtIdx)) {
            long createdAt = cursor.getLong(createdAtIdx);
            // CREATED_AT holds epoch milliseconds, as written by insertTrackingEvents.
            trackingEvent.setCreatedAt(new Date(createdAt));
        }

        // Extras that cannot be parsed are logged and skipped; the event is still returned.
        try {
            trackingEvent.setExtras(cursor.getString(extraIdx));
        } catch (JSONException e) {
            Ln.w(e);
        }

        return trackingEvent;
    }


    public static final class TrackingEventColumns implements SquarSqliteHelper.SquarColumns {
        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = _ID + " asc";

        /**
         * The category column of the tracking event, the mandatory is string.
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String CATEGORY = "category";

        /**
         * The action column of the tracking event, the mandatory is string.
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String ACTION = "action";

        /**
         * The label column of the tracking event, the optional is string.
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String LABEL = "label";

        /**
         * The value column of the tracking event, the optional is numeric.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String VALUE = "value";

        /**
         * The created_at of the event
         * <p>
         * Type: INTEGER (since it is store time stamp)
         * In Java, a long, not an int
         * <P>
         */
        public static final String CREATED_AT = "created_at";

        /**
         * The optional extras text
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String EXTRAS = "extras";

        /**
         * This utility class cannot be instantiated
         */
        private TrackingEventColumns() {
        }

        /**
         * @return the required columns to be inserted in the tracking events table
         */
        public static ArrayList<String> getRequiredColumns() {
            // Must list the NOT NULL columns of the table. A new list is built on each call.
            ArrayList<String> tableColumns = new ArrayList<String>();
            tableColumns.add(TrackingEventColumns.CATEGORY);
            tableColumns.add(TrackingEventColumns.ACTION);
            return tableColumns;
        }
    } // End TrackingEventColumns

    /**
     * Inserts a list of tracking events
     *
     * @param context         the application context
     * @param trackingEvents  the tracking events to be inserted into the db
     */
    public static void insertTrackingEvents(Context context, List<SquarTrackingEvent> trackingEvents) {
        // A null or empty list returns without opening the database.
        if (trackingEvents != null && trackingEvents.size() != 0) {
            SQLiteDatabase db = SquarSqliteHelper.getWritableDatabase(context);
            // All rows of one call share a transaction. An exception reaches endTransaction before
            // setTransactionSuccessful, so every row of the call is rolled back.
            db.beginTransaction();

            try {
                for (SquarTrackingEvent trackingEvent : trackingEvents) {
                    // Null entries in the list are skipped.
                    if (trackingEvent != null) {
                        ContentValues values = new ContentValues();

                        values.put(TrackingEventColumns.CATEGORY, trackingEvent.getCategory());
                        values.put(TrackingEventColumns.ACTION, trackingEvent.getAction());
                        values.put(TrackingEventColumns.LABEL, trackingEvent.getLabel());
                        values.put(TrackingEventColumns.VALUE, trackingEvent.getValue());

                        if (trackingEvent.getCreatedAt() != null) {
                            values.put(TrackingEventColumns.CREATED_AT, trackingEvent.getCreatedAt().getTime());
                        } else {
                            // An event without a creation time is stamped with the current time at
                            // insert.
                            values.put(TrackingEventColumns.CREATED_AT, TimeUtils.currentTimeMillis());
                        }

                        values.put(TrackingEventColumns.EXTRAS, trackingEvent.getExtrasAsString());

                        for (String column : TrackingEventColumns.getRequiredColumns()) {
                            if (!values.containsKey(column)) {
                                throw new IllegalArgumentException("Missing required column: " + column);
                            }
                        }

                        db.insert(TABLE_NAME, null, values);
                    }
                }

                db.setTransactionSuccessful();
            } finally {
                // Runs on every path, so the transaction is always closed, whether it commits or
                // rolls back.
                db.endTransaction();
            }
        }
    }
}
