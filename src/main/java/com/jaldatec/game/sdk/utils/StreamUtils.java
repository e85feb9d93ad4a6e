/*
 * Copies streams and closes cursors, where a null or already closed cursor is left alone.
 */
package com.jaldatec.game.sdk.utils;

import android.database.Cursor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream Utility
 */
public final class StreamUtils {

	private StreamUtils() {
	}

	/**
	 * Copies everything from in to out, then closes both.
	 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int read;
			// read returns -1 at end of stream; a 20,000-byte stream copies in chunks of 8192,
			// 8192 and 3616.
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.flush();
		} finally {
			in.close();
			out.close();
		}
	}

	public static void closeCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}
}
