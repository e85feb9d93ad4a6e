package com.jaldatec.game.sdk.utils;

import android.content.Context;
import android.widget.Toast;

import com.jaldatec.game.sdk.SquarToast;

/**
 * Toast Utility
 *
 */
public final class ToastUtils {
	private ToastUtils() {};

	/**
	 * Show a text.
	 * @param context The context of the text to show.
	 * @param textId		The text Id to be shown.
	 */
	public static final void showShortToast(Context context, int textId) {
		Toast toast = Toast.makeText(context, textId, Toast.LENGTH_SHORT);
		// The font is applied before show() so the toast is displayed with it. If the toast has no
		// view, nothing changes.
		supportBurmese(context, toast);
		toast.show();
	}

	/**
	 * Show a text.
	 * @param context The context of the text to show.
	 * @param text		The text to be shown.
	 */
	public static final void showShortToast(Context context, String text) {
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		supportBurmese(context, toast);
		toast.show();
	}

	/**
	 * Long toast
	 * @param context
	 * @param textId
	 */
	public static final void showLongToast(Context context, int textId) {
		Toast toast = Toast.makeText(context, textId, Toast.LENGTH_LONG);
		supportBurmese(context, toast);
		toast.show();
	}

	/**
	 * Long toast
	 * @param context
	 * @param text
	 */
	public static final void showLongToast(Context context, String text) {
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		supportBurmese(context, toast);
		toast.show();
	}
	/**
	 * Enable Burmese font
	 * @param context
	 * @param toast
	 */
	private static final void supportBurmese(Context context, Toast toast) {
		LanguageUtils.supportBurmese(context, toast.getView());
	}

    /**
     * Show Squar toast
     * @param context
     * @param iconUrl The URL of the icon
     * @param text1 Title
     * @param text2 SubTitle
     * @param duration The toast duration
     */
    public static final void showSquarToast(Context context, String iconUrl, String text1, String text2, int duration) {
        // The duration and font are applied before show(). The custom toast's view is walked like
        // any other.
        Toast toast = new SquarToast(context, iconUrl, text1, text2);
        toast.setDuration(duration);
        supportBurmese(context, toast);
        toast.show();
    }
}
