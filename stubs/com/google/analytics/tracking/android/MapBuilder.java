package com.google.analytics.tracking.android;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for Google Analytics v3 MapBuilder: builds the parameter map of a hit. Null values are left out. */
public class MapBuilder {

	private final Map<String, String> map = new HashMap<String, String>();

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		MapBuilder builder = new MapBuilder();
		builder.set(Fields.HIT_TYPE, "event");
		builder.set(Fields.EVENT_CATEGORY, category);
		builder.set(Fields.EVENT_ACTION, action);
		builder.set(Fields.EVENT_LABEL, label);
		builder.set(Fields.EVENT_VALUE, value == null ? null : Long.toString(value));
		return builder;
	}

	public static MapBuilder createAppView() {
		return new MapBuilder().set(Fields.HIT_TYPE, "appview");
	}

	public MapBuilder set(String name, String value) {
		if (name != null && value != null)
			map.put(name, value);
		return this;
	}

	public MapBuilder setAll(Map<String, String> params) {
		if (params != null)
			for (Map.Entry<String, String> e : params.entrySet())
				set(e.getKey(), e.getValue());
		return this;
	}

	/** Reads the utm_source, utm_medium, utm_campaign, utm_term and utm_content parameters of url. */
	public MapBuilder setCampaignParamsFromUrl(String url) {
		if (url == null)
			return this;
		int q = url.indexOf('?');
		String query = q >= 0 ? url.substring(q + 1) : url;
		int hash = query.indexOf('#');
		if (hash >= 0)
			query = query.substring(0, hash);
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0)
				continue;
			String key = pair.substring(0, eq);
			String value = decode(pair.substring(eq + 1));
			// Other keys, such as gclid, are skipped here, while the Analytics library also reads
			// them.
			if ("utm_source".equals(key))
				set(Fields.CAMPAIGN_SOURCE, value);
			else if ("utm_medium".equals(key))
				set(Fields.CAMPAIGN_MEDIUM, value);
			else if ("utm_campaign".equals(key))
				set(Fields.CAMPAIGN_NAME, value);
			else if ("utm_term".equals(key))
				set(Fields.CAMPAIGN_KEYWORD, value);
			else if ("utm_content".equals(key))
				set(Fields.CAMPAIGN_CONTENT, value);
		}
		return this;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(map);
	}
}
