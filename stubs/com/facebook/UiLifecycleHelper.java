package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook Android SDK 3.x UiLifecycleHelper: ties a StatusCallback to the active
 * Session across the activity's lifecycle. onCreate makes a (not yet opened) active session if there
 * is none; while resumed, the callback sits on the active session and follows it when another session
 * becomes active.
 */
public class UiLifecycleHelper {

	private static final List<UiLifecycleHelper> sResumed = new ArrayList<UiLifecycleHelper>();

	private final Activity activity;
	private final Session.StatusCallback callback;
	private FacebookDialog.PendingCall pendingCall;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	static void activeSessionChanged(Session oldSession, Session newSession) {
		List<UiLifecycleHelper> helpers;
		synchronized (sResumed) {
			helpers = new ArrayList<UiLifecycleHelper>(sResumed);
		}
		for (UiLifecycleHelper helper : helpers) {
			if (helper.callback == null)
				continue;
			if (oldSession != null)
				oldSession.removeCallback(helper.callback);
			if (newSession != null)
				newSession.addCallback(helper.callback);
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		if (Session.getActiveSession() == null)
			Session.setActiveSession(new Session(activity));
	}

	public void onResume() {
		Session session = Session.getActiveSession();
		if (session != null && callback != null)
			session.addCallback(callback);
		synchronized (sResumed) {
			if (!sResumed.contains(this))
				sResumed.add(this);
		}
	}

	public void onPause() {
		synchronized (sResumed) {
			sResumed.remove(this);
		}
		Session session = Session.getActiveSession();
		if (session != null && callback != null)
			session.removeCallback(callback);
	}

	public void onStop() {
	}

	public void onDestroy() {
	}

	/**
	 * Saves nothing; the SDK stores the active session here so it survives recreation.
	 */
	public void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * Only forwards to the session; the tracked pendingCall plays no part here, while the SDK also
	 * hands the result to that dialog call.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Session session = Session.getActiveSession();
		if (session != null)
			session.onActivityResult(activity, requestCode, resultCode, data);
	}

	/** Keeps the native dialog call whose result would come back through onActivityResult. */
	public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
		this.pendingCall = pendingCall;
	}
}
