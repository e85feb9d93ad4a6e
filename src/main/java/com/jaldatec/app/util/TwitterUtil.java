/*
 * Holds one process-wide Twitter client for the OAuth sign-in flow. setTwitterFactory rebuilds the
 * factory and client from the consumer key and secret, adds an access token when one is known, and
 * drops any cached request token. getRequestToken then fetches one request token per client and
 * returns that same token until the next rebuild. The constructor already builds a client without
 * an access token, so getTwitter never returns null once getInstance has run.
 */
package com.jaldatec.app.util;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * One Twitter client for the app. The request token is kept, so the access token is asked for
 * against the same request token that the browser step used. twitter4j's own configuration
 * properties (twitter4j.restBaseURL and the like) can point it at another API host.
 */
public class TwitterUtil {

	public static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	public static final String TWITTER_CALLBACK_URL = "oauth://com.jaldatec.game.Twitter_oAuth";
	/**
	 * Name of the query parameter on the callback URL that carries the OAuth verifier.
	 */
	public static final String URL_PARAMETER_TWITTER_OAUTH_VERIFIER = "oauth_verifier";
	public static final String PREFERENCE_TWITTER_OAUTH_TOKEN = "TWITTER_OAUTH_TOKEN";
	public static final String PREFERENCE_TWITTER_OAUTH_TOKEN_SECRET = "TWITTER_OAUTH_TOKEN_SECRET";
	public static final String PREFERENCE_TWITTER_IS_LOGGED_IN = "TWITTER_IS_LOGGED_IN";

	/**
	 * Created lazily inside the class-locked getInstance, so concurrent first calls still share
	 * one object.
	 */
	private static TwitterUtil sInstance;

	private RequestToken requestToken;
	private TwitterFactory twitterFactory;
	private Twitter twitter;

	private TwitterUtil() {
		setTwitterFactory(null);
	}

	public static synchronized TwitterUtil getInstance() {
		if (sInstance == null) {
			sInstance = new TwitterUtil();
		}
		return sInstance;
	}

	public TwitterFactory getTwitterFactory() {
		return twitterFactory;
	}

	public Twitter getTwitter() {
		return twitter;
	}

	/**
	 * A new factory and client, signed in with the access token when one is given.
	 */
	public synchronized void setTwitterFactory(AccessToken accessToken) {
		ConfigurationBuilder builder = new ConfigurationBuilder()
				.setOAuthConsumerKey(TWITTER_CONSUMER_KEY)
				.setOAuthConsumerSecret(TWITTER_CONSUMER_SECRET);
		if (accessToken != null) {
			builder.setOAuthAccessToken(accessToken.getToken())
					.setOAuthAccessTokenSecret(accessToken.getTokenSecret());
		}
		twitterFactory = new TwitterFactory(builder.build());
		twitter = twitterFactory.getInstance();
		// A request token belongs to the client that asked for it; clearing it makes the next
		// getRequestToken ask the new client.
		requestToken = null;
	}

	public synchronized RequestToken getRequestToken() throws TwitterException {
		if (requestToken == null) {
			// Network call made with the callback URL; if it throws TwitterException the field
			// stays null, so the next call tries again.
			requestToken = twitter.getOAuthRequestToken(TWITTER_CALLBACK_URL);
		}
		return requestToken;
	}
}
