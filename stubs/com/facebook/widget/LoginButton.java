package com.facebook.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Facebook Android SDK 3.x LoginButton: a click logs in, i.e. opens the active
 * Session (made anew when there is none or it is closed) with the read permissions set, as a
 * successful login would; the session's callbacks get OPENED. No user info is fetched (no network).
 */
public class LoginButton extends Button {

	public interface UserInfoChangedCallback {
		void onUserInfoFetched(GraphUser user);
	}

	private final List<String> readPermissions = new ArrayList<String>();
	private Fragment fragment;
	private UserInfoChangedCallback userInfoChangedCallback;

	public LoginButton(Context context) {
		super(context);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
	}

	public void setReadPermissions(String... permissions) {
		readPermissions.clear();
		if (permissions != null)
			readPermissions.addAll(Arrays.asList(permissions));
	}

	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
		this.userInfoChangedCallback = callback;
	}

	private void login() {
		Session session = Session.getActiveSession();
		if (session == null || session.isClosed()) {
			session = new Session(getContext());
			Session.setActiveSession(session);
		}
		// An open session is left as it is; the SDK's button logs out instead, after a
		// confirmation.
		if (!session.isOpened())
			session.openForRead(readPermissions);
	}
}
