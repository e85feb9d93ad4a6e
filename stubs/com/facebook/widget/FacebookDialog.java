package com.facebook.widget;

import android.app.Activity;
import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for the Facebook Android SDK 3.x FacebookDialog (dialogs of the native Facebook app): there
 * is no Facebook app here, so canPresentShareDialog answers false and present() starts nothing.
 */
public class FacebookDialog {

	public enum ShareDialogFeature {
		SHARE_DIALOG
	}

	/** A dialog call whose result would come back through onActivityResult. */
	public static class PendingCall {
		private final UUID callId = UUID.randomUUID();

		public UUID getCallId() {
			return callId;
		}
	}

	public static class ShareDialogBuilder {
		private final Activity activity;
		private String name, caption, description, picture, link;

		public ShareDialogBuilder(Activity activity) {
			this.activity = activity;
		}

		public ShareDialogBuilder setName(String name) {
			this.name = name;
			return this;
		}

		public ShareDialogBuilder setCaption(String caption) {
			this.caption = caption;
			return this;
		}

		public ShareDialogBuilder setDescription(String description) {
			this.description = description;
			return this;
		}

		public ShareDialogBuilder setPicture(String picture) {
			this.picture = picture;
			return this;
		}

		public ShareDialogBuilder setLink(String link) {
			this.link = link;
			return this;
		}

		public FacebookDialog build() {
			// The name, caption, description, picture and link set above are dropped; the built
			// dialog carries only the activity.
			return new FacebookDialog(activity);
		}
	}

	private final Activity activity;

	private FacebookDialog(Activity activity) {
		this.activity = activity;
	}

	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
		return false;
	}

	public PendingCall present() {
		return new PendingCall();
	}
}
