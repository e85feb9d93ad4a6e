/*
 * Hosts ShareFragment in a plain FragmentActivity and checks its three share buttons: a post to
 * the squar server with text and photo, a Facebook feed post, and the system chooser for other
 * apps. Content is set on the fragment before each click. Server posts are awaited and read back
 * per user, Facebook calls through Request.getExecutedRequests, and chooser Intents from the
 * activity's started activities.
 */
package com.jaldatec.game.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.facebook.Request;
import com.jaldatec.game.GameTestCase;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.SquarGameServer;

/** The share panel in a game's activity. */
public class ShareFragmentTest extends GameTestCase {

	private FragmentActivity activity;
	private ShareFragment share;

	@Before
	public void hostTheSharePanel() {
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		share = new ShareFragment();
		// executePendingTransactions runs the commit now, so getView() is not null when click()
		// looks up the buttons.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, share).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
	}

	@Test
	public void eachButtonSharesWhatTheGameSetUp() throws Exception {
		final String user = newUser("panelsharer");
		logIn(user);
		// No file and the flag true: the post carries a screenshot, written as screenshot.jpg in
		// the cache dir.
		share.setMySocialShareContent("topic-7", "I passed stage 3!", null, true);
		share.setFacebookShareContent("True/False", "Come and play", null, null);
		share.setOthersShareContent("True/False", "Come and play True/False");

		click(R.id.share_mysocial);
		// Read before the post ends: the screenshot is a temporary file.
		byte[] screenshot = Files.readAllBytes(new File(activity.getCacheDir(), "screenshot.jpg").toPath());
		// The post reaches the server after the click, so it is awaited by count before being
		// read.
		waitUntil(() -> postsBy(user).size() == 1);
		SquarGameServer.Post post = postsBy(user).get(0);
		assertEquals("topic-7", post.topicId);
		assertEquals("I passed stage 3!", post.text);
		assertArrayEquals(screenshot, post.photo);
		waitUntil(() -> activity.getString(R.string.posted_to_squar).equals(ShadowToast.getTextOfLatestToast()));

		click(R.id.share_facebook); // signs in to Facebook
		click(R.id.share_facebook); // asks to publish, then posts
		waitUntil(() -> activity.getString(R.string.global_success).equals(ShadowToast.getTextOfLatestToast()));
		// The first click only signs in, so exactly one Graph request was executed: to me/feed,
		// carrying the Facebook message.
		List<Request> requests = Request.getExecutedRequests();
		assertEquals(1, requests.size());
		assertEquals("me/feed", requests.get(0).getGraphPath());
		assertEquals("Come and play", requests.get(0).getParameters().getString("message"));

		click(R.id.share_others);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("True/False", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Come and play True/False", send.getStringExtra(Intent.EXTRA_TEXT));

		// No app on the device can take it.
		shadowOf(activity.getApplication()).checkActivities(true);
		// With checkActivities on, no installed app can handle the send, and the panel shows its
		// no-apps toast.
		click(R.id.share_others);
		assertEquals(activity.getString(R.string.share_no_apps_available), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mySocialPostsTheGivenFileElseTheTextAlone() throws Exception {
		final String user = newUser("filesharer");
		logIn(user);
		File photo = new File(activity.getFilesDir(), "stage.jpg");
		Files.write(photo.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 });

		share.setMySocialShareContent("topic-8", "With my photo", photo, true);
		click(R.id.share_mysocial);
		waitUntil(() -> postsBy(user).size() == 1);
		// A given file is uploaded byte for byte.
		assertArrayEquals(Files.readAllBytes(photo.toPath()), postsBy(user).get(0).photo);

		// A null file with the flag false posts the text alone, with no photo.
		share.setMySocialShareContent("topic-8", "Text alone", null, false);
		click(R.id.share_mysocial);
		waitUntil(() -> postsBy(user).size() == 2);
		assertEquals("Text alone", postsBy(user).get(1).text);
		assertNull(postsBy(user).get(1).photo);
	}

	private void click(int id) {
		// Looks up inside the fragment's own view, where the panel's buttons live.
		share.getView().findViewById(id).performClick();
	}
}
