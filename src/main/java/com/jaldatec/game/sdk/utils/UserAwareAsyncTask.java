/*
 * Wraps a background task in a blocking progress dialog. The dialog shows the loading message
 * before the work starts and is dismissed on success or on failure. After it closes, an optional
 * toast shows the matching message. The activity is held only weakly, so both toasts are skipped
 * once the activity has been collected.
 */
package com.jaldatec.game.sdk.utils;

import android.app.Activity;
import android.app.ProgressDialog;

import java.lang.ref.WeakReference;

public abstract class UserAwareAsyncTask<Result> extends SafeAsyncTask<Result> {
	private ProgressDialog dialog;
	private String loadingMessage;
	private String failureMessage;
	private String successMessage;

	private WeakReference<Activity> activityRef;

	public UserAwareAsyncTask(Activity activity, String loadingMessage, String successMessage, String failureMessage) {
		this.activityRef = new WeakReference<Activity>(activity);
		// The dialog cannot be cancelled by back or by an outside touch, so it stays up until
		// onSuccess or onThrowable dismisses it.
		this.dialog = new ProgressDialog(activity);
		this.dialog.setCancelable(false);
		this.dialog.setCanceledOnTouchOutside(false);
		this.loadingMessage = loadingMessage;
		this.successMessage = successMessage;
		this.failureMessage = failureMessage;
	}

	@Override
	protected void onPreExecute() throws Exception {
		super.onPreExecute();
		dialog.setMessage(loadingMessage);
		dialog.show();
		try {
			// This runs after show() so that the dialog's window and decor view exist. Any
			// exception here is only logged, and the task goes on.
			LanguageUtils.supportBurmese(activityRef.get(), dialog.getWindow().getDecorView());
		} catch (Exception e) {
			Ln.e(e, "Can't change typeface for this dialog");
		}
	}

	@Override
	protected void onThrowable(Throwable t) throws RuntimeException {
		super.onThrowable(t);
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		// A null message turns off the toast for that outcome.
		if (failureMessage != null && activityRef.get() != null) {
			ToastUtils.showShortToast(activityRef.get(), failureMessage);
		}
	}

	@Override
	protected void onSuccess(final Result t) throws Exception {
		super.onSuccess(t);
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		if (successMessage != null && activityRef.get() != null) {
			ToastUtils.showShortToast(activityRef.get(), successMessage);
		}
	}
}
