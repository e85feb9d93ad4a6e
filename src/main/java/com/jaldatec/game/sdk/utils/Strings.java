/*
 * Small string helpers used across the SDK.
 */
package com.jaldatec.game.sdk.utils;

import java.util.Collection;

/**
 * String Utility
 */
public final class Strings {

	private Strings() {
	}

	/**
	 * Upper-cases the first character; null and empty text come back as they are.
	 */
	public static String capitalize(String text) {
		if (text == null || text.length() == 0) {
			return text;
		}
		// Only the first char changes, so "abc" gives "Abc" and "aBC" gives "ABC".
		return Character.toUpperCase(text.charAt(0)) + text.substring(1);
	}

	/**
	 * Joins each element's toString() with the delimiter, e.g. 1, 2, 3 with "," gives "1,2,3".
	 */
	public static String join(String delimiter, Collection<?> items) {
		StringBuilder builder = new StringBuilder();
		// The delimiter goes before each item once the builder holds text; an empty collection
		// gives "".
		for (Object item : items) {
			if (builder.length() > 0) {
				builder.append(delimiter);
			}
			builder.append(item);
		}
		return builder.toString();
	}
}
