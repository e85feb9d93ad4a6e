package com.jaldatec.game.sdk.utils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Util to work with ISO 8601 DateTime strings.
 */
public final class IsoDate implements Cloneable, Serializable {

	public static final transient String TO_TIME_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	/**
	 * Accepts 'T' or a space between date and time, an optional fraction of any length, and an
	 * optional zone ("Z", or an offset of "hh", "hhmm" or "hh:mm"). Group 8 is the fraction digits
	 * and group 9 the offset with its sign.
	 */
	private static final transient String FROM_TIME_FORMAT_PATTERN = "^(\\d{4})-(\\d{1,2})-(\\d{1,2})[T ](\\d{1,2}):(\\d{1,2}):(\\d{1,2})(|[.](\\d+))(|[Z]|([-+](?:\\d{1,2}|\\d{4}|\\d{2}:\\d{2})))$";
	private static final long serialVersionUID = 2189643327499745636L;
	static final transient SimpleDateFormat FORMATTER = new SimpleDateFormat(
			TO_TIME_FORMAT_PATTERN, Locale.US);
	static final transient SimpleDateFormat TIMEZONE_FORMATTER = new SimpleDateFormat(
			"Z", Locale.US);
	static final transient Calendar CALENDAR = Calendar.getInstance(TimeZone
			.getTimeZone("GMT+00"));

	private IsoDate() {
	}

	/**
	 * Format a date into a ISO 8601 DateTime format String
	 * 
	 * @param date
	 *            the Date to format
	 * @param tz
	 *            the TimeZone to use
	 * @return the ISO 8601 DateTime format String
	 */
	public static String format(Date date, TimeZone tz) {
		String result = null;
		if (date == null) {
			result = null;
		} else {
			String tzString;
			if (tz != null) {
				// The shared formatters are cloned, here and below, so that neither the zone nor
				// a format in progress is shared with other callers.
				SimpleDateFormat tzFormatter = (SimpleDateFormat) TIMEZONE_FORMATTER
						.clone();
				tzFormatter.setTimeZone(tz);
				SimpleDateFormat dateTimeFormatter = (SimpleDateFormat) FORMATTER
						.clone();
				dateTimeFormatter.setTimeZone(tz);
				tzString = tzFormatter.format(date);
				result = dateTimeFormatter.format(date);
			} else {
				tzString = ((SimpleDateFormat) TIMEZONE_FORMATTER.clone()).format(date);
				result = ((SimpleDateFormat) FORMATTER.clone()).format(date);
			}
			// Pattern "Z" yields five characters such as "+0530", which is rewritten as "+05:30".
			if (tzString.length() == 5) {
				String replaceTimeZone = tzString.substring(0, 3) + ":"
						+ tzString.substring(3, 5);
				result = result.replace(tzString, replaceTimeZone);
			}
		}
		return result;
	}

	/**
	 * Get TimeZone from a String
	 * 
	 * @param tz
	 *            the timezone return by TimeZone.getDefault().getID()
	 * @return the timezone
	 */
	public static TimeZone parseTimeZone(String tz) {
		// A null ID gives the device default zone. A bare trailing offset such as "+0200" becomes
		// "GMT+0200". Other IDs, such as "Europe/Paris", have no such suffix and are passed
		// through unchanged.
		return tz == null ? TimeZone.getDefault() : TimeZone
				.getTimeZone(tz.startsWith("GMT") ? tz : tz.replaceAll(
						"([+-]\\d{4})$", "GMT" + tz));
	}

	/**
	 * Convert an ISO 8601 DateTime format String to a java Date
	 * 
	 * @param date
	 *            the ISO 8601 DateTime format String
	 * @return the Date. Null if date doesn't match FROM_TIME_FORMAT_PATTERN
	 */
	public static Date parse(String date) {
		Date d = null;
		if (date == null) {
			d = null;
		} else {
			Pattern regex = Pattern.compile(FROM_TIME_FORMAT_PATTERN);
			Matcher regexMatcher = regex.matcher(date);
			// Because the pattern is anchored with ^ and $, the whole string must match. Otherwise
			// null is returned.
			if (regexMatcher.find()) {
				try {
					// Parse the date
					// yyyy-MM-dd'T'HH:mm:ss.SSSZ
					// Each call works on its own copy of the GMT calendar, so the zone of one call
					// never reaches another.
					Calendar calendar = (Calendar) CALENDAR.clone();

					int year = Integer.parseInt(regexMatcher.group(1));
					int month = Integer.parseInt(regexMatcher.group(2));
					int day = Integer.parseInt(regexMatcher.group(3));

					int hour = Integer.parseInt(regexMatcher.group(4));
					int minute = Integer.parseInt(regexMatcher.group(5));
					int second = Integer.parseInt(regexMatcher.group(6));

					// The fraction is read as three digits: "5" gives 500 ms, "05" 50 ms, and digits
					// past the third are dropped, so "123456" gives 123 ms.
					String s = regexMatcher.group(8);
					int millisecond = s == null ? 0 : Integer.parseInt((s + "00").substring(0, 3));

					String sTimeOffset = regexMatcher.group(9);

					// TimeZone offset
					if (sTimeOffset != null) {
						if (sTimeOffset.length() == 3) {
							sTimeOffset += ":00";
						}
						TimeZone tz = TimeZone.getTimeZone("GMT" + sTimeOffset);
						calendar.setTimeZone(tz);
					}

					// Calendar months are zero-based, so "01" in the string becomes 0 (January).
					calendar.set(year, month - 1, day, hour, minute, second);
					calendar.set(Calendar.MILLISECOND, millisecond);
					d = calendar.getTime();

				} catch (Exception ex) {
					// Any failure is logged and null is returned.
					Ln.w(ex);
				}
			}
		}
		return d;
	}
}
