/*
 * Thin wrappers over android.util.Log that all log under the tag "squar". Every message passes
 * through message(), so a call without arguments never goes through String.format: Ln.d("50%")
 * logs "50%", while Ln.d("%d items", 3) logs "3 items".
 */
package com.jaldatec.game.sdk.utils;

import android.util.Log;

/**
 * Logging through android.util.Log under one tag. A format with arguments goes through
 * String.format; without arguments it is logged as it is.
 */
public final class Ln {

	private static final String TAG = "squar";

	private Ln() {
	}

	public static void d(Object format, Object... args) {
		Log.d(TAG, message(format, args));
	}

	/**
	 * String.valueOf turns a Throwable without a message into the text "null" rather than passing
	 * null to Log.
	 */
	public static void d(Throwable t) {
		Log.d(TAG, String.valueOf(t.getMessage()), t);
	}

	public static void i(Object format, Object... args) {
		Log.i(TAG, message(format, args));
	}

	public static void w(Object format, Object... args) {
		Log.w(TAG, message(format, args));
	}

	public static void w(Throwable t) {
		Log.w(TAG, t);
	}

	public static void w(Throwable t, Object format, Object... args) {
		Log.w(TAG, message(format, args), t);
	}

	public static void e(Object format, Object... args) {
		Log.e(TAG, message(format, args));
	}

	public static void e(Throwable t) {
		Log.e(TAG, String.valueOf(t.getMessage()), t);
	}

	public static void e(Throwable t, Object format, Object... args) {
		Log.e(TAG, message(format, args), t);
	}

	private static String message(Object format, Object... args) {
		// String.valueOf makes a null format log as "null" instead of throwing.
		String text = String.valueOf(format);
		return args == null || args.length == 0 ? text : String.format(text, args);
	}
}
