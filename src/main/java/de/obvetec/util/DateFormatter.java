package de.obvetec.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats dates with a new SimpleDateFormat per call.
 */
public class DateFormatter {

	/**
	 * In the default time zone.
	 */
	public static String format(String pattern, Date date) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * In GMT.
	 */
	public static String formatGMT(String pattern, Locale locale, Date date) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(date);
	}
}
