/*
 * Runs the username and password sign-in screen and acts as the entry point for registration and
 * Facebook login. It starts both as child activities and passes them the same tracking queries. A
 * form login runs LoginTask, which logs in, collects any requested tracking reports and loads the
 * profile before handing a LoginResult to loginSuccess. Child results with RESULT_OK are rebuilt
 * into the same LoginResult shape. Every path therefore ends by storing the session and finishing
 * with RESULT_OK, carrying the token, user and tracking events as extras.
 */
package com.jaldatec.game.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.jaldatec.game.sdk.core.SquarSession;
import com.jaldatec.game.sdk.core.data.SquarTrackingEvent;
import com.jaldatec.game.sdk.core.data.SquarUser;
import com.jaldatec.game.sdk.core.data.SquarUserToken;
import com.jaldatec.game.sdk.core.service.SquarGameService;
import com.jaldatec.game.sdk.core.service.http.SquarGameHttpService;
import com.jaldatec.game.sdk.core.service.http.exception.UnauthorizedSquarException;
import com.jaldatec.game.sdk.core.service.tracking.SquarTrackingReportQuery;
import com.jaldatec.game.sdk.utils.IntentUtils;
import com.jaldatec.game.sdk.utils.ToastUtils;
import com.jaldatec.game.sdk.utils.UserAwareAsyncTask;
import com.jaldatec.game.sdk.utils.UserValidation;

import java.util.ArrayList;

public class LoginActivity extends BaseActivity {

	private static final String TAG = "squar.Login";

	/**
	 * Both request codes are handled alike in onActivityResult.
	 */
	private static final int REQUEST_REGISTER = 0;
	private static final int REQUEST_FACEBOOK_LOGIN = 1;

	/**
	 * Non-null while a login runs; it also guards against starting a second one.
	 */
	private LoginTask taskLogin;
	private EditText editUsername;
	private EditText editPassword;

	private String overrideForgotPasswordLink;
	private String overrideFacebookLoginLink;
	private Parcelable[] trackingReportQueries;
	
	private SquarGameService squarGameService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);
		editUsername = (EditText) findViewById(R.id.login_username);
		editPassword = (EditText) findViewById(R.id.login_password);
		overrideForgotPasswordLink = getIntent() == null ? null : getIntent()
				.getStringExtra(SquarApp.EXTRA_OVERRIDE_FORGOT_PASSWORD_LINK);
		overrideFacebookLoginLink = getIntent() == null ? null : getIntent()
				.getStringExtra(SquarApp.EXTRA_OVERRIDE_FACEBOOK_LOGIN_LINK);
		// Read once here and forwarded unchanged to RegisterActivity and FacebookLoginActivity.
		trackingReportQueries = getIntent() == null ? null : getIntent().getParcelableArrayExtra(SquarApp.EXTRA_TRACKING_REPORT_QUERIES);
		
		squarGameService = new SquarGameHttpService();
	}

	/**
	 * The username check runs first and short-circuits, so an empty username leaves the password
	 * unchecked; a tap while taskLogin is set does nothing.
	 */
	public void onLoginClicked(View view) {
		// validate form
		if (UserValidation.checkPresence(editUsername,
				getString(R.string.error_field_required))
				&& UserValidation.checkPresence(editPassword,
						getString(R.string.error_field_required))
				&& taskLogin == null) {
			// execute login task
			taskLogin = new LoginTask(this, editUsername.getText().toString(),
					editPassword.getText().toString());
			taskLogin.execute();
		}
	}

	public void onRegisterClicked(View view) {
		Intent intent = new Intent(this, RegisterActivity.class);
		// add tracking attr
		intent.putExtra(SquarApp.EXTRA_TRACKING_REPORT_QUERIES, trackingReportQueries);
		startActivityForResult(intent, REQUEST_REGISTER);
	}

	public void onForgotPasswordClicked(View view) {
		// The override link from the intent takes precedence over the string resource.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
				.parse(overrideForgotPasswordLink != null ? overrideForgotPasswordLink
						: getString(R.string.forgot_password_link)));
		startActivity(browserIntent);
	}

	public void onFacebookLoginClicked(View view) {
		Intent intent = new Intent(this, FacebookLoginActivity.class);
		// A null override is forwarded as null, letting FacebookLoginActivity fall back to its own
		// default link.
		intent.putExtra(SquarApp.EXTRA_OVERRIDE_FACEBOOK_LOGIN_LINK,
				overrideFacebookLoginLink);
		intent.putExtra(SquarApp.EXTRA_TRACKING_REPORT_QUERIES, trackingReportQueries);
		startActivityForResult(intent, REQUEST_FACEBOOK_LOGIN);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (taskLogin != null) {
			taskLogin.cancel(true);
			taskLogin = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_FACEBOOK_LOGIN:
		case REQUEST_REGISTER:
			// A cancelled child leaves this screen open for another try; on RESULT_OK the child's
			// intent is expected to carry all three extras.
			if (resultCode == Activity.RESULT_OK) {
				// extract data from result and recreate result
				LoginActivity.LoginResult loginResult = new LoginResult();
				loginResult.squarUserToken = (SquarUserToken) data.getSerializableExtra(SquarApp.EXTRA_TOKEN);
				loginResult.squarUser = (SquarUser) data.getSerializableExtra(SquarApp.EXTRA_USER);
				loginResult.squarTrackingEvents = (ArrayList<SquarTrackingEvent>) data.getSerializableExtra(SquarApp.EXTRA_TRACKING_EVENTS);
				// Going through loginSuccess stores the session again and finishes this activity
				// too, so the caller gets the child's result.
				loginSuccess(loginResult);
			}
			break;
		}
	}

	void storeLoginResult(LoginResult loginResult) {
		SquarSession.setUserToken(loginResult.squarUserToken);
		SquarSession.setUser(loginResult.squarUser);
	}

	void loginSuccess(LoginResult loginResult) {
		storeLoginResult(loginResult);
		// The welcome toast reads the user back from SquarSession, so it depends on
		// storeLoginResult having run just before.
		if (SquarSession.isLoggedIn()) {
			ToastUtils.showSquarToast(this, SquarSession.getUser().getAvatar(),
					getString(R.string.toast_welcome), SquarSession.getUser()
							.getUsername(), Toast.LENGTH_LONG);
		}
		IntentUtils.finish(this, Activity.RESULT_OK, null, SquarApp.EXTRA_TOKEN, loginResult.squarUserToken, SquarApp.EXTRA_USER, loginResult.squarUser, SquarApp.EXTRA_TRACKING_EVENTS, loginResult.squarTrackingEvents);
	}

	class LoginTask extends UserAwareAsyncTask<LoginResult> {

		String username;
		String password;

		public LoginTask(Activity activity, String username, String password) {
			super(activity, LoginActivity.this.getString(R.string.login_progress_signing_in), null,
					LoginActivity.this.getString(R.string.global_failed));
			this.username = username;
			this.password = password;
		}

		@Override
		public LoginResult call() throws Exception {
			LoginResult loginResult = new LoginResult();
			
			// login
			loginResult.squarUserToken = squarGameService.login(username,
					password);
			// if tracking report queries is not null, then get tracking report
			if(trackingReportQueries != null) {
				ArrayList<SquarTrackingEvent>  squarTrackingEvents = new ArrayList<SquarTrackingEvent>();
				for(Parcelable parcelable : trackingReportQueries) {
					if(parcelable instanceof SquarTrackingReportQuery) {
						SquarTrackingReportQuery squarTrackingReportQuery = (SquarTrackingReportQuery) parcelable;
						// Each report call and the profile call use the token from login, which is
						// why login runs first; entries that are not queries are skipped.
						squarTrackingEvents.addAll(squarGameService.getTrackingReport(loginResult.squarUserToken, squarTrackingReportQuery));
					}
				}
				// With no queries this stays null, and a null extra is returned.
				loginResult.squarTrackingEvents = squarTrackingEvents;
			}
			// get profile
			loginResult.squarUser = squarGameService.getProfile(loginResult.squarUserToken);
			return loginResult;
		}

		@Override
		protected void onFinally() throws RuntimeException {
			super.onFinally();
			// Clearing the field lets the login button start a new task after either success or
			// failure.
			taskLogin = null;
		}

		@Override
		protected void onSuccess(LoginResult loginResult) throws Exception {
			super.onSuccess(loginResult);
			loginSuccess(loginResult);
		}

		@Override
		protected void onThrowable(Throwable t) throws RuntimeException {
			super.onThrowable(t);
			// An unauthorized response adds a wrong-password toast on top of whatever
			// super.onThrowable does.
			if (t instanceof UnauthorizedSquarException) {
				ToastUtils.showShortToast(LoginActivity.this,
						R.string.error_password_incorrect);
			}
		}
	}
	
	static class LoginResult {
		SquarUserToken squarUserToken;
		SquarUser squarUser;
		ArrayList<SquarTrackingEvent> squarTrackingEvents;
	}
}
