/*
 * Static app settings: a fixed app id, two mutable strings for the user agent and build name that
 * are not set here, and keys for push messaging and monitoring services.
 */
package com.jaldatec.game.truefalse;

public class AppConfig {
	public static final String APP_ID = "squar-android";
	
	public static String mUserAgent;
	public static String mBuildName;

	/**
	 * Parse configurations
	 */
	public static final String PARSE_APP_ID = "YOUR_PARSE_APP_ID";
	public static final String PARSE_CLIENT_KEY = "YOUR_PARSE_CLIENT_KEY";
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	/**
	 * NewRelic configuration
	 */
	public static final String NEW_RELIC_TOKEN = "YOUR_NEW_RELIC_TOKEN";

}
