package de.obvetec.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * Locale helper
 * 
 * 
 */
public class LocaleHelper {

	/**
	 * getAcceptedBrowserLocales
	 * 
	 * @param request
	 * @return Locale[]
	 */
	public static Locale[] getAcceptedBrowserLocales(HttpServletRequest request) {

		String acceptLanguages = request.getHeader("accept-language");

		List<Locale> locales = new ArrayList<Locale>();

		if (acceptLanguages != null) {
			// Each comma-separated entry becomes one locale, in header order. Quality weights are
			// dropped, not used for sorting. For example, "de-DE;q=0.8, en" gives [de_DE, en].
			StringTokenizer st = new StringTokenizer(acceptLanguages, ",");
			for (;st.hasMoreTokens();) {
				String language = st.nextToken();
				Locale locale = getLocaleForLanguage(language);
				locales.add(locale);
			}
		}

		return locales.toArray(new Locale[locales.size()]);
	}


	/**
	 *
	 * Returns the first accepted browser locale for the request, taking a fallback locale into account
	 *
	 * @param request metadata for an incoming request
	 * @return Locale accepted by the browser
	 */
	public static Locale getFirstAcceptedBrowserLocale(HttpServletRequest request) {
		return getFirstAcceptedBrowserLocale(request, Locale.ENGLISH);
	}


	/**
	 *
	 * Returns the first accepted browser locale for the request, taking a fallback locale into account
	 *
	 * @param request incoming HTTP request
	 * @param defaultLocale default locale
	 * @return acceptable locale for the client accessing
	 */
	public static Locale getFirstAcceptedBrowserLocale(HttpServletRequest request, final Locale defaultLocale) {

		Locale[] allLocales = getAcceptedBrowserLocales(request);

		if (allLocales.length == 0) {
			return defaultLocale;
		}
		else {
			// This is the first entry in header order, not the one with the highest weight.
			return allLocales[0];
		}
	}


	/**
	 * getLocaleForLanguage
	 * 
	 * @param lang
	 * @return Locale
	 */
	private static Locale getLocaleForLanguage(String lang) {
		int semi;
		// Cuts off parameters such as ";q=0.5" before parsing.
		if ((semi = lang.indexOf(';')) != -1) {
			lang = lang.substring(0, semi);
		}

		lang = lang.trim();

		int dash;
		Locale locale;

		if ((dash = lang.indexOf('-')) == -1) {
			locale = new Locale(lang);
		}
		else {
			// Everything after the first dash becomes the country. For example, "en-US" gives
			// en_US and "zh-Hant-TW" gives country "Hant-TW".
			locale = new Locale(lang.substring(0, dash), lang.substring(dash + 1));
		}

		return locale;
	}


	/**
	 * Parses a locale
	 *
	 * @param language String representation of locale
	 * @return Locale representation
	 */
	public static Locale parseLocale(String language) {
		// Blank input gives null rather than a default locale.
		if (Strings.isWhite(language)) {
			return null;
		}
		// Dashes and underscores split alike, so "de-DE" and "de_DE" give the same locale. Parts
		// beyond the third are ignored.
		List<String> splitted = Strings.split(language.replace('-', '_'), '_');
		switch (splitted.size()) {
			case 1:
				return new Locale(splitted.get(0));
			case 2:
				return new Locale(splitted.get(0), splitted.get(1));
			default:
				return new Locale(splitted.get(0), splitted.get(1), splitted.get(2));
		}
	}

}
