/*
 * Exercises the account flows Lua starts through the bridge. These include opening LoginActivity
 * for a result, rebuilding progress in myprefs.txt from the server's events, and answering Lua
 * with canPlay or cannotPlay. They also cover logging out behind a confirm dialog and showing or
 * hiding the login-info and invite views. Several flows finish asynchronously, so tests wait on
 * the bridge's recorded Lua calls. Calls made off the main thread only post their view changes, so
 * fromGlThread idles the main looper before views are checked.
 */
package com.quanolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jaldatec.game.GameTestCase;
import com.jaldatec.game.sdk.LoginActivity;
import com.jaldatec.game.sdk.SquarApp;
import com.jaldatec.game.sdk.core.SquarSession;
import com.jaldatec.game.sdk.core.data.SquarUserToken;
import com.jaldatec.game.truefalse.App;
import com.jaldatec.game.truefalse.R;
import com.quanolor.android.plugins.jvbridge.JVBridge;
import com.quanolor.android.plugins.jvbridge.JVBridgeParams;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-in, sign-in info, log-out, login info and notices, driven by Lua's calls. */
public class SignInTest extends GameTestCase {

	/**
	 * Every test checks its Lua calls against this bridge's recorded list.
	 */
	private final JVBridge bridge = JVBridge.getInstance();

	@Test
	public void openSignInLogsInThroughLoginActivityAndRestoresProgress() throws Exception {
		String username = newUser("ann");
		// Two pass_stage events, 4 and 7, plus one reach_level of 3; the restored stage must be
		// the higher pass_stage, 7.
		squar.addEvent(username, "engagement", "pass_stage", "4", 4);
		squar.addEvent(username, "engagement", "pass_stage", "7", 7);
		squar.addEvent(username, "engagement", "reach_level", "3", 3);
		TrueFalseActivity game = startGame().get();

		bridge.callJava("OpenSignIn", new JVBridgeParams());
		IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(game.getString(R.string.forgot_password_link),
				started.intent.getStringExtra(SquarApp.EXTRA_OVERRIDE_FORGOT_PASSWORD_LINK));
		assertEquals(game.getString(R.string.facebook_login_link),
				started.intent.getStringExtra(SquarApp.EXTRA_OVERRIDE_FACEBOOK_LOGIN_LINK));

		// The login screen is built from the very intent the game started, so the overridden links
		// reach it.
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
		((EditText) login.findViewById(R.id.login_username)).setText(username);
		((EditText) login.findViewById(R.id.login_password)).setText("secret123");
		login.findViewById(R.id.login_submit).performClick();
		// Login completes asynchronously against the server; success finishes the activity.
		waitUntil(() -> login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

		// Hands the login's result back to the game as the framework would on return.
		shadowOf(game).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		// canPlay reaches Lua only once the progress restore has finished.
		waitUntil(() -> bridge.getLuaCalls().contains("canPlay"));
		// Expected file lines are 7, 3, 7: the highest pass_stage, the reach_level value, then the
		// stage again.
		assertEquals("7\n3\n7\n", progress(game));
		assertEquals(username, App.getInstance().getPreferenceManager().getSquarUser().getUsername());
		assertEquals(View.VISIBLE, game.findViewById(R.id.login_information).getVisibility());
		assertEquals(View.VISIBLE, game.findViewById(R.id.invite_fragment).getVisibility());
	}

	@Test
	public void signInResultKeepsStagesApartAndClearsTheUserWhenTheFetchFails() throws Exception {
		String username = newUser("ben");
		squar.addEvent(username, "engagement", "reach_level", "5", 5);
		logIn(username);
		TrueFalseActivity game = startGame().get();
		Intent result = new Intent().putExtra(SquarApp.EXTRA_USER, SquarSession.getUser());

		// No pass_stage event: the stage stays at 1, and reach_level is not taken for it.
		game.onActivityResult(TrueFalseActivity.REQUEST_SIGN_IN, Activity.RESULT_OK, result);
		waitUntil(() -> bridge.getLuaCalls().contains("canPlay"));
		// Without pass_stage the stage defaults to 1; reach_level 5 fills only the middle line.
		assertEquals("1\n5\n1\n", progress(game));

		// A token the server no longer knows: the fetch fails, and user and token are cleared.
		SquarSession.setUserToken(new SquarUserToken("gone", "bearer", 0, "gone"));
		game.onActivityResult(TrueFalseActivity.REQUEST_SIGN_IN, Activity.RESULT_OK, result);
		waitUntil(() -> !SquarSession.hasUserToken());
		assertNull(App.getInstance().getPreferenceManager().getSquarUser());
		// Still just the first canPlay: the failed fetch sends nothing to Lua.
		assertEquals(Collections.singletonList("canPlay"), bridge.getLuaCalls());
	}

	@Test
	public void signedInLuaCallsShowTheInfoAndSayTheUserCanPlay() throws Exception {
		TrueFalseActivity game = startGame().get();
		bridge.callJava("GetSignInInfo", new JVBridgeParams());
		// Not logged in: GetSignInInfo answers cannotPlay synchronously.
		assertEquals(Collections.singletonList("cannotPlay"), bridge.getLuaCalls());

		logIn(newUser("cat"));
		bridge.callJava("GetSignInInfo", new JVBridgeParams());
		// Once logged in, OpenSignIn starts no LoginActivity and answers canPlay, as GetSignInInfo
		// does.
		bridge.callJava("OpenSignIn", new JVBridgeParams());
		waitUntil(() -> bridge.getLuaCalls().size() == 3);
		assertEquals(Arrays.asList("cannotPlay", "canPlay", "canPlay"), bridge.getLuaCalls());
		assertNull(shadowOf(game).getNextStartedActivityForResult());
		assertEquals(View.VISIBLE, game.findViewById(R.id.login_information).getVisibility());
		assertEquals(View.INVISIBLE, game.findViewById(R.id.login_as).getVisibility());
	}

	@Test
	public void logOutAsksFirstThenForgetsTheUserAndTheProgress() throws Exception {
		logIn(newUser("dan"));
		TrueFalseActivity game = startGame().get();
		App.getInstance().restoreProgress(3, 2);
		App.getInstance().getPreferenceManager().setSquarUser(SquarSession.getUser());
		// The user, the progress and a Twitter login flag are set up so the test can show that
		// log-out wipes them all.
		PreferenceManager.getDefaultSharedPreferences(game).edit().putBoolean("TWITTER_IS_LOGGED_IN", true).commit();
		bridge.callJava("OpenLoginInfo", new JVBridgeParams());

		game.findViewById(R.id.logout_btn).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Cancelling must keep the token and leave the info panel showing.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(SquarSession.hasUserToken());
		assertEquals(View.VISIBLE, game.findViewById(R.id.login_information).getVisibility());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		game.findViewById(R.id.logout_btn).performClick();
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Confirming clears the token, both preference stores and the progress file, and sends
		// cannotPlay to Lua.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(SquarSession.hasUserToken());
		assertTrue(game.getSharedPreferences("truefalse_session", 0).getAll().isEmpty());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(game).getAll().isEmpty());
		assertFalse(new File(game.getFilesDir(), "myprefs.txt").exists());
		assertEquals(Collections.singletonList("cannotPlay"), bridge.getLuaCalls());
		assertEquals(View.GONE, game.findViewById(R.id.login_information).getVisibility());
		assertEquals(View.GONE, game.findViewById(R.id.invite_fragment).getVisibility());
	}

	@Test
	public void luaOpensAndClosesTheInfoAndAsksForNoticesAndTheDownload() throws Exception {
		TrueFalseActivity game = startGame().get();
		// Lua's call comes from another thread, so the panels change only after the main looper
		// runs.
		fromGlThread("OpenLoginInfo");
		assertEquals(View.VISIBLE, game.findViewById(R.id.login_information).getVisibility());
		assertEquals(View.VISIBLE, game.findViewById(R.id.invite_fragment).getVisibility());
		fromGlThread("CloseLoginInfo");
		assertEquals(View.GONE, game.findViewById(R.id.login_information).getVisibility());
		assertEquals(View.GONE, game.findViewById(R.id.invite_fragment).getVisibility());

		bridge.callJava("NotifyNotReachedStage", new JVBridgeParams());
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		// The notice toast uses a custom TextView view, so its text is read from that view.
		assertEquals(game.getString(R.string.not_reached_this_stage_yet),
				((TextView) ShadowToast.getLatestToast().getView()).getText().toString());

		bridge.callJava("DownloadSquar", new JVBridgeParams());
		// DownloadSquar opens a browser VIEW intent at once; the test only requires it to carry
		// some URI.
		Intent browser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertNotNull(browser.getData());
	}

	/** Lua's call as the engine makes it, from its GL thread; then the main looper runs what it posted. */
	private void fromGlThread(final String name) throws Exception {
		// An array cell lets the anonymous thread hand a failure back to the test thread.
		final Throwable[] failure = new Throwable[1];
		Thread glThread = new Thread("GLThread") {
			@Override
			public void run() {
				try {
					bridge.callJava(name, new JVBridgeParams());
				} catch (Throwable t) {
					failure[0] = t;
				}
			}
		};
		glThread.start();
		// Join before idling, so every posted UI change is queued.
		glThread.join();
		if (failure[0] != null)
			throw new AssertionError(failure[0]);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String progress(Activity activity) throws Exception {
		// Reads the whole progress file in the platform's default charset.
		return new String(Files.readAllBytes(new File(activity.getFilesDir(), "myprefs.txt").toPath()));
	}
}
