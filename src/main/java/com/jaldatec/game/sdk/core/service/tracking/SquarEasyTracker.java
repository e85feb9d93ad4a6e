/*
 * Process-wide singleton that sends each tracking event to Google Analytics right away and also
 * puts it on an in-memory queue. One background thread drains that queue in batches, writes each
 * batch into the local tracking-event table, then sends SquarTrackingService a "ping" so it
 * uploads them. setContext must be called before the other methods: it stores the application
 * context that every EasyTracker call and storeEvents use, and it starts the batching thread.
 * Activity start/stop and screen views go to EasyTracker, and the app view sent on activity start
 * carries campaign or referral data read from the launching intent's URI.
 */
package com.jaldatec.game.sdk.core.service.tracking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.jaldatec.game.sdk.core.data.SquarTrackingEvent;
import com.jaldatec.game.sdk.core.data.provider.SquarTrackingEventProvider;
import com.jaldatec.game.sdk.utils.Ln;
import com.jaldatec.game.sdk.utils.ThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SquarEasyTracker {

    /**
     * Guards the double-checked creation of sInstance; sInstance is volatile so a thread that sees
     * it non-null also sees a fully built tracker.
     */
    private static Object STATIC_LOCK = new Object();
    private static volatile SquarEasyTracker sInstance;

	/**
	 * QUEUE_SIZE caps one stored batch at 100 events; QUEUE_WAIT is how many milliseconds the
	 * batching loop waits for another event before flushing a partial batch.
	 */
	private static final int QUEUE_SIZE = 100;
	private static final int QUEUE_WAIT = 100;
	
	public static SquarEasyTracker getInstance()
	{
		if (sInstance == null)
		{
			synchronized(STATIC_LOCK)
			{
				 if (sInstance == null)
				 {
					 sInstance = new SquarEasyTracker();
				 }
			}
		}
        return sInstance;
	}

	 /**
	  * A null event is ignored. Events queued before setContext starts the batching thread stay in
	  * eventsQueue until that thread drains them.
	  */
	 public void sendEvent(SquarTrackingEvent trackingEvent) {
	        if (trackingEvent != null) {
	            eventsQueue.add(trackingEvent);
	            EasyTracker.getInstance(context).send(MapBuilder
	            		.createEvent( trackingEvent.getCategory(),
	            				trackingEvent.getAction(), 
	            				trackingEvent.getLabel(), 
	            				trackingEvent.getValue()) 
	            		.build()
	            		);
	        }
	    }
	 
    private Context context;
    private ThreadPool threadPool;
    private final LinkedBlockingQueue<SquarTrackingEvent> eventsQueue = new LinkedBlockingQueue<SquarTrackingEvent>();
    private final Object lock = new Object();

    
    public void setContext(Context context) {
    	// Only the application context is kept. The pool is created once under the double-checked
    	// lock on lock; later calls only replace the context.
    	this.context = context == null ? null : context.getApplicationContext();
        if (threadPool == null)
        {
        	synchronized (lock)
        	{
	            if (threadPool == null)
	            {
	                createNewThreadPool();
	            }
	        }
        }
    }

    public void activityStart(Activity activity){
    	EasyTracker.getInstance(context).activityStart(activity);
    	// The referrer map is merged into the app-view hit so that campaign or referral data from
    	// the launching URI is attached to it.
    	EasyTracker.getInstance(context).send(MapBuilder.createAppView().setAll(getReferrerMapFromUri(activity.getIntent().getData())).build());
    }
    
    public void activityStop(Activity activity){
    	EasyTracker.getInstance(context).activityStop(activity);
    }
   
    
    public void sendView(String screenName){
	      EasyTracker.getInstance(context).send(MapBuilder
	              .createAppView()
	              .set(Fields.SCREEN_NAME, screenName)
	              .build()
	      );
    }
    
    /**
     * Gets a Map of campaign data to send along with an app view.
     *
     * @param uri a Uri containing referrer data.
     * @return Map of campaign data (not null).
     */
    private Map<String, String> getReferrerMapFromUri(Uri uri) {
        MapBuilder paramsMap = new MapBuilder();

        // If no URI, return empty Map.
        if (uri == null) {
            return paramsMap.build();
        }

        // Is there campaign data in the referrer?
        String campaignSource = uri.getQueryParameter("utm_source");
        // A URI with utm_source gets all its campaign parameters parsed from the full URL;
        // otherwise, when it has an authority, the hit is marked with medium "referral" and the
        // authority as source.
        if (campaignSource != null) {
            // Use the Campaign Tracking helper method
            paramsMap.setCampaignParamsFromUrl(uri.toString());
        } else {
            // Treat it as a referral.
            if (uri.getAuthority() != null) {
                paramsMap.set(Fields.CAMPAIGN_MEDIUM, "referral");
                paramsMap.set(Fields.CAMPAIGN_SOURCE, uri.getAuthority());
            }
        }
        return paramsMap.build();
    }
    
    
    /**
     * Starts a one-thread pool running a single long-lived loop. Each round polls with a 100 ms
     * wait: if nothing arrives and the batch is empty it blocks on take until an event comes, and
     * if the batch already has events it flushes them. Example: 3 events arrive together, the
     * fourth poll times out after 100 ms, and those 3 are stored; a burst of 250 is stored as 100,
     * 100 and 50.
     */
    private void createNewThreadPool() {
        destroyThreadPool();
        threadPool = new ThreadPool(1, SquarEasyTracker.class.getSimpleName());
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<SquarTrackingEvent> events = new ArrayList<SquarTrackingEvent>(QUEUE_SIZE);
                    while (threadPool != null && !threadPool.isShutdown()) {
                        try {
                            events.clear();
                            while (events.size() < QUEUE_SIZE) {
                                SquarTrackingEvent event = eventsQueue.poll(QUEUE_WAIT, TimeUnit.MILLISECONDS);
                                if (event == null) {
                                    if (!events.isEmpty()) {
                                        break;
                                    }
                                    event = eventsQueue.take();
                                }
                                events.add(event);
                            }
                            storeEvents(events);
                        } catch (InterruptedException e) {
                            Ln.w(e, "Failed to process events");
                        }
                    }
                } finally {
                    // Shuts the pool down when the loop ends or a runtime exception escapes it.
                    destroyThreadPool();
                }
            }
        });
    }

    /**
     * Acts only on a live pool. Setting the field to null ends the loop's while condition and lets
     * a later setContext create a new pool.
     */
    private void destroyThreadPool() {
        if (threadPool != null && !threadPool.isShutdown()) {
            threadPool.shutdownAndAwaitTermination();
            threadPool = null;
        }
    }
    
    /**
     * Only a non-empty batch sends the "ping", which clears the service's disconnected flag and
     * starts an upload pass. Any exception, including from the insert, is only logged and the
     * batch is not put back on the queue.
     */
    private void storeEvents(List<SquarTrackingEvent> events) {
        try {
            SquarTrackingEventProvider.insertTrackingEvents(context, events);

            if (events != null && !events.isEmpty()) {
                Intent intent = new Intent(context, SquarTrackingService.class);
                intent.setAction("ping");
                context.startService(intent);
            }
        } catch(Exception e) {
            Ln.e(e, "Failed to store SquarTrackingEvent(s) into local DB");
        }
    }

}
