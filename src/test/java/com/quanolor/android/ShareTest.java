/*
 * Drives the share flows as Lua would: a bridge name is called with a stage number, then one GL
 * frame is faked so the activity captures the picture. The test then waits for the upload to reach
 * the game server, the Twitter server or the recorded Facebook requests. Shares are gated in two
 * ways: only one capture may be pending, and a share within 3 s of the last accepted one is
 * dropped, so tests step the clock with ShadowSystemClock. The stage picks the caption string.
 * Each taken frame ends with a finishCapture call into Lua, which is counted to tell whether a
 * capture happened.
 */
package com.quanolor.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.jaldatec.app.util.TwitterUtil;
import com.jaldatec.game.GameTestCase;
import com.jaldatec.game.truefalse.R;
import com.quanolor.android.plugins.jvbridge.JVBridge;
import com.quanolor.android.plugins.jvbridge.JVBridgeParams;

import java.io.File;
import java.nio.Buffer;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import standin.SquarGameServer;
import standin.TwitterApiServer;

/** Lua shares the game's frame to Squar, Facebook and Twitter. */
public class ShareTest extends GameTestCase {

	/**
	 * Topic id that every post made by ShareToSquar must carry.
	 */
	private static final String SQUAR_TOPIC = "641ef25f-744a-413d-861f-9cbe5bd1b8a2";

	@Before
	public void deviceClockAndFreshTwitterClient() {
		// A device's wall clock shows the real time; Robolectric's starts near 0, which the 3 s
		// throttle would read as "just shared".
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		// The Twitter client is process-wide and keeps its request token; a device starts each
		// run in a new process.
		TwitterUtil.getInstance().setTwitterFactory(null);
	}

	@Test
	public void shareToSquarPostsTheFrameWithTheStageCaption() throws Exception {
		final String user = newUser("squarsharer");
		logIn(user);
		final TrueFalseActivity activity = startGame().get();

		// Stage 2 selects pass_stage2 as the caption; the call only arms the capture, and nothing
		// is posted until a frame is drawn.
		lua("ShareToSquar", 2);
		drawFrame(activity, 48, 32);
		waitUntil(() -> postsBy(user).size() == 1);
		SquarGameServer.Post post = postsBy(user).get(0);
		assertEquals(SQUAR_TOPIC, post.topicId);
		assertEquals(activity.getString(R.string.pass_stage2), post.text);
		// The posted photo must match, byte for byte, the JPEG the activity wrote as shareFile.jpg
		// in its storage directory.
		File shareFile = new File(TrueFalseActivity.getStorage(activity), "shareFile.jpg");
		assertArrayEquals(Files.readAllBytes(shareFile.toPath()), post.photo);
		waitUntil(() -> activity.getString(R.string.posted_to_squar).equals(ShadowToast.getTextOfLatestToast()));
		// One finishCapture means Lua was told the single frame was taken.
		assertEquals(1, finishCaptures());

		// Within 3 s of the last share: dropped, the next frame captures nothing.
		lua("ShareToSquar", 3);
		drawFrame(activity, 48, 32);
		assertEquals(1, finishCaptures());
	}

	@Test
	public void shareToFacebookOpensTheSessionAsksToPublishAndUploadsThePhoto() throws Exception {
		final TrueFalseActivity activity = startGame().get();

		lua("ShareToFacebook", 3);
		drawFrame(activity, 48, 32);
		waitUntil(() -> activity.getString(R.string.posted_to_facebook).equals(ShadowToast.getTextOfLatestToast()));
		Session session = Session.getActiveSession();
		// OPENED_TOKEN_UPDATED shows the session was updated with new permissions, and
		// publish_actions must be among them.
		assertEquals(SessionState.OPENED_TOKEN_UPDATED, session.getState());
		assertTrue(session.getPermissions().contains("publish_actions"));
		List<Request> requests = Request.getExecutedRequests();
		assertEquals(1, requests.size());
		assertEquals("me/photos", requests.get(0).getGraphPath());
		assertEquals(activity.getString(R.string.pass_stage3), requests.get(0).getParameters().getString("caption"));
		// The uploaded bitmap is the captured frame, as wide as the 48-pixel surface drawn.
		assertEquals(48, requests.get(0).getBitmap().getWidth());
		assertEquals(1, finishCaptures());
	}

	@Test
	public void shareToTwitterSignsInThroughTheBrowserThenPosts() throws Exception {
		ActivityController<TrueFalseActivity> controller = startGame();
		final TrueFalseActivity activity = controller.get();
		// Statuses are counted relative to this baseline, so statuses already on the server do not
		// disturb the checks.
		final int before = twitter.getStatuses().size();

		lua("ShareToTwitter", 1);
		drawFrame(activity, 48, 32);
		// Not yet logged in: the share first opens the browser on the OAuth authenticate page, and
		// this arrives asynchronously, hence the wait.
		waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().startsWith(twitter.getBaseUrl() + "/oauth/authenticate?"));
		String verifier = twitter.authorize(browser.getData().getQueryParameter("oauth_token"));
		controller.newIntent(new Intent(Intent.ACTION_VIEW,
				Uri.parse("oauth://com.jaldatec.game.Twitter_oAuth?oauth_verifier=" + verifier)));

		waitUntil(() -> twitter.getStatuses().size() == before + 1);
		TwitterApiServer.Status status = twitter.getStatuses().get(before);
		assertEquals(activity.getString(R.string.pass_stage1), status.text);
		assertEquals(new File(TrueFalseActivity.getStorage(activity), "shareFile.jpg").length(), status.mediaLength);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		assertTrue(settings.getBoolean(TwitterUtil.PREFERENCE_TWITTER_IS_LOGGED_IN, false));
		// The saved access token must start with the posting user's id and a dash.
		assertTrue(settings.getString(TwitterUtil.PREFERENCE_TWITTER_OAUTH_TOKEN, "").startsWith(status.userId + "-"));
		waitUntil(() -> activity.getString(R.string.posted_to_twitter).equals(ShadowToast.getTextOfLatestToast()));

		// Logged in now: the next share posts at once, with no browser.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
		lua("ShareToTwitter", 2);
		drawFrame(activity, 48, 32);
		waitUntil(() -> twitter.getStatuses().size() == before + 2);
		assertEquals(activity.getString(R.string.pass_stage2), twitter.getStatuses().get(before + 1).text);
		// No browser this time: the saved token is used directly.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aRejectedStatusUpdateOrAFailedUploadIsNotReportedAsPosted() throws Exception {
		final TrueFalseActivity activity = startGame().get();
		final int before = twitter.getStatuses().size();
		// Preferences claim a login, but the token is one the server rejects.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putBoolean(TwitterUtil.PREFERENCE_TWITTER_IS_LOGGED_IN, true)
				.putString(TwitterUtil.PREFERENCE_TWITTER_OAUTH_TOKEN, "1-revoked")
				.putString(TwitterUtil.PREFERENCE_TWITTER_OAUTH_TOKEN_SECRET, "revoked").commit();

		lua("ShareToTwitter", 1);
		drawFrame(activity, 48, 32);
		// Waits until the "posting" toast is replaced, then requires the failure toast and no new
		// status.
		waitUntil(() -> !activity.getString(R.string.posting_to_twitter).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(activity.getString(R.string.global_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(before, twitter.getStatuses().size());

		// Past the 3 s window, so the Facebook share is accepted rather than dropped.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
		lua("ShareToFacebook", 1);
		drawFrame(activity, 48, 32);
		waitUntil(() -> Request.getExecutedRequests().size() == 1);
		// What the Facebook SDK hands back when the upload fails on the way.
		Request upload = Request.getExecutedRequests().get(0);
		// Completes the upload by hand with an error response; the toast must read as failed, not
		// posted.
		upload.getCallback().onCompleted(new Response(upload, null, new FacebookRequestError(-1, "network down", true)));
		assertEquals(activity.getString(R.string.global_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void oneShareIsCapturedAtATimeAndAtMostOneEveryThreeSeconds() throws Exception {
		final TrueFalseActivity activity = startGame().get();

		lua("ShareToFacebook", 1);
		// 3 s later the window is no longer the reason for a drop; the Twitter call is dropped
		// only because the Facebook capture has not been taken yet.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
		lua("ShareToTwitter", 2); // the Facebook capture is still pending: dropped
		drawFrame(activity, 48, 32);
		waitUntil(() -> Request.getExecutedRequests().size() == 1);
		// The stage-1 caption shows that the single frame went to the Facebook share.
		assertEquals(activity.getString(R.string.pass_stage1), caption(0));

		// 3 s since the last accepted share (the dropped one does not count): accepted.
		lua("ShareToFacebook", 3);
		drawFrame(activity, 48, 32);
		waitUntil(() -> Request.getExecutedRequests().size() == 2);
		assertEquals(activity.getString(R.string.pass_stage3), caption(1));
		// The dropped Twitter share never ran, so no browser was started.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void captionsFollowTheStageAndPublishPermissionIsAskedOnlyWhenMissing() throws Exception {
		final TrueFalseActivity activity = startGame().get();

		lua("ShareToFacebook", 4);
		drawFrame(activity, 48, 32);
		waitUntil(() -> Request.getExecutedRequests().size() == 1);
		assertEquals(activity.getString(R.string.pass_stage4), caption(0));

		ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
		lua("ShareToFacebook", 5); // no caption for a stage past 4
		drawFrame(activity, 48, 32);
		waitUntil(() -> Request.getExecutedRequests().size() == 2);
		// Stage 5 has no caption string, so the caption parameter is empty rather than absent.
		assertEquals("", caption(1));
		// The state is OPENED, not OPENED_TOKEN_UPDATED, so neither share made a new permission
		// request on the session.
		assertEquals(SessionState.OPENED, Session.getActiveSession().getState());
	}

	@Test
	@Config(shadows = GLFrame.class)
	public void theCaptureSwapsRedAndBlueAndFlipsTheRows() throws Exception {
		final TrueFalseActivity activity = startGame().get();
		// What glReadPixels gives: GL_RGBA bytes, read as ints 0xAABBGGRR, the bottom row first.
		GLFrame.pixels = new int[] {
				0xFF0000FF, 0xFF563412, // bottom: red, 0x123456
				0xFFFF0000, 0xFF00FF00 }; // top: blue, green

		lua("ShareToFacebook", 1);
		// A 2x2 surface, so the capture reads exactly the four ints set above.
		drawFrame(activity, 2, 2);
		waitUntil(() -> Request.getExecutedRequests().size() == 1);
		Bitmap photo = Request.getExecutedRequests().get(0).getBitmap();
		// Bitmap row 0 is the top GL row; blue's 0xFFFF0000 (A=FF, B=FF, G=00, R=00) becomes ARGB
		// 0xFF0000FF once red and blue are swapped.
		assertEquals(0xFF0000FF, photo.getPixel(0, 0));
		assertEquals(0xFF00FF00, photo.getPixel(1, 0));
		assertEquals(0xFFFF0000, photo.getPixel(0, 1));
		// The bottom-right 0xFF563412 has B=56, G=34, R=12, so it becomes ARGB 0xFF123456.
		assertEquals(0xFF123456, photo.getPixel(1, 1));
	}

	/** glReadPixels writes the frame through the buffer's address, leaving its position. */
	@Implements(GLES20.class)
	public static class GLFrame extends ShadowGLES20 {
		/**
		 * Set by the test before drawing; its length must not exceed what the capture's buffer has
		 * left, or put throws.
		 */
		static int[] pixels;

		/**
		 * Casting requires the capture to pass an IntBuffer; the format, the type and the
		 * rectangle are ignored, and the ints are copied as they stand.
		 */
		@Implementation
		protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer buffer) {
			((IntBuffer) buffer).duplicate().put(pixels);
		}
	}

	/**
	 * The stage goes as the only numeric argument, as Lua's call would pass it.
	 */
	private static void lua(String name, int stage) {
		JVBridge.getInstance().callJava(name, new JVBridgeParams().addNumber(stage));
	}

	/** What the GL thread does: size the surface and draw a frame; the frame is then on the UI thread. */
	private static void drawFrame(TrueFalseActivity activity, final int width, final int height) throws Exception {
		FrameLayout canvas = (FrameLayout) activity.findViewById(R.id.game_canvas);
		// The test calls the view's renderer directly on its own thread, with no real GL context
		// behind it.
		final TrueFalseActivity.GiderosRenderer renderer =
				((TrueFalseActivity.GiderosGLSurfaceView) canvas.getChildAt(0)).mRenderer;
		// A throw on the GL thread would not fail the test by itself, so it is collected and
		// rethrown after join.
		final List<Throwable> failures = Collections.synchronizedList(new ArrayList<Throwable>());
		Thread glThread = new Thread("GLThread") {
			@Override
			public void run() {
				try {
					// The surface size is set before the frame, because the capture reads a frame
					// of width x height.
					renderer.onSurfaceChanged(null, width, height);
					renderer.onDrawFrame(null);
				} catch (Throwable t) {
					failures.add(t);
				}
			}
		};
		glThread.start();
		// Join first, so everything the frame posted to the main looper is queued before idling.
		glThread.join();
		if (!failures.isEmpty())
			throw new AssertionError(failures.get(0));
		// Runs what the frame posted to the UI thread, such as the share request and its toasts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int finishCaptures() {
		// One finishCapture reaches Lua per frame actually taken, so this counts captures.
		return Collections.frequency(JVBridge.getInstance().getLuaCalls(), "finishCapture");
	}

	private static String caption(int request) {
		return Request.getExecutedRequests().get(request).getParameters().getString("caption");
	}
}
