/*
 * Tests the Facebook login screen through its web view client. Each test builds
 * FacebookLoginActivity, checks the URL it first loaded, then calls shouldOverrideUrlLoading by
 * hand as if the page had redirected, and checks the activity's result, toast and the server's
 * request count.
 */
package com.jaldatec.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.webkit.WebView;

import com.jaldatec.game.GameTestCase;
import com.jaldatec.game.sdk.core.SquarSession;
import com.jaldatec.game.sdk.core.data.SquarTrackingEvent;
import com.jaldatec.game.sdk.core.data.SquarUser;
import com.jaldatec.game.sdk.core.service.tracking.SquarTrackingReportQuery;
import com.jaldatec.game.sdk.core.service.tracking.SquarTrackingReportQuery.FieldName;
import com.jaldatec.game.sdk.core.service.tracking.SquarTrackingReportQuery.Filter;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** FacebookLoginActivity with its OauthLoginFragment, started as LoginActivity starts it. */
public class FacebookLoginActivityTest extends GameTestCase {

	/**
	 * Passed through EXTRA_OVERRIDE_FACEBOOK_LOGIN_LINK so the start URL can be checked against a
	 * known value.
	 */
	private static final String FACEBOOK_LINK = "http://game.example/facebook";

	@Test
	public void theFacebookRedirectLogsInWithItsTokenAndFinishes() throws Exception {
		String username = newUser("fbuser");
		// The server then treats a facebook_login with this token as this user.
		squar.bindFacebookToken("fb-token-" + username, username);
		// One tracking event with value 5 under the interaction reach_level, which the report
		// query below filters on.
		squar.addEvent(username, "engagement", "reach_level", "5", 5);
		Intent intent = new Intent().putExtra(SquarApp.EXTRA_OVERRIDE_FACEBOOK_LOGIN_LINK, FACEBOOK_LINK)
				.putExtra(SquarApp.EXTRA_TRACKING_REPORT_QUERIES, new Parcelable[] {
						new SquarTrackingReportQuery.Builder().filter(Filter.equal(FieldName.interaction, "reach_level")).build() });
		FacebookLoginActivity activity = Robolectric.buildActivity(FacebookLoginActivity.class, intent).setup().get();
		WebView webView = webView(activity);
		assertEquals(FACEBOOK_LINK + "?auto_connect=true&redirect_uri=http%3A%2F%2Ffacebook_connect",
				shadowOf(webView).getLastLoadedUrl());

		// True means the client took over the redirect rather than loading it.
		assertTrue(shadowOf(webView).getWebViewClient()
				.shouldOverrideUrlLoading(webView, "http://facebook_connect?fb_token=fb-token-" + username));
		// The login runs off the main thread, so the test pumps the looper until the activity
		// finishes.
		waitUntil(activity::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(username, ((SquarUser) result.getSerializableExtra(SquarApp.EXTRA_USER)).getUsername());
		List<?> events = (List<?>) result.getSerializableExtra(SquarApp.EXTRA_TRACKING_EVENTS);
		// The 5 set by addEvent, returned through the query passed in the intent.
		assertEquals(5, ((SquarTrackingEvent) events.get(0)).getValue());
		assertEquals(username, SquarSession.getUser().getUsername());
	}

	@Test
	public void anErrorRedirectShowsAToastAndOtherPagesStayInTheWebView() throws Exception {
		FacebookLoginActivity activity = Robolectric.buildActivity(FacebookLoginActivity.class).setup().get();
		WebView webView = webView(activity);
		// Without the override extra, the link comes from the facebook_login_link string resource.
		assertEquals(activity.getString(R.string.facebook_login_link)
				+ "?auto_connect=true&redirect_uri=http%3A%2F%2Ffacebook_connect", shadowOf(webView).getLastLoadedUrl());
		// Counted first, so the last assertion shows that the error redirect made no login
		// request.
		int logins = squar.countRequests("/api/v2/facebook_login");

		// Any other page returns false and loads in the web view as usual.
		assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://m.facebook.example/login"));
		assertTrue(shadowOf(webView).getWebViewClient()
				.shouldOverrideUrlLoading(webView, "http://facebook_connect?error=access_denied"));

		// The error parameter's value becomes the toast text, and the activity stays open for
		// another try.
		assertEquals("access_denied", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertEquals(logins, squar.countRequests("/api/v2/facebook_login"));
	}

	private static WebView webView(FacebookLoginActivity activity) {
		return (WebView) activity.findViewById(R.id.webview);
	}
}
