package com.jaldatec.app.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldatec.game.sdk.utils.LanguageUtils;

public class DialogUtils {
	
	/**
	 * Shows a short toast with the given string resource, rendered in a custom
	 * text view with Burmese support.
	 * 
	 * @param context used to create the toast and its text view
	 * @param resourceId the string resource to show
	 */
	public static void notifyUser(Context context, int resourceId) {
		Toast toast = Toast.makeText(context, resourceId, Toast.LENGTH_SHORT);
		
		// default toast layout probably does not support burmese, so use a custom text view
		
		TextView textView = new TextView(context);
		textView.setText(resourceId);
		textView.setTextColor(Color.WHITE);
		// Reuses the background of the default toast view, so the custom view still looks like a
		// toast.
		textView.setBackgroundDrawable(toast.getView().getBackground());
		
		LanguageUtils.supportBurmese(context, textView);

		toast.setView(textView);
		
		toast.show();
	}	
	
	public static void showKeyboard(Context context) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// This is a toggle, so calling it while the keyboard is already shown hides it.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	public static void hideKeyboard(Activity context) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// With no focused view there is no window token to hide from, so nothing is done.
		if (context.getCurrentFocus() == null) {
			return;
		}
		imm.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(),
				0);
	}

}
