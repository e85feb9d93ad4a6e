package com.quanolor.android.player;

import android.app.Activity;

import java.lang.ref.WeakReference;

/** Stand-in for the Gideros player's WeakActivityHolder: a weak reference to the running activity. */
public class WeakActivityHolder {

	private static WeakReference<Activity> sActivity = new WeakReference<Activity>(null);

	public static synchronized void set(Activity activity) {
		sActivity = new WeakReference<Activity>(activity);
	}

	public static synchronized Activity get() {
		return sActivity.get();
	}
}
