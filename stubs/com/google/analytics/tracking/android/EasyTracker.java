package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics v3 EasyTracker: no Analytics service here. Hits given to send are
 * kept in order (getHits); activityStart / activityStop count the started activities, as the real
 * tracker does for its session (automatic activity tracking is off, so they send no hit).
 */
public class EasyTracker {

	private static EasyTracker sInstance;

	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
	private int startedActivities;

	private EasyTracker() {
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (sInstance == null)
			sInstance = new EasyTracker();
		return sInstance;
	}

	public synchronized void activityStart(Activity activity) {
		startedActivities++;
	}

	public synchronized void activityStop(Activity activity) {
		if (startedActivities > 0)
			startedActivities--;
	}

	public synchronized void send(Map<String, String> params) {
		hits.add(new HashMap<String, String>(params));
	}

	/** A copy of the hits sent so far, in order. */
	public synchronized List<Map<String, String>> getHits() {
		return new ArrayList<Map<String, String>>(hits);
	}
}
