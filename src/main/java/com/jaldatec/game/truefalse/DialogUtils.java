/*
 * Static UI helpers for a custom-styled short toast, soft-keyboard toggling and two variants of a
 * progress dialog. Both dialog variants share the one static mProgressDialog. A hide call from
 * either variant therefore closes whichever one is showing, and a show call while a dialog is
 * visible leaves that dialog as it is.
 */
package com.jaldatec.game.truefalse;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldatec.game.sdk.utils.LanguageUtils;

public class DialogUtils {

	/**
	 * This field is shared by both showProgressDialog overloads and holds the dialog that was
	 * created last.
	 */
	static AlertDialog mProgressDialog;

	public static void notifyUser(Context context, int msgId) {
		Toast t = Toast.makeText(context, msgId, Toast.LENGTH_SHORT);
		// A plain TextView replaces the toast's view but reuses the toast's background, so it
		// keeps the usual toast look while getting LanguageUtils styling.
		TextView lbl = new TextView(context);
		lbl.setText(msgId);
		lbl.setTextColor(Color.WHITE);
		lbl.setBackgroundDrawable(t.getView().getBackground());
		LanguageUtils.supportBurmese(context, lbl);
		t.setView(lbl);

		t.show();
	}

	public static void showKeyboard(Context context) {
		InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the keyboard's current state, so calling this while the keyboard
		// is already shown can hide it.
		mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	public static void hideKeyboard(Context context) {
		InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
	}

	public static void showProgressDialog(boolean show, Context context) {
		if (show) {
			// As in the overload below, a showing dialog is kept, so a hide always reaches it.
			if (mProgressDialog == null || !mProgressDialog.isShowing()) {
				// Unlike the overload below, this dialog cannot be cancelled, so it stays open
				// until a showProgressDialog(false, ...) call.
				mProgressDialog = new ProgressDialog(context);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.setMessage(context.getText(R.string.connecting_to_squar));
				mProgressDialog.show();
			}
		} else {
			if (mProgressDialog != null && mProgressDialog.isShowing())
				mProgressDialog.dismiss();
		}
	}
	
	public static void showProgressDialog(boolean show, Context context, int resId) {
		if (show) {
			if( mProgressDialog == null || !mProgressDialog.isShowing()	) {
				TextView lbl = new TextView(context);
				lbl.setText(resId);
				
				lbl.setTextColor(Color.BLACK);
				lbl.setGravity(Gravity.CENTER);
				
				LanguageUtils.supportBurmese(context, lbl);
				
				LinearLayout parent = new LinearLayout(context);
				parent.setOrientation(LinearLayout.HORIZONTAL);
				parent.setGravity(Gravity.CENTER_VERTICAL);
				parent.setPadding(20, 20, 20, 20);
				
				ProgressBar bar = new ProgressBar(context);
				
				parent.addView(bar);
				// The row holds a spinner followed by the label, which fills the remaining width.
				// The row is padded by 20 pixels on every side.
				parent.addView(lbl, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	
				mProgressDialog = new AlertDialog.Builder(context).setView(parent).create();
	
				mProgressDialog.setInverseBackgroundForced(true);
	
				
				mProgressDialog.setOnCancelListener(new OnCancelListener(){
	
					@Override
					public void onCancel(DialogInterface dialog) {
						
					}
					
				});
	
				mProgressDialog.show();
			}
		} else {
			if (mProgressDialog != null && mProgressDialog.isShowing())
				mProgressDialog.dismiss();
		}
	}

	
}
