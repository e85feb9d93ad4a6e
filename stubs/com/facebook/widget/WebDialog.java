package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

/**
 * Stand-in for the Facebook Android SDK 3.x WebDialog (Facebook's web UI in a dialog, here the
 * "apprequests" dialog): no web page here. The last shown dialog is kept (getLastShown) and finishes
 * through complete(values, error), what Facebook's UI would do: it closes and tells the listener.
 */
public class WebDialog extends Dialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class RequestsDialogBuilder {
		private final Context context;
		private final Session session;
		private final Bundle params;
		private OnCompleteListener listener;

		public RequestsDialogBuilder(Context context, Session session, Bundle params) {
			this.context = context;
			this.session = session;
			this.params = params == null ? new Bundle() : params;
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, session, params, listener);
		}
	}

	private static WebDialog sLastShown;

	private final Session session;
	private final Bundle params;
	private final OnCompleteListener listener;

	private WebDialog(Context context, Session session, Bundle params, OnCompleteListener listener) {
		super(context);
		this.session = session;
		this.params = params;
		this.listener = listener;
	}

	@Override
	public void show() {
		super.show();
		synchronized (WebDialog.class) {
			sLastShown = this;
		}
	}

	public static synchronized WebDialog getLastShown() {
		return sLastShown;
	}

	public Bundle getParams() {
		return params;
	}

	public Session getSession() {
		return session;
	}

	/** What Facebook's UI does when the dialog ends: values on success, else the error. */
	public void complete(Bundle values, FacebookException error) {
		if (isShowing())
			dismiss();
		if (listener != null)
			listener.onComplete(values, error);
	}
}
