/*
 * Drives LoginActivity the way a game starts it: fill the username and password fields, click
 * submit, then read the activity's result code and result Intent, the SquarSession state and the
 * latest toast. Logins go to the squar object from the base test case. The tests seed it with
 * users and tracking events, and its request counts show what was sent and what was not. Steps
 * that finish after the click are awaited with waitUntil. The helpers at the end build the game
 * Intent, start the activity and read toast lines.
 */
package com.jaldatec.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.EditText;
import android.widget.TextView;

import com.jaldatec.game.GameTestCase;
import com.jaldatec.game.sdk.core.SquarSession;
import com.jaldatec.game.sdk.core.data.SquarTrackingEvent;
import com.jaldatec.game.sdk.core.data.SquarUser;
import com.jaldatec.game.sdk.core.data.SquarUserToken;
import com.jaldatec.game.sdk.core.service.tracking.SquarTrackingReportQuery;
import com.jaldatec.game.sdk.core.service.tracking.SquarTrackingReportQuery.FieldName;
import com.jaldatec.game.sdk.core.service.tracking.SquarTrackingReportQuery.Filter;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** LoginActivity, started with an Intent as the game starts it. */
public class LoginActivityTest extends GameTestCase {

	/**
	 * Override links put into every game Intent. The forgot-password test expects the browser
	 * Intent to carry exactly the first one, and the Facebook test expects the second to be
	 * relayed to FacebookLoginActivity.
	 */
	private static final String FORGOT_LINK = "http://game.example/forgot";
	private static final String FACEBOOK_LINK = "http://game.example/facebook";

	@Test
	public void logsInFetchesReportsAndProfileAndFinishesWithThem() throws Exception {
		String username = newUser("login");
		// Two events are stored for the user, but the query filters on interaction pass_stage. So
		// only the first one comes back in the result's event list, which is why one event with
		// value 4 is expected.
		squar.addEvent(username, "engagement", "pass_stage", "4", 4);
		squar.addEvent(username, "engagement", "reach_level", "2", 2);
		LoginActivity activity = startLogin(gameIntent(new Parcelable[] {
				new SquarTrackingReportQuery.Builder().filter(Filter.equal(FieldName.interaction, "pass_stage")).build() }));

		logIn(activity, username, "secret123");
		// Finishing is the sign that the whole login has completed, so the result is read only
		// after it.
		waitUntil(activity::isFinishing);

		ShadowActivity shadow = shadowOf(activity);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		Intent result = shadow.getResultIntent();
		SquarUserToken token = (SquarUserToken) result.getSerializableExtra(SquarApp.EXTRA_TOKEN);
		SquarUser user = (SquarUser) result.getSerializableExtra(SquarApp.EXTRA_USER);
		List<?> events = (List<?>) result.getSerializableExtra(SquarApp.EXTRA_TRACKING_EVENTS);
		assertEquals(username, user.getUsername());
		assertEquals(1, events.size());
		assertEquals("pass_stage", ((SquarTrackingEvent) events.get(0)).getAction());
		assertEquals(4, ((SquarTrackingEvent) events.get(0)).getValue());
		// The token handed back to the game and the one kept in SquarSession must carry the same
		// access token.
		assertEquals(token.getAccessToken(), SquarSession.getUserToken().getAccessToken());
		assertEquals(username, SquarSession.getUser().getUsername());

		// The welcome toast is a SquarToast with two lines, read by view id through toastLine: a
		// fixed greeting, then the username.
		assertTrue(ShadowToast.getLatestToast() instanceof SquarToast);
		assertEquals("Welcome", toastLine(R.id.toast_line1));
		assertEquals(username, toastLine(R.id.toast_line2));
	}

	@Test
	public void anEmptyFieldIsRequiredAndNothingIsSent() throws Exception {
		// Counted before the clicks, so any token request sent by an invalid form would show up as
		// a difference at the end.
		int tokenCalls = squar.countRequests("/oauth/token");
		LoginActivity activity = startLogin(gameIntent(null));
		EditText username = (EditText) activity.findViewById(R.id.login_username);
		EditText password = (EditText) activity.findViewById(R.id.login_password);

		// A username of only spaces counts as empty. The password is valid here and keeps no
		// error.
		logIn(activity, "  ", "secret123");
		assertEquals("This field is required", username.getError());
		assertNull(password.getError());

		// Filling the username clears its error on the next submit, and the empty password is
		// flagged instead.
		logIn(activity, "someone", "");
		assertNull(username.getError());
		assertEquals("This field is required", password.getError());

		// No dialog and no extra token request show that a failed field check stops the submit
		// before any network call.
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(tokenCalls, squar.countRequests("/oauth/token"));
	}

	@Test
	public void aWrongPasswordShowsItsToastAndStays() throws Exception {
		String username = newUser("wrongpw");
		LoginActivity activity = startLogin(gameIntent(null));

		logIn(activity, username, "not-the-password");
		// The rejection arrives after the click, so its toast text is awaited.
		waitUntil(() -> ShadowToast.showedToast("This password is incorrect"));

		// The activity stays open for another try and no session is stored.
		assertFalse(activity.isFinishing());
		assertFalse(SquarSession.isLoggedIn());
	}

	@Test
	public void forgotPasswordOpensTheOverrideLinkOrTheDefaultOne() {
		LoginActivity activity = startLogin(gameIntent(null));
		activity.findViewById(R.id.forgot_password).performClick();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse(FORGOT_LINK), browser.getData());

		// An Intent without the override extra falls back to the forgot_password_link string
		// resource.
		activity = startLogin(new Intent(Intent.ACTION_MAIN));
		activity.findViewById(R.id.forgot_password).performClick();
		assertEquals(Uri.parse(activity.getString(R.string.forgot_password_link)),
				shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void registerAndFacebookOpenTheirScreensAndTheirResultIsPassedOn() throws Exception {
		Parcelable[] queries = { new SquarTrackingReportQuery.Builder().limit(1).build() };
		String username = newUser("relay");
		// Logs in once to get a real token and user for the Facebook result fed in below. It then
		// clears the session token so LoginActivity starts logged out.
		SquarUserToken token = logIn(username);
		SquarUser user = SquarSession.getUser();
		SquarSession.setUserToken(null);

		LoginActivity activity = startLogin(gameIntent(queries));
		activity.findViewById(R.id.login_register).performClick();
		Intent register = shadowOf(activity).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
		// assertSame: the very array from the game's Intent is handed to RegisterActivity.
		assertSame(queries, register.getParcelableArrayExtra(SquarApp.EXTRA_TRACKING_REPORT_QUERIES));
		// A cancelled registration leaves the login screen open.
		shadowOf(activity).receiveResult(register, Activity.RESULT_CANCELED, null);
		assertFalse(activity.isFinishing());

		activity.findViewById(R.id.login_facebook).performClick();
		Intent facebook = shadowOf(activity).getNextStartedActivity();
		assertEquals(FacebookLoginActivity.class.getName(), facebook.getComponent().getClassName());
		assertEquals(FACEBOOK_LINK, facebook.getStringExtra(SquarApp.EXTRA_OVERRIDE_FACEBOOK_LOGIN_LINK));
		assertSame(queries, facebook.getParcelableArrayExtra(SquarApp.EXTRA_TRACKING_REPORT_QUERIES));
		// An OK result from the Facebook screen carries a token and user. LoginActivity finishes
		// with them, stores the token in SquarSession and shows the welcome toast with the
		// username.
		Intent data = new Intent().putExtra(SquarApp.EXTRA_TOKEN, token).putExtra(SquarApp.EXTRA_USER, user);
		shadowOf(activity).receiveResult(facebook, Activity.RESULT_OK, data);

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertSame(user, shadowOf(activity).getResultIntent().getSerializableExtra(SquarApp.EXTRA_USER));
		assertEquals(token.getAccessToken(), SquarSession.getUserToken().getAccessToken());
		assertEquals(username, toastLine(R.id.toast_line2));
	}

	/** The Intent TrueFalseActivity starts LoginActivity with, plus the report queries a game may add. */
	private static Intent gameIntent(Parcelable[] queries) {
		Intent intent = new Intent();
		intent.putExtra(SquarApp.EXTRA_OVERRIDE_FORGOT_PASSWORD_LINK, FORGOT_LINK);
		intent.putExtra(SquarApp.EXTRA_OVERRIDE_FACEBOOK_LOGIN_LINK, FACEBOOK_LINK);
		// With null queries the extra is left out altogether, not set to an empty array.
		if (queries != null) {
			intent.putExtra(SquarApp.EXTRA_TRACKING_REPORT_QUERIES, queries);
		}
		return intent;
	}

	private static LoginActivity startLogin(Intent intent) {
		// setup() takes the activity through create, start and resume, so the layout's views exist
		// for findViewById as soon as this returns.
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	private static void logIn(LoginActivity activity, String username, String password) {
		((EditText) activity.findViewById(R.id.login_username)).setText(username);
		((EditText) activity.findViewById(R.id.login_password)).setText(password);
		// Both fields are set before the click, so the submit handler reads them at click time.
		activity.findViewById(R.id.login_submit).performClick();
	}

	private static String toastLine(int id) {
		// Reads one line from the custom view of the most recently shown toast. It throws if no
		// toast has been shown.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(id)).getText().toString();
	}
}
