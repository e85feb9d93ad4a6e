/*
 * Tests the invite panel, InviteFragment, in the game screen and in a listening activity. Each
 * test logs in a fresh user, sets the campaign on the server and starts an activity, then waits
 * for the background campaign fetch. It checks the stored referral and gift counts in AppSettings,
 * the ten progress tiles and the dialogs the panel shows. The expected numbers trace one pattern:
 * counts 10, 23 and 25 give 10, 3 and 5 active tiles, a rise from 5 to 23 grants 2 gifts, and a
 * server count below the stored one changes nothing.
 */
package com.jaldatec.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.widget.WebDialog;
import com.jaldatec.game.GameTestCase;
import com.jaldatec.game.sdk.core.AppSettings;
import com.jaldatec.game.sdk.core.SquarSession;
import com.quanolor.android.TrueFalseActivity;
import com.quanolor.android.plugins.jvbridge.JVBridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.SquarGameServer;

/** The invite panel (InviteFragment) in the game screen. */
public class InviteFragmentTest extends GameTestCase {

	/**
	 * Also part of the fetch path, "/api/v2/campaigns/" + CAMPAIGN, that the throttle test counts.
	 */
	private static final String CAMPAIGN = "fb_invitation_referral";

	@Test
	public void showsReferralsGrantsTheGiftAndSendsFacebookInvites() throws Exception {
		String user = newUser("inviter");
		logIn(user);
		AppSettings settings = SquarSession.getAppSettings();
		// A stored count of 5 against the server's 23, so the fetch should raise the count and
		// grant 2 gifts.
		settings.setFacebookReferralCount(5);
		squar.setCampaign(CAMPAIGN, 23, false);

		TrueFalseActivity activity = startGame().get();
		// The bridge call that opens the login info shows the panel, as the visibility check
		// confirms.
		JVBridge.getInstance().callJava("OpenLoginInfo", null);
		assertEquals(View.VISIBLE, activity.findViewById(com.jaldatec.game.truefalse.R.id.invite_fragment).getVisibility());
		// The fetch runs in the background; the gift count reaching 2 is the sign that it has
		// finished.
		waitUntil(() -> settings.getFacebookReferralGiftCount() == 2);
		assertEquals(23, settings.getFacebookReferralCount());
		assertEquals(3, activeTiles(activity));
		// A count that grows and grants gifts on a live campaign shows the dialog tagged
		// "congratulations".
		assertEquals(activity.getString(R.string.invite_referral_congratulations), message(dialog(activity, "congratulations")));

		activity.findViewById(R.id.invite_facebook).performClick();
		WebDialog requests = WebDialog.getLastShown();
		assertEquals("Come Play!", requests.getParams().getString("title"));
		assertEquals("I've just started playing #MyMatch from #ExampleGames - Come and play with me!",
				requests.getParams().getString("message"));
		// Completing with two recipients should send one sharing tracker of type "invite" on
		// "facebook", with the ids in order, and show facebook_request_sent.
		requests.complete(recipients("fb-friend-1", "fb-friend-2"), null);
		waitUntil(() -> !trackers(user).isEmpty());
		SquarGameServer.SharingTracker sent = trackers(user).get(0);
		assertEquals("invite", sent.sharingType);
		assertEquals("facebook", sent.media);
		assertEquals(Arrays.asList("fb-friend-1", "fb-friend-2"), sent.ids);
		assertEquals(activity.getString(R.string.facebook_request_sent), ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.invite_howto).performClick();
		waitUntil(() -> dialog(activity, "howto") != null);
		assertEquals(activity.getString(R.string.invite_referral_howto), message(dialog(activity, "howto")));
		// The OK button closes the how-to dialog; a click on the progress row opens it again.
		dialog(activity, "howto").getDialog().findViewById(R.id.dialog_ok).performClick();
		waitUntil(() -> dialog(activity, "howto") == null);
		activity.findViewById(R.id.invite_progress).performClick();
		waitUntil(() -> dialog(activity, "howto") != null);
	}

	@Test
	public void fetchesTheCampaignAtMostOnceAMinute() throws Exception {
		logIn(newUser("throttled"));
		AppSettings settings = SquarSession.getAppSettings();
		squar.setCampaign(CAMPAIGN, 0, false);
		ActivityController<TrueFalseActivity> first = startGame();
		// The flag shows the first fetch has finished, so the count read below includes it.
		waitUntil(() -> settings.isGotFacebookReferralCampaignBefore());
		assertEquals(0, activeTiles(first.get()));
		int fetches = squar.countRequests("/api/v2/campaigns/" + CAMPAIGN);
		// Destroying the first game leaves the static timestamp of the last campaign check in
		// place.
		first.pause().stop().destroy();

		// The server now reports 10, but a game started within the minute must not fetch, so the
		// count stays 0 and no tile lights.
		squar.setCampaign(CAMPAIGN, 10, false);
		TrueFalseActivity second = startGame().get();
		// Any fetch the second start queued would be done by now, so an unchanged request count
		// proves none was made.
		finishEarlierAsyncTasks();
		assertEquals(fetches, squar.countRequests("/api/v2/campaigns/" + CAMPAIGN));
		assertEquals(0, settings.getFacebookReferralCount());
		assertEquals(0, activeTiles(second));
	}

	@Test
	public void aGiftThatArrivesWhileTheGameIsStoppedIsCongratulatedOnReturn() throws Exception {
		logIn(newUser("backgrounded"));
		AppSettings settings = SquarSession.getAppSettings();
		squar.setCampaign(CAMPAIGN, 10, false);
		// The campaign fetch waits behind this task until the game has gone to the background.
		CountDownLatch stopped = new CountDownLatch(1);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					stopped.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return null;
			}
		}.execute();

		ActivityController<TrueFalseActivity> game = startGame();
		// Pause, save state and stop, as when the game goes to the background before the fetch can
		// run.
		game.pause().saveInstanceState(new Bundle()).stop();
		// Releasing the task lets the fetch run and store the gift while the game is stopped.
		stopped.countDown();
		waitUntil(() -> settings.getFacebookReferralGiftCount() == 1);
		// Coming back to the foreground must show the congratulations that arrived in the
		// background.
		game.restart().start().resume();
		assertEquals(game.get().getString(R.string.invite_referral_congratulations), message(dialog(game.get(), "congratulations")));
	}

	@Test
	public void anExpiredCampaignStoresTheGiftWithoutCongratulations() throws Exception {
		logIn(newUser("expired"));
		AppSettings settings = SquarSession.getAppSettings();
		// Expired: the gift and count are still stored and the tiles fill, but no dialog is shown.
		squar.setCampaign(CAMPAIGN, 10, true);

		TrueFalseActivity activity = startGame().get();
		waitUntil(() -> settings.getFacebookReferralGiftCount() == 1);
		assertEquals(10, settings.getFacebookReferralCount());
		assertEquals(10, activeTiles(activity));
		assertNull(dialog(activity, "congratulations"));
	}

	@Test
	public void aCampaignBehindTheStoredCountsGrantsAndLowersNothing() throws Exception {
		logIn(newUser("behind"));
		AppSettings settings = SquarSession.getAppSettings();
		// Stored 25 referrals and 2 gifts against the server's 23: nothing is lowered, no gift is
		// added and 25 lights 5 tiles.
		settings.setFacebookReferralCount(25);
		settings.setFacebookReferralGiftCount(2);
		squar.setCampaign(CAMPAIGN, 23, false);

		TrueFalseActivity activity = startGame().get();
		waitUntil(() -> settings.isGotFacebookReferralCampaignBefore());
		assertEquals(25, settings.getFacebookReferralCount());
		assertEquals(2, settings.getFacebookReferralGiftCount());
		assertEquals(5, activeTiles(activity));
		assertNull(dialog(activity, "congratulations"));
	}

	@Test
	public void aCancelledRequestDialogStaysSilentAndAFailedOneSaysSo() throws Exception {
		String user = newUser("cancelling");
		logIn(user);
		squar.setCampaign(CAMPAIGN, 0, false);
		TrueFalseActivity activity = startGame().get();

		activity.findViewById(R.id.invite_facebook).performClick();
		// A cancel from the request dialog must show no toast and send no tracker.
		WebDialog.getLastShown().complete(null, new FacebookOperationCanceledException());
		// Lets any queued work finish first, so a late toast or tracker would show up in the
		// checks.
		finishEarlierAsyncTasks();
		assertEquals(0, ShadowToast.shownToastCount());
		assertTrue(trackers(user).isEmpty());

		activity.findViewById(R.id.invite_facebook).performClick();
		// Any other FacebookException shows the facebook_requets_error toast.
		WebDialog.getLastShown().complete(null, new FacebookException("network down"));
		assertEquals(activity.getString(R.string.facebook_requets_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aListeningActivityGetsTheGiftAndTheClicks() throws Exception {
		logIn(newUser("listened"));
		squar.setCampaign(CAMPAIGN, 10, false);
		// Taken before the activity starts, so assertSame proves that the invite click opened no
		// new request dialog.
		WebDialog lastRequests = WebDialog.getLastShown();

		ListeningActivity activity = Robolectric.buildActivity(ListeningActivity.class).setup().get();
		// The gift goes to the listener's onEarnFacebookReferralBonus, and the congratulations
		// dialog still appears.
		waitUntil(() -> activity.calls.contains("gift"));
		assertNotNull(dialog(activity, "congratulations"));
		activity.findViewById(R.id.invite_facebook).performClick();
		activity.findViewById(R.id.invite_howto).performClick();
		// Runs anything the clicks posted before the call order is checked.
		shadowOf(Looper.getMainLooper()).idle();
		// With a listener, both clicks go to the activity instead of opening the request dialog or
		// the how-to dialog.
		assertEquals(Arrays.asList("gift", "invite", "howto"), activity.calls);
		assertSame(lastRequests, WebDialog.getLastShown());
		assertNull(dialog(activity, "howto"));
	}

	/** A game activity of its own that hosts the panel and takes its events. */
	public static class ListeningActivity extends FragmentActivity implements InviteFragment.OnInviteListener {
		final List<String> calls = new ArrayList<String>();

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Added straight into the content view, with no layout of its own.
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new InviteFragment()).commit();
		}

		@Override
		public void onFacebookInviteClicked(View view) {
			calls.add("invite");
		}

		@Override
		public void onInviteHowToClicked(View view) {
			calls.add("howto");
		}

		@Override
		public void onEarnFacebookReferralBonus() {
			calls.add("gift");
		}
	}

	/** AsyncTasks run one after another, so once this one is done every earlier one is too. */
	private static void finishEarlierAsyncTasks() throws Exception {
		boolean[] done = new boolean[1];
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				done[0] = true;
			}
		}.execute();
		waitUntil(() -> done[0]);
	}

	private static int activeTiles(FragmentActivity activity) {
		ViewGroup row = (ViewGroup) activity.findViewById(R.id.invite_progress);
		// The row always has ten tiles; each must be the active or the inactive drawable, anything
		// else fails.
		assertEquals(10, row.getChildCount());
		int active = 0;
		for (int i = 0; i < row.getChildCount(); i++) {
			int tile = shadowOf(((ImageView) row.getChildAt(i)).getDrawable()).getCreatedFromResId();
			if (tile == R.drawable.invite_progress_active_tile) {
				active++;
			} else {
				assertEquals(R.drawable.invite_progress_inactive_tile, tile);
			}
		}
		return active;
	}

	private static DialogFragment dialog(FragmentActivity activity, String tag) {
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * Asserts the dialog is showing before reading its dialog_message text.
	 */
	private static String message(DialogFragment dialog) {
		assertTrue(dialog.getDialog().isShowing());
		return ((TextView) dialog.getDialog().findViewById(R.id.dialog_message)).getText().toString();
	}

	/** What Facebook's request dialog hands back: the request id and one "to[i]" per friend. */
	private static Bundle recipients(String... ids) {
		Bundle values = new Bundle();
		// A request id, as Facebook's dialog returns it; the tests do not check it.
		values.putString("request", "1234567890");
		for (int i = 0; i < ids.length; i++) {
			values.putString("to[" + i + "]", ids[i]);
		}
		return values;
	}

	/**
	 * Filters the server's recorded trackers by user name and keeps their order.
	 */
	private static List<SquarGameServer.SharingTracker> trackers(String user) {
		List<SquarGameServer.SharingTracker> mine = new ArrayList<SquarGameServer.SharingTracker>();
		for (SquarGameServer.SharingTracker tracker : squar.getSharingTrackers()) {
			if (tracker.username.equals(user)) {
				mine.add(tracker);
			}
		}
		return mine;
	}
}
