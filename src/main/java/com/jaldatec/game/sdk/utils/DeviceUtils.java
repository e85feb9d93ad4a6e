/*
 * Snapshots views into bitmaps; an ARGB_8888 bitmap takes four bytes per pixel, so a 1080×1920
 * view allocates 8,294,400 bytes.
 */
package com.jaldatec.game.sdk.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Device Utility
 */
public final class DeviceUtils {

	private DeviceUtils() {
	}

	/**
	 * A bitmap of the view as it is drawn now; a view not yet laid out (no size) throws.
	 */
	public static Bitmap captureScreen(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
