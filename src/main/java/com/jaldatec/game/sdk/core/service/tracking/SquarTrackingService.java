/*
 * Android service that uploads locally stored tracking events to the server in chunks. Start
 * commands ("disconnect", "reconnect", "ping", or none) set or clear the isDisconnected flag, then
 * either cancel the retry alarm or schedule an upload pass on the shared ThreadPool. Each pass
 * first syncs the NTP offset if that has not been done, then sends the 100 oldest rows and deletes
 * them, and after 5 s starts another pass whenever a full chunk was sent. A failed upload arms an
 * AlarmManager broadcast, picked up by the inner receiver, with a delay that doubles up to 600 s.
 */
package com.jaldatec.game.sdk.core.service.tracking;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.IBinder;

import com.jaldatec.game.sdk.SquarApp;
import com.jaldatec.game.sdk.core.SquarSession;
import com.jaldatec.game.sdk.core.data.SquarTrackingEvent;
import com.jaldatec.game.sdk.core.data.provider.SquarSqliteHelper;
import com.jaldatec.game.sdk.core.data.provider.SquarTrackingEventProvider;
import com.jaldatec.game.sdk.core.service.http.SquarGameHttpService;
import com.jaldatec.game.sdk.utils.Ln;
import com.jaldatec.game.sdk.utils.StreamUtils;
import com.jaldatec.game.sdk.utils.Strings;
import com.jaldatec.game.sdk.utils.ThreadPool;
import com.jaldatec.game.sdk.utils.TimeUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SquarTrackingService extends Service {
	/**
	 * Action of the retry alarm broadcast; the receiver for it is registered at runtime in
	 * onCreate.
	 */
	private static final String RECONNECT_ALARM = SquarApp.PACKAGE_NAME
            .concat(".service.tracking.RECONNECT_ALARM");

    /**
     * All values in seconds except CHUNK_SIZE: RECONNECT_AFTER is the first retry delay,
     * RECONNECT_MAXIMUM its cap, and CHUNK_SIZE the number of rows per upload.
     */
    private static final int RECONNECT_MAXIMUM = 600;
    private static final int RECONNECT_AFTER = 5;
    private static final int CHUNK_SIZE = 100;

    private PendingIntent mPAlarmIntent;
    private Intent mAlarmIntent = new Intent(RECONNECT_ALARM);
    private int mReconnectTimeout = RECONNECT_AFTER;

    private BroadcastReceiver mAlarmReceiver = new ReconnectAlarmReceiver();
    private SquarGameHttpService squarGameHttpService;

    private Object lock = new Object();
    /**
     * Set by "disconnect" and cleared by "reconnect" and "ping". It is checked when a pass is
     * scheduled, and trackingFailed checks it to decide whether to arm the retry alarm.
     */
    private AtomicBoolean isDisconnected;

    public SquarTrackingService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isDisconnected = new AtomicBoolean(false);
        // FLAG_UPDATE_CURRENT reuses a single PendingIntent, so the set in trackingFailed and the
        // cancel in stopTracking refer to the same alarm.
        mPAlarmIntent = PendingIntent.getBroadcast(this, 0, mAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        registerReceiver(mAlarmReceiver, new IntentFilter(RECONNECT_ALARM));
        squarGameHttpService = new SquarGameHttpService();
        // Starts a pass at creation so rows already in the table are sent without waiting for a
        // command.
        startTrackingIfNeccessary();
    }

    @Override
    public void onDestroy() {
        this.stopTracking();
        unregisterReceiver(mAlarmReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            if ("disconnect".equals(intent.getAction())) {
            	isDisconnected.set(true);
                // Only cancels the alarm; a pass already running goes on, and if it fails
                // trackingFailed sees the flag and does not arm a new alarm.
                stopTracking();
                return START_STICKY;
            } else if ("reconnect".equals(intent.getAction())) {
            	isDisconnected.set(false);
            	// Reconnecting resets the back-off to 5 s; "ping" below leaves the current
            	// back-off as it is.
            	mReconnectTimeout = RECONNECT_AFTER;
                startTrackingIfNeccessary();
                return START_STICKY;
            } else if ("ping".equals(intent.getAction())) {
            	isDisconnected.set(false);
                startTrackingIfNeccessary();
                return START_STICKY;
            }
        }

        // check for events to send
    	startTrackingIfNeccessary();
        return START_STICKY;
    }

    private void stopTracking() {
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(mPAlarmIntent);
    }

    /**
     * The disconnected flag is checked only when the pass is scheduled. Example: 250 stored rows
     * take three passes, 100 (full, sleep 5 s and reschedule), 100 (full), then 50 (not full,
     * stop).
     */
    private void startTrackingIfNeccessary() {
    	if (!isDisconnected.get()) {
    	ThreadPool.getInstance().execute(new Runnable() {
			
			@Override
			public void run() {
				 // A failed NTP sync is only logged and the upload goes ahead.
				 if(!TimeUtils.isNtpOffsetSynced()) {
	                    try {
	                        Ln.i("Haven't synced time with NTP server yet. Doing it now...");
	                        TimeUtils.syncNtpTimestampOffset();
	                    } catch (IOException e) {
	                        Ln.w(e, "Failed to sync time from NTP server");
	                    }
	                }
	                if (sendRemainingTrackingEvents()) {
	        			try {
	    					Thread.sleep(5 * 1000);
	    				} catch (InterruptedException e) {
	    					Ln.w(e);
	    				}
	        			startTrackingIfNeccessary();
	                }
				
			}
		});
    	}
    }

    /**
     * The alarm is armed with the current timeout and then the timeout doubles, so successive
     * alarms come after 5, 10, 20, 40, 80, 160, 320, then 600 s each time. The log line prints the
     * next delay, not the one just armed.
     */
    private void trackingFailed() {
    	if (isDisconnected.get()) {
    		// we were disconnected while tracking
			// let's just wait for someone to start us again
    		Ln.i("Tracking failed, disconnected from the internet");
		} else {
	        ((AlarmManager) getSystemService(Context.ALARM_SERVICE))
	            .set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + mReconnectTimeout * 1000, mPAlarmIntent);
	        mReconnectTimeout = (mReconnectTimeout*2) > RECONNECT_MAXIMUM ? RECONNECT_MAXIMUM : (mReconnectTimeout*2);
	        Ln.i("Tracking failed, will check again in " + mReconnectTimeout + "s");
		}
    }

    /**
     * synchronized on the service, so passes started by ping, alarm and reconnect run one at a
     * time, and each pass reads rows only after the one before it has deleted what it sent.
     */
    private synchronized boolean sendRemainingTrackingEvents() {
        Cursor cursor = null;
        try {
            List<SquarTrackingEvent> events = new ArrayList<SquarTrackingEvent>();
            cursor = SquarSqliteHelper.getWritableDatabase(this).query(SquarTrackingEventProvider.TABLE_NAME, null, null, null, null, null,
                    "_id asc limit " + CHUNK_SIZE + " offset 0");
            if (!cursor.moveToFirst()) {
                // An empty table ends the pass without arming an alarm.
                return false;
            }
            do {
                SquarTrackingEvent event = SquarTrackingEventProvider.getTrackingEvent(cursor);
                events.add(event);
            } while (cursor.moveToNext());
            // Rows are deleted only after sendEvents returns without throwing; on any exception
            // nothing is deleted and trackingFailed arms a retry. true is returned only for a full
            // chunk, so exactly 100 remaining rows lead to one more pass that finds the table
            // empty.
            squarGameHttpService.sendEvents(SquarSession.getUserToken(), events);
            deleteEvents(events);
            return events.size() >= CHUNK_SIZE;
        } catch (Exception e) {
            Ln.e(e);
            this.trackingFailed();
            return false;
        } finally {
            StreamUtils.closeCursor(cursor);
        }
    }

    private void deleteEvents(List<SquarTrackingEvent> events) {
        if (events != null) {
                List<Long> ids = new ArrayList<Long>();
                for (SquarTrackingEvent event : events) {
                    ids.add(event.getInternalId());
                }
                // Example: ids 3, 4, 5 give the clause "_id IN (3,4,5)".
                String whereClause = String.format("%s IN (%s)", "_id", Strings.join(",", ids));
                SquarSqliteHelper.getWritableDatabase(this).delete(SquarTrackingEventProvider.TABLE_NAME, whereClause, null);
        }
    }

    /**
     * Each retry alarm starts another pass, which still obeys the isDisconnected check.
     */
    private class ReconnectAlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent i) {
            Ln.i("Alarm received.");
            startTrackingIfNeccessary();
        }
    }
}
