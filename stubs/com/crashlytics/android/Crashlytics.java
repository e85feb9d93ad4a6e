package com.crashlytics.android;

import android.content.Context;

/** Stand-in for the Crashlytics crash reporter: no network here; start and the user values are kept in statics. */
public class Crashlytics {

	private static boolean sStarted;
	private static String sUserName;
	private static String sUserEmail;
	private static String sUserIdentifier;

	/**
	 * Only sets the flag; the SDK's start also sets up crash reporting for the app.
	 */
	public static synchronized void start(Context context) {
		sStarted = true;
	}

	public static synchronized void setUserName(String name) {
		sUserName = name;
	}

	public static synchronized void setUserEmail(String email) {
		sUserEmail = email;
	}

	public static synchronized void setUserIdentifier(String identifier) {
		sUserIdentifier = identifier;
	}

	public static synchronized boolean isStarted() {
		return sStarted;
	}

	public static synchronized String getUserName() {
		return sUserName;
	}

	public static synchronized String getUserEmail() {
		return sUserEmail;
	}

	public static synchronized String getUserIdentifier() {
		return sUserIdentifier;
	}
}
