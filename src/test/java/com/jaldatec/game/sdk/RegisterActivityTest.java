/*
 * Exercises RegisterActivity's sign-up form: fill the fields, click submit, then read field
 * errors, the taken-username warning and suggestions, toasts and the activity's result. A valid
 * sign-up creates the account on the squar object and finishes with token, user and tracking
 * events. Invalid input is rejected on the device, which the unchanged signup request count
 * proves. A username or e-mail already in use keeps the activity open and shows its own warning,
 * and a tapped suggestion replaces the typed username.
 */
package com.jaldatec.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldatec.game.GameTestCase;
import com.jaldatec.game.sdk.core.data.SquarUser;
import com.jaldatec.game.sdk.core.data.SquarUserToken;
import com.jaldatec.game.sdk.core.service.tracking.SquarTrackingReportQuery;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** RegisterActivity, started as LoginActivity starts it. */
public class RegisterActivityTest extends GameTestCase {

	/**
	 * Shared counter that makes each generated username unique within the run, so a sign-up never
	 * collides with an account made by an earlier test.
	 */
	private static int accounts;

	@Test
	public void signsUpANewAccountAndFinishesWithTokenUserAndEvents() throws Exception {
		int tokenCalls = squar.countRequests("/oauth/token");
		String username = "newcomer" + (++accounts);
		Intent intent = new Intent().putExtra(SquarApp.EXTRA_TRACKING_REPORT_QUERIES,
				new Parcelable[] { new SquarTrackingReportQuery.Builder().limit(1).build() });
		RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();

		register(activity, username, "secret123", username + "@example.com");
		waitUntil(activity::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(username, ((SquarUser) result.getSerializableExtra(SquarApp.EXTRA_USER)).getUsername());
		assertNotNull(((SquarUserToken) result.getSerializableExtra(SquarApp.EXTRA_TOKEN)).getAccessToken());
		// The single query has limit 1, but a fresh account has no events, so the list is present
		// and empty.
		assertEquals(0, ((List<?>) result.getSerializableExtra(SquarApp.EXTRA_TRACKING_EVENTS)).size());
		assertEquals(username + "@example.com", squar.findUser(username).email);
		assertEquals("secret123", squar.findUser(username).password);
		// Exactly one token request follows a successful sign-up.
		assertEquals(tokenCalls + 1, squar.countRequests("/oauth/token"));
	}

	@Test
	public void eachFieldRuleStopsTheSignUpWithItsError() {
		// Every case below submits invalid input, and none may reach the signup endpoint.
		int signups = squar.countRequests("/api/v2/signup");
		RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();

		// Each case makes only one field invalid and reads the error from that field. This covers
		// the username, then the password, then the e-mail rules.
		assertError(activity, R.id.register_username, "This field is required", " ", "secret123", "a@b.io");
		// bad-name fails on the hyphen. ab, 2 characters, is too short, and the 21-character
		// abcdefghij_abcdefghij is too long.
		assertError(activity, R.id.register_username, "Use only letters, digits, dots, spaces and underscores",
				"bad-name", "secret123", "a@b.io");
		assertError(activity, R.id.register_username, "This username is too short", "ab", "secret123", "a@b.io");
		assertError(activity, R.id.register_username, "This username is too long", "abcdefghij_abcdefghij",
				"secret123", "a@b.io");
		assertError(activity, R.id.register_password, "This field is required", "good.name", "", "a@b.io");
		// Five characters is too short, while the six-character 123456 used in the e-mail cases
		// passes.
		assertError(activity, R.id.register_password, "This password is too short", "good.name", "12345", "a@b.io");
		assertError(activity, R.id.register_email, "This field is required", "good.name", "123456", "");
		assertError(activity, R.id.register_email, "This e-mail address is invalid", "good.name", "123456", "a@b");

		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(signups, squar.countRequests("/api/v2/signup"));
	}

	@Test
	public void aTakenUsernameShowsTheWarningAndTappableSuggestions() throws Exception {
		String taken = newUser("taken");
		RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();

		// The e-mail is fresh, so only the username conflicts.
		register(activity, taken, "secret123", "other" + taken + "@example.com");
		View warning = activity.findViewById(R.id.register_username_taken);
		// The warning turns visible once the server's answer arrives, so it is awaited.
		waitUntil(() -> warning.getVisibility() == View.VISIBLE);

		LinearLayout suggestions = (LinearLayout) activity.findViewById(R.id.register_username_suggestions);
		assertEquals(View.VISIBLE, suggestions.getVisibility());
		// Two suggestions are offered: the taken name with 1 appended, and with 2 appended.
		assertEquals(2, suggestions.getChildCount());
		View first = suggestions.getChildAt(0);
		View second = suggestions.getChildAt(1);
		assertEquals(taken + "1", ((TextView) first.findViewById(R.id.suggested_text)).getText().toString());

		// Tapping a suggestion copies it into the username field and selects it. Tapping another
		// moves the selection, so one suggestion is selected at a time.
		first.performClick();
		EditText username = (EditText) activity.findViewById(R.id.register_username);
		assertEquals(taken + "1", username.getText().toString());
		assertTrue(first.isSelected());
		second.performClick();
		assertEquals(taken + "2", username.getText().toString());
		assertTrue(second.isSelected());
		assertFalse(first.isSelected());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void aTakenEmailShowsItsToastAndFieldError() throws Exception {
		String owner = newUser("mailowner");
		RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();

		// A new username paired with the existing owner's e-mail makes the e-mail the only
		// conflict.
		register(activity, "freshname" + (++accounts), "secret123", owner + "@example.com");
		waitUntil(() -> ShadowToast.showedToast("This e-mail address is already used"));

		assertEquals("This e-mail address is already used",
				((EditText) activity.findViewById(R.id.register_email)).getError());
		// The username warning stays hidden, so the two kinds of conflict are shown apart.
		assertEquals(View.GONE, activity.findViewById(R.id.register_username_taken).getVisibility());
		assertFalse(activity.isFinishing());
	}

	private static void register(RegisterActivity activity, String username, String password, String email) {
		((EditText) activity.findViewById(R.id.register_username)).setText(username);
		((EditText) activity.findViewById(R.id.register_password)).setText(password);
		((EditText) activity.findViewById(R.id.register_email)).setText(email);
		activity.findViewById(R.id.register_submit).performClick();
	}

	private static void assertError(RegisterActivity activity, int field, String error, String username,
			String password, String email) {
		// Submits once and reads the error from the given field. String.valueOf turns a missing
		// error into the text null, so the assert fails with a readable message.
		register(activity, username, password, email);
		assertEquals(error, String.valueOf(((EditText) activity.findViewById(field)).getError()));
	}
}
