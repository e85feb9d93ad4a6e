/*
 * Runs SplashActivity and moves Robolectric's main looper clock by hand to check its two-second
 * delay. Logged out and with EXTRA_REQUIRE_LOGIN set, it starts LoginActivity with the override
 * extras passed on, and hands Login's result on as its own. Logged in, it shows a welcome toast
 * with the user's avatar and finishes OK without starting anything. It also finishes OK when login
 * is not required.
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
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldatec.game.GameTestCase;
import com.jaldatec.game.sdk.core.SquarSession;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** SplashActivity, started as the README shows a game starting it. */
public class SplashActivityTest extends GameTestCase {

	@Test
	public void loggedOutAndLoginRequiredOpensLoginAfterTwoSecondsAndPassesItsResultOn() {
		Intent intent = new Intent().putExtra(SquarApp.EXTRA_REQUIRE_LOGIN, true)
				.putExtra(SquarApp.EXTRA_OVERRIDE_FORGOT_PASSWORD_LINK, "http://game.example/forgot");
		SplashActivity activity = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
		// The splash window is fullscreen.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		// At 1900 ms nothing has started. The next 100 ms reach the 2000 ms mark, where
		// LoginActivity is launched.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("http://game.example/forgot", login.getStringExtra(SquarApp.EXTRA_OVERRIDE_FORGOT_PASSWORD_LINK));

		// Any data will do here. assertSame shows the splash finishes with the very Intent it
		// received.
		Intent data = new Intent().putExtra(SquarApp.EXTRA_TOKEN, "passed on");
		shadowOf(activity).receiveResult(login, Activity.RESULT_OK, data);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertSame(data, shadowOf(activity).getResultIntent());
	}

	@Test
	public void loggedInIsWelcomedAndFinishesOkAsDoesNoLoginRequiredAndBackIsIgnored() throws Exception {
		String username = newUser("splash");
		logIn(username);
		SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Back, both down and up, is swallowed: the splash stays open.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.isFinishing());
		View toast = ShadowToast.getLatestToast().getView();
		assertEquals(username, ((TextView) toast.findViewById(R.id.toast_line2)).getText().toString());
		// The avatar is fetched from a path built from the server's user id, at size 100.
		String iconPath = "/avatars/" + squar.findUser(username).id + "/100.jpg";
		// Picasso hands its results over in batches 200 ms apart on the looper clock.
		waitUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return ((ImageView) toast.findViewById(R.id.toast_icon)).getDrawable() != null;
		});
		// The toast icon was requested exactly once.
		assertEquals(1, squar.countRequests(iconPath));
		// Once the two seconds pass, a logged-in splash finishes OK and starts no LoginActivity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

		// Logged out, but with EXTRA_REQUIRE_LOGIN false, the splash also finishes OK without a
		// login screen.
		SquarSession.setUserToken(null);
		activity = Robolectric.buildActivity(SplashActivity.class,
				new Intent().putExtra(SquarApp.EXTRA_REQUIRE_LOGIN, false)).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// Only the earlier welcome toast was ever shown. The logged-out run shows none.
		assertEquals(1, ShadowToast.shownToastCount());
	}
}
