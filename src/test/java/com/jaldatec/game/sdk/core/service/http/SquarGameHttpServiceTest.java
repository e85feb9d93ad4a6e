/*
 * Checks how SquarGameHttpService handles a user call answered 401. It refreshes the token once,
 * stores the new token in SquarSession and the squar_session preferences, and repeats the call.
 * Request counts on the squar object show how many profile and token calls were made. A request
 * factory passed to the service lets the second test expire the token again between the first and
 * second profile request.
 */
package com.jaldatec.game.sdk.core.service.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.jaldatec.game.GameTestCase;
import com.jaldatec.game.sdk.core.SquarSession;
import com.jaldatec.game.sdk.core.data.SquarUserToken;
import com.jaldatec.game.sdk.core.service.OauthHttpRequest;
import com.jaldatec.game.sdk.core.service.http.exception.UnauthorizedSquarException;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A user call answered 401 refreshes the token once, keeps it in the session and retries. */
public class SquarGameHttpServiceTest extends GameTestCase {

	@Test
	public void anExpiredTokenIsRefreshedStoredAndTheCallRetried() throws Exception {
		String username = newUser("expired");
		SquarUserToken expired = logIn(username);
		// The token is expired on the server side, so the first profile call is answered 401.
		squar.expireAccessToken(username);
		int tokenCalls = squar.countRequests("/oauth/token");
		int profileCalls = squar.countRequests("/api/v2/profile");

		assertEquals(username, new SquarGameHttpService().getProfile(expired).getUsername());

		assertEquals(tokenCalls + 1, squar.countRequests("/oauth/token"));
		// Two profile calls, the rejected one and the retry, against a single token call for the
		// refresh.
		assertEquals(profileCalls + 2, squar.countRequests("/api/v2/profile"));
		SquarUserToken refreshed = SquarSession.getUserToken();
		assertNotEquals(expired.getAccessToken(), refreshed.getAccessToken());
		assertEquals(refreshed.getAccessToken(), RuntimeEnvironment.getApplication()
				.getSharedPreferences("squar_session", Context.MODE_PRIVATE).getString("access_token", null));
		assertEquals(username, new SquarGameHttpService().getProfile(refreshed).getUsername());
		// The refreshed token works directly, so the token count stays the same.
		assertEquals(tokenCalls + 1, squar.countRequests("/oauth/token"));
	}

	@Test
	public void aSecondRejectionOrAFailedRefreshIsThrown() throws Exception {
		String username = newUser("rejected");
		SquarUserToken token = logIn(username);
		squar.expireAccessToken(username);
		// The server rejects the refreshed token too: it expires again before the retry is sent.
		int[] profileRequests = { 0 };
		SquarGameHttpService service = new SquarGameHttpService(SquarSession.getDefaultServiceConfiguration(),
				(url, method) -> {
					if (url.toString().endsWith("/api/v2/profile") && ++profileRequests[0] == 2) {
						squar.expireAccessToken(username);
					}
					return new OauthHttpRequest(url, method);
				});
		int tokenCalls = squar.countRequests("/oauth/token");

		// The retry's 401 is thrown rather than refreshed again: two profile requests and only one
		// refresh.
		assertThrows(UnauthorizedSquarException.class, () -> service.getProfile(token));
		assertEquals(2, profileRequests[0]);
		assertEquals(tokenCalls + 1, squar.countRequests("/oauth/token"));

		SquarUserToken kept = SquarSession.getUserToken();
		// A token the server does not know fails its refresh too, and the session keeps the token
		// it had.
		SquarUserToken unknown = new SquarUserToken("unknown", "bearer", 7200, "unknown-refresh");
		assertThrows(UnauthorizedSquarException.class, () -> new SquarGameHttpService().getProfile(unknown));
		assertEquals(kept, SquarSession.getUserToken());
	}
}
