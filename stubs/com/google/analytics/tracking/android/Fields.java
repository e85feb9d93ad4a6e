/*
 * Only some Fields names; the real library defines many more.
 */
package com.google.analytics.tracking.android;

/** Stand-in for Google Analytics v3 Fields: the parameter names of a hit. */
public class Fields {
	public static final String HIT_TYPE = "&t";
	public static final String SCREEN_NAME = "&cd";
	public static final String EVENT_CATEGORY = "&ec";
	public static final String EVENT_ACTION = "&ea";
	public static final String EVENT_LABEL = "&el";
	public static final String EVENT_VALUE = "&ev";
	public static final String CAMPAIGN_NAME = "&cn";
	public static final String CAMPAIGN_SOURCE = "&cs";
	public static final String CAMPAIGN_MEDIUM = "&cm";
	public static final String CAMPAIGN_KEYWORD = "&ck";
	public static final String CAMPAIGN_CONTENT = "&cc";
}
