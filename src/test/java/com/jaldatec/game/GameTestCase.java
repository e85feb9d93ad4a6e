/*
 * Base class for Robolectric tests that drive the app against local servers. The first @Before
 * starts the Squar game server, a Twitter API server and an NTP responder on free ports, then aims
 * twitter4j, TimeUtils and SquarSession at them. Helpers create uniquely named users, log in,
 * start the game screen and pump the main looper until a condition holds. @After clears static
 * state by reflection so each test begins as a freshly started process. The toast shadow gives
 * toasts a view, so tests can read toast text.
 */
package com.jaldatec.game;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Session;
import com.jaldatec.game.sdk.InviteFragment;
import com.jaldatec.game.sdk.core.SquarSession;
import com.jaldatec.game.sdk.core.data.provider.SquarSqliteHelper;
import com.jaldatec.game.sdk.core.data.SquarUserToken;
import com.jaldatec.game.sdk.core.service.http.BaseServiceConfiguration;
import com.jaldatec.game.sdk.core.service.http.SquarGameHttpService;
import com.quanolor.android.TrueFalseActivity;
import com.quanolor.android.plugins.jvbridge.JVBridge;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import standin.NtpResponder;
import standin.SquarGameServer;
import standin.TwitterApiServer;

/**
 * Starts the stand-in servers once, points the app at them through its settings before each test,
 * and resets the process-wide state that a device would lose with its process after each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameTestCase.ShadowViewToast.class)
public abstract class GameTestCase {

	/**
	 * Static, so all tests in the JVM share one set of servers and the state they hold; tests keep
	 * apart by user name.
	 */
	protected static SquarGameServer squar;
	protected static TwitterApiServer twitter;
	protected static NtpResponder ntp;

	@Before
	public void pointAtStandIns() throws Exception {
		// Only the first test starts the servers; port 0 lets the system pick a free port.
		if (squar == null) {
			squar = new SquarGameServer(0);
			twitter = new TwitterApiServer(0);
			twitter.configureTwitter4j();
			ntp = new NtpResponder(0);
			// TimeUtils reads these two properties on every sync, so the responder's chosen port
			// reaches it.
			System.setProperty("squar.ntp.host", "127.0.0.1");
			System.setProperty("squar.ntp.port", String.valueOf(ntp.getPort()));
		}
		// SquarSession is pointed at the local server's port, with a test key and secret, before
		// every test.
		SquarSession.setDefaultServiceConfiguration(
				new BaseServiceConfiguration("test-key", "test-secret", "127.0.0.1", "http", squar.getPort()));
	}

	@After
	public void forgetProcessState() throws Exception {
		// getDeclaredField needs the exact private field names; renaming one of them makes this
		// teardown throw NoSuchFieldException.
		setStatic(SquarSession.class, "isInitialized", false);
		setStatic(SquarSqliteHelper.class, "sDb", null);
		// Zero lets the next test fetch the campaign again instead of hitting the once-a-minute
		// limit.
		setStatic(InviteFragment.class, "timestampLastCheckCampaign", 0L);
		JVBridge.getInstance().reset();
		Session.setActiveSession(null);
		Request.clearExecutedRequests();
	}

	/** A user on the server with a name of its own, so tests sharing the server don't meet. */
	protected static String newUser(String name) {
		// Pre-increment on a counter that is never reset, so the first newUser("fbuser") gives
		// "fbuser1" and numbers keep climbing across tests.
		String username = name + (++users);
		squar.addUser(username, "secret123", username + "@example.com");
		return username;
	}

	private static int users;

	/** Logs in through the SDK's own client and keeps token and user in the session. */
	protected static SquarUserToken logIn(String username) throws Exception {
		SquarGameHttpService service = new SquarGameHttpService();
		SquarUserToken token = service.login(username, "secret123");
		SquarSession.setUserToken(token);
		SquarSession.setUser(service.getProfile(token));
		return token;
	}

	/** The posts of one user that the Squar server stand-in got. */
	protected static List<SquarGameServer.Post> postsBy(String username) {
		List<SquarGameServer.Post> posts = new ArrayList<SquarGameServer.Post>();
		for (SquarGameServer.Post post : squar.getPosts())
			if (post.username.equals(username))
				posts.add(post);
		return posts;
	}

	/** The game screen as a device shows it: created, started, resumed and focused. */
	protected static ActivityController<TrueFalseActivity> startGame() {
		// setup() runs create, start, resume and makes the activity visible; window focus is not
		// part of that, so it is given here.
		ActivityController<TrueFalseActivity> controller = Robolectric.buildActivity(TrueFalseActivity.class).setup();
		controller.windowFocusChanged(true);
		return controller;
	}

	/** Runs the main looper until the condition holds, as the app's threads and servers answer. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		// A null target works because the field is static; setAccessible opens private fields.
		field.set(null, value);
	}

	/**
	 * A text toast with its own view, as Android makes it for an app that targets SDK 19 (the
	 * manifest's target); Robolectric's toasts have none, as for SDK 30 and later.
	 */
	@Implements(Toast.class)
	public static class ShadowViewToast extends ShadowToast {
		@Implementation
		protected static Toast makeText(Context context, CharSequence text, int duration) {
			// ShadowToast still records the toast, so getTextOfLatestToast and shownToastCount
			// keep working.
			Toast toast = ShadowToast.makeText(context, text, duration);
			TextView view = new TextView(context);
			view.setText(text);
			toast.setView(view);
			return toast;
		}

		@Implementation
		protected static Toast makeText(Context context, int resId, int duration) {
			// Resolves the resource and goes through the text overload, so both kinds of toast get
			// a view.
			return makeText(context, context.getText(resId), duration);
		}
	}
}
