/*
 * Hosts UserInfoFragment in GameActivity, which answers the fragment's logout callback by calling
 * SquarSession.logoutWithConfirmation with a Runnable that counts completed logouts. The first
 * test checks the shown username and the loaded avatar. It then confirms the dialog and expects
 * the session, user, app settings and both preference files cleared. The second declines and
 * expects nothing to change, then shows that a finishing activity gets no dialog.
 */
package com.jaldatec.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldatec.game.GameTestCase;
import com.jaldatec.game.sdk.core.SquarSession;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** UserInfoFragment in a game's activity, and SquarSession.logoutWithConfirmation. */
public class UserInfoFragmentTest extends GameTestCase {

	/** A game's activity as the README shows it: it hosts the fragment and implements its listener. */
	public static class GameActivity extends FragmentActivity implements UserInfoFragment.OnLogoutClickedListener {
		/**
		 * How many times the logout Runnable ran. The tests use it to tell a confirmed logout from
		 * a declined one.
		 */
		int loggedOut;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Adding the fragment in onCreate means setup() leaves its views in place for
			// findViewById.
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new UserInfoFragment()).commit();
		}

		@Override
		public void onLogoutClicked(View v) {
			SquarSession.logoutWithConfirmation(this, new Runnable() {
				@Override
				public void run() {
					loggedOut++;
				}
			});
		}
	}

	@Test
	public void showsTheUserAndLogsOutOnceConfirmed() throws Exception {
		String username = newUser("info");
		logIn(username);
		// A non-zero referral count, so the logout can be seen resetting it to 0.
		SquarSession.getAppSettings().setFacebookReferralCount(7);
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

		assertEquals(username, ((TextView) activity.findViewById(R.id.user_info_username)).getText().toString());
		ImageView avatar = (ImageView) activity.findViewById(R.id.user_info_avatar);
		// Decoded so that bitmaps can be compared: the loaded avatar must differ from this
		// default.
		Bitmap defaultAvatar = BitmapFactory.decodeResource(activity.getResources(), R.drawable.default_avatar);
		String avatarPath = "/avatars/" + squar.findUser(username).id + "/100.jpg";
		// Picasso hands its results over in batches 200 ms apart on the looper clock.
		waitUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			// Both must hold: the avatar was fetched once, and the drawable no longer shows the
			// default picture.
			return squar.countRequests(avatarPath) == 1
					&& !((BitmapDrawable) avatar.getDrawable()).getBitmap().sameAs(defaultAvatar);
		});

		activity.findViewById(R.id.user_info_logout).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.logout_confirm), shadowOf(dialog).getMessage().toString());
		// Confirming runs the logout, and idle() lets the posted work finish before the checks.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, activity.loggedOut);
		assertFalse(SquarSession.isLoggedIn());
		assertNull(SquarSession.getUser());
		assertEquals(0, SquarSession.getAppSettings().getFacebookReferralCount());
		// Both preference files are emptied, not only the in-memory session.
		assertTrue(activity.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).getAll().isEmpty());
		assertTrue(activity.getSharedPreferences("squar_session", Context.MODE_PRIVATE).getAll().isEmpty());
	}

	@Test
	public void noKeepsTheSessionAndAFinishingActivityGetsNoDialog() throws Exception {
		logIn(newUser("stay"));
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

		activity.findViewById(R.id.user_info_logout).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Declining closes the dialog, keeps the session and never runs the Runnable.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertTrue(SquarSession.isLoggedIn());
		assertEquals(0, activity.loggedOut);

		activity.finish();
		activity.findViewById(R.id.user_info_logout).performClick();
		// After finish() a click brings up no new dialog: the latest one is still the declined
		// dialog.
		assertSame(dialog, ShadowAlertDialog.getLatestDialog());
	}
}
