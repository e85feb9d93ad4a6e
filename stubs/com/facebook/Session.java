package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Facebook Android SDK 3.x Session: no Facebook login or network here. Opening a
 * session succeeds at once (as a completed login would), new publish permissions are granted at
 * once, and every state change is reported to the session's callbacks on the calling thread. The
 * token cache is the permissions of the opened active session, which a newly opened active session
 * takes over. setActiveSession(null) resets the static state.
 */
public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	/** Permissions to add to an opened session. */
	public static class NewPermissionsRequest {
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions == null ? new ArrayList<String>() : new ArrayList<String>(permissions);
		}

		public NewPermissionsRequest(Fragment fragment, String... permissions) {
			this.permissions = permissions == null ? new ArrayList<String>() : Arrays.asList(permissions);
		}

		public NewPermissionsRequest(Activity activity, String... permissions) {
			this.permissions = permissions == null ? new ArrayList<String>() : Arrays.asList(permissions);
		}
	}

	private static Session sActiveSession;

	private SessionState state = SessionState.CREATED;
	private final List<String> permissions = new ArrayList<String>();
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	public Session(Context context) {
	}

	public static synchronized Session getActiveSession() {
		return sActiveSession;
	}

	/** Makes session the active one; UiLifecycleHelpers move their callbacks over to it. */
	public static void setActiveSession(Session session) {
		Session old;
		synchronized (Session.class) {
			old = sActiveSession;
			if (old == session)
				return;
			sActiveSession = session;
		}
		UiLifecycleHelper.activeSessionChanged(old, session);
	}

	/**
	 * Opens a new active session with the cached permissions (if an opened active session exists)
	 * and reports OPENED to callback. Without a cached session and without login UI, nothing opens:
	 * null.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session cached = getActiveSession();
		boolean tokenLoaded = cached != null && cached.isOpened();
		if (!tokenLoaded && !allowLoginUI)
			return null;
		Session session = new Session(activity);
		setActiveSession(session);
		if (callback != null)
			session.addCallback(callback);
		session.openForRead(tokenLoaded ? cached.getPermissions() : null);
		return session;
	}

	/** Opens this session as a successful login would, granting the read permissions asked for. */
	public void openForRead(List<String> readPermissions) {
		// Takes a permission list, where the SDK takes an OpenRequest, and opens at once without
		// the SDK's OPENING state.
		synchronized (this) {
			if (readPermissions != null)
				for (String p : readPermissions)
					if (!permissions.contains(p))
						permissions.add(p);
		}
		changeState(SessionState.OPENED);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		if (!isOpened())
			throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not currently open.");
		synchronized (this) {
			for (String p : request.permissions)
				if (!permissions.contains(p))
					permissions.add(p);
		}
		changeState(SessionState.OPENED_TOKEN_UPDATED);
	}

	/** No login activity is ever pending here, so no result is this session's. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public synchronized SessionState getState() {
		return state;
	}

	public synchronized boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public synchronized boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public synchronized List<String> getPermissions() {
		return Collections.unmodifiableList(new ArrayList<String>(permissions));
	}

	public synchronized void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback))
			callbacks.add(callback);
	}

	public synchronized void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	private void changeState(SessionState newState) {
		List<StatusCallback> toCall;
		synchronized (this) {
			state = newState;
			toCall = new ArrayList<StatusCallback>(callbacks);
		}
		for (StatusCallback callback : toCall)
			callback.call(this, newState, null);
	}
}
