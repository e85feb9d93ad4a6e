/*
 * Completes a Facebook sign-in through a web OAuth flow: onCreate reads optional extras and shows
 * an OauthLoginFragment, which uses this activity as its OauthProvider for the authorization URL,
 * the callback URL and the callback itself. The callback's fb_token is exchanged for a user token
 * on a background task. That task then fetches any requested tracking reports and the profile. On
 * success the token and user go into SquarSession, and the activity finishes with RESULT_OK,
 * carrying token, user and tracking events as extras.
 */
package com.jaldatec.game.sdk;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.Toast;

import com.jaldatec.game.sdk.core.SquarSession;
import com.jaldatec.game.sdk.core.data.SquarTrackingEvent;
import com.jaldatec.game.sdk.core.data.SquarUser;
import com.jaldatec.game.sdk.core.data.SquarUserToken;
import com.jaldatec.game.sdk.core.service.SquarGameService;
import com.jaldatec.game.sdk.core.service.http.SquarGameHttpService;
import com.jaldatec.game.sdk.core.service.tracking.SquarTrackingReportQuery;
import com.jaldatec.game.sdk.utils.IntentUtils;
import com.jaldatec.game.sdk.utils.ToastUtils;
import com.jaldatec.game.sdk.utils.UserAwareAsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class FacebookLoginActivity extends BaseActivity implements OauthLoginFragment.OauthProvider {

	/**
	 * Non-null only while a login is running; cleared in onFinally and in onDestroy.
	 */
	private UserAwareAsyncTask<LoginResult> taskLogin;

	private String overrideFacebookLoginLink;
	
	private Parcelable[] trackingReportQueries;
	
	private SquarGameService squarGameService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both extras are optional; a null intent leaves them null, which means the default login
		// link is used and no tracking reports are requested.
		overrideFacebookLoginLink = getIntent() == null ? null
				: getIntent().getStringExtra(
						SquarApp.EXTRA_OVERRIDE_FACEBOOK_LOGIN_LINK);
		trackingReportQueries = getIntent() == null ? null :  getIntent().getParcelableArrayExtra(SquarApp.EXTRA_TRACKING_REPORT_QUERIES);
		
		squarGameService = new SquarGameHttpService();
		
		getSupportFragmentManager()
				.beginTransaction()
				.replace(android.R.id.content, new OauthLoginFragment())
				.commit();
	}

	@Override
	public String getOauthAuthorizationUrl() {
		String redirectUri = getOauthCallbackUrl();
		// If encoding throws, redirectUri keeps the unencoded callback URL.
		try {
			redirectUri = URLEncoder.encode(getOauthCallbackUrl(), "utf-8");
		} catch (UnsupportedEncodingException e) {
		}
		// With no override, the string resource link is used, followed by
		// ?auto_connect=true&redirect_uri= and the encoded callback URL.
		return (overrideFacebookLoginLink != null ? overrideFacebookLoginLink
				: getString(R.string.facebook_login_link))
				+ "?auto_connect=true&redirect_uri=" + redirectUri;
	}

	@Override
	public String getOauthCallbackUrl() {
		return "http://facebook_connect";
	}

	@Override
	public void onOauthCallback(String url) {
		Uri uri = Uri.parse(url);
		final String facebookToken = uri.getQueryParameter("fb_token");
		// A non-empty error only shows a toast; the activity stays open and no login task is
		// started.
		String error = uri.getQueryParameter("error");

		if (!TextUtils.isEmpty(error)) {
			ToastUtils.showShortToast(this, error);
		} else {
			taskLogin = new UserAwareAsyncTask<LoginResult>(this,
					getString(R.string.login_progress_signing_in), null,
					getString(R.string.global_failed)) {

				@Override
				public LoginResult call() throws Exception {
					LoginResult loginResult = new LoginResult();
					// Every later request needs the token from this call, so it must come first; a
					// missing fb_token is passed on as null.
					loginResult.squarUserToken = squarGameService.loginWithFacebook(facebookToken);
					// Without queries, squarTrackingEvents stays null, and null is what goes into
					// the result extra.
					if (trackingReportQueries != null) {
						ArrayList<SquarTrackingEvent> squarTrackingEvents = new ArrayList<SquarTrackingEvent>();
						for (Parcelable parcelable : trackingReportQueries) {
							// Entries of any other Parcelable type are skipped; reports from each
							// query are appended in array order.
							if (parcelable instanceof SquarTrackingReportQuery) {
								SquarTrackingReportQuery squarTrackingReportQuery = (SquarTrackingReportQuery) parcelable;
								squarTrackingEvents.addAll(squarGameService.getTrackingReport(loginResult.squarUserToken, squarTrackingReportQuery));
							}
						}
						loginResult.squarTrackingEvents = squarTrackingEvents;
					}
					loginResult.squarUser = squarGameService.getProfile(loginResult.squarUserToken);
					return loginResult;
				}

				@Override
				protected void onFinally() throws RuntimeException {
					super.onFinally();
					taskLogin = null;
				}

				@Override
				protected void onSuccess(LoginResult loginResult) throws Exception {
					super.onSuccess(loginResult);
					loginSuccess(loginResult);
				}
			};

			taskLogin.execute();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (taskLogin != null) {
			taskLogin.cancel(true);
			taskLogin = null;
		}
	}

	void storeLoginResult(LoginResult loginResult) {
		SquarSession.setUserToken(loginResult.squarUserToken);
		SquarSession.setUser(loginResult.squarUser);
	}

	/**
	 * The result is stored first so the welcome toast can read the user back from SquarSession.
	 * The toast is skipped when the session does not report a login, but the activity still
	 * finishes with RESULT_OK.
	 */
	void loginSuccess(LoginResult loginResult) {
		storeLoginResult(loginResult);
		if (SquarSession.isLoggedIn()) {
			ToastUtils.showSquarToast(this, SquarSession.getUser().getAvatar(),
					getString(R.string.toast_welcome), SquarSession.getUser()
							.getUsername(), Toast.LENGTH_LONG);
		}
		IntentUtils.finish(this, Activity.RESULT_OK, null, SquarApp.EXTRA_TOKEN,
				loginResult.squarUserToken, SquarApp.EXTRA_USER, loginResult.squarUser,
				SquarApp.EXTRA_TRACKING_EVENTS, loginResult.squarTrackingEvents);
	}

	static class LoginResult {
		SquarUserToken squarUserToken;
		SquarUser squarUser;
		ArrayList<SquarTrackingEvent> squarTrackingEvents;
	}
}
