package de.obvetec.util;

import java.math.BigInteger;

/**
 * Number parsing with defaults.
 */
public class Numbers {

	/**
	 * The trimmed text as int; def for null, blank or not a number.
	 */
	public static int parseInt(String s, int def) {
		if (Strings.isWhite(s)) {
			return def;
		}
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * A whole number as Integer, as Long past int, as BigInteger past long; with a '.' or an
	 * exponent a Double. def when the text is not a number.
	 */
	public static Number parseSmallestNumber(String s, Number def) {
		if (Strings.isWhite(s)) {
			return def;
		}
		s = s.trim();
		try {
			if (s.indexOf('.') != -1 || s.indexOf('e') != -1 || s.indexOf('E') != -1) {
				return Double.valueOf(s);
			}
			BigInteger value = new BigInteger(s);
			if (value.bitLength() < 32) {
				return Integer.valueOf(value.intValue());
			}
			if (value.bitLength() < 64) {
				return Long.valueOf(value.longValue());
			}
			return value;
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
