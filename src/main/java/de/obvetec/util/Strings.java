package de.obvetec.util;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Null-safe string helpers.
 */
public class Strings {

	/**
	 * Name of the platform's default charset.
	 */
	public static final String ENCODING_SYSTEM_DEFAULT = Charset.defaultCharset().name();

	/**
	 * Turns each part of a split into the value that is kept.
	 */
	public interface Parser {
		String parse(String part);
	}

	/**
	 * Trims each part.
	 */
	public static final Parser TRIM_PARSER = new Parser() {
		public String parse(String part) {
			return part.trim();
		}
	};

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * True for null or a string of white space only.
	 */
	public static boolean isWhite(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * Null stays null.
	 */
	public static String toString(Object o) {
		return o == null ? null : o.toString();
	}

	public static String toString(Object o, String def) {
		return o == null ? def : o.toString();
	}

	/**
	 * Joins the parts with the separator, e.g. (',', "a", "b") gives "a,b".
	 */
	public static String toString(char separator, String... parts) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	/**
	 * Replaces every occurrence. A null text stays null.
	 */
	public static String replace(String text, String search, String replacement) {
		return text == null ? null : text.replace(search, replacement);
	}

	/**
	 * All parts, empty ones kept: "a  b" split at ' ' gives a, "", b.
	 */
	public static List<String> split(String s, char separator) {
		List<String> parts = new ArrayList<String>();
		int start = 0;
		int index;
		while ((index = s.indexOf(separator, start)) != -1) {
			parts.add(s.substring(start, index));
			start = index + 1;
		}
		parts.add(s.substring(start));
		return parts;
	}

	/**
	 * Each part passed through the parser.
	 */
	public static List<String> split(String s, char separator, Parser parser) {
		List<String> parts = split(s, separator);
		for (int i = 0; i < parts.size(); i++) {
			parts.set(i, parser.parse(parts.get(i)));
		}
		return parts;
	}

	public static String[] splitToArray(String s, char separator) {
		List<String> parts = split(s, separator);
		return parts.toArray(new String[parts.size()]);
	}

	/**
	 * {before, after} the first separator; {null, s} without one.
	 */
	public static String[] splitAtFirst(String s, char separator) {
		return splitAt(s, s.indexOf(separator));
	}

	/**
	 * {before, after} the last separator; {null, s} without one.
	 */
	public static String[] splitAtLast(String s, char separator) {
		return splitAt(s, s.lastIndexOf(separator));
	}

	private static String[] splitAt(String s, int index) {
		if (index == -1) {
			return new String[] { null, s };
		}
		return new String[] { s.substring(0, index), s.substring(index + 1) };
	}

	/**
	 * A negative index counts from the end, -1 is the last part.
	 */
	public static String splitAndGetPart(String s, char separator, int index) {
		List<String> parts = split(s, separator);
		return parts.get(index < 0 ? parts.size() + index : index);
	}

	/**
	 * True when a trimmed part equals value; false for null s.
	 */
	public static boolean splitContains(String s, char separator, String value) {
		return s != null && split(s, separator, TRIM_PARSER).contains(value);
	}

	/**
	 * The non-null entries joined.
	 */
	public static String concat(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (part != null) {
				sb.append(part);
			}
		}
		return sb.toString();
	}

	public static String assurePrefix(String prefix, String s) {
		return s.startsWith(prefix) ? s : prefix + s;
	}

	public static String assureSuffix(String s, String suffix) {
		return s.endsWith(suffix) ? s : s + suffix;
	}

	public static String assurePrefixAndSuffix(String prefix, String s, String suffix) {
		return assureSuffix(assurePrefix(prefix, s), suffix);
	}

	public static String removePrefix(String prefix, String s) {
		return s.startsWith(prefix) ? s.substring(prefix.length()) : s;
	}

	public static String removeSuffix(String s, String suffix) {
		return s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
	}

	/**
	 * Both null is equal.
	 */
	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * False for a null s.
	 */
	public static boolean startsWith(String s, String prefix) {
		return s != null && s.startsWith(prefix);
	}

	public static String newString(char c, int count) {
		char[] chars = new char[Math.max(count, 0)];
		Arrays.fill(chars, c);
		return new String(chars);
	}
}
