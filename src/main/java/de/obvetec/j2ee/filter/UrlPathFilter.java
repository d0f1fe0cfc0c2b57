/*
 * Servlet filter base that intercepts requests whose path ends with a configured suffix or, if
 * enabled, contains it. It extracts one parameter from the path or the query and hands it to the
 * subclass's handleFilterRequest, while all other requests pass down the chain. The same suffix is
 * used to build links back to the filter, either as "suffix?param" or as "suffix/param" when the
 * path form is preferred. init captures the context path and the contains-allowed flag, so it must
 * run before links are built without a request.
 */
package de.obvetec.j2ee.filter;

import de.obvetec.j2ee.RequestHelper;
import de.obvetec.util.ErrorLogger;
import de.obvetec.util.Strings;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class UrlPathFilter extends NamedHttpFilter {
	private static final ErrorLogger logger = ErrorLogger.getLogger(UrlPathFilter.class);

	/**
	 * Set in init and null when the reflective lookup fails, in which case
	 * buildFilterRequestPath(String, String) produces a relative path without a context.
	 */
	private String knownContextPath = null;
	private String urlSuffix;
	/**
	 * The suffix with a trailing '/', so "/artikel" becomes "/artikel/" and a contains match needs
	 * a following segment.
	 */
	private String urlPart;

	public static final String PARAM_PATH_CONTAINS_ALLOWED = "path-contains-allowed";
	private boolean pathContainsAllowed = false;
	private boolean pathContainsPreferred = false;
	private static Boolean seededContainsAllowed;

	protected UrlPathFilter(String defaultUrlSuffix) {
		urlSuffix = defaultUrlSuffix;
		urlPart = Strings.assureSuffix(urlSuffix, "/");
	}

	protected final void setPathContainsAllowed(boolean allowed) {
		// Turning allowance off also drops the preference, which keeps the rule that preferred
		// implies allowed.
		pathContainsAllowed = allowed;
		if (!allowed) {
			pathContainsPreferred = false;
		}
	}

	protected final void setPathContainsPreferred(boolean prefer) {
		// Preferring the path form switches allowance on, for the same rule.
		pathContainsPreferred = prefer;
		if (prefer) {
			pathContainsAllowed = true;
		}
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		super.init(filterConfig);

		knownContextPath = getContextPath(filterConfig.getServletContext());

		// A non-blank value is parsed with Boolean.valueOf, so only "true" in any letter case
		// enables matching; a blank or absent value leaves the allowed flag as it was.
		String paramContainsAllowed = filterConfig.getInitParameter(PARAM_PATH_CONTAINS_ALLOWED);
		Boolean containsAllowed = null;
		if (!Strings.isWhite(paramContainsAllowed)) {
			containsAllowed = Boolean.valueOf(paramContainsAllowed);
		}
		else if (seededContainsAllowed != null) {
			containsAllowed = pathContainsAllowed;
		}
		if (containsAllowed != null) {
			setPathContainsAllowed(containsAllowed);
		}
	}

	/**
	 * Versuche den aktuellen contextPath per Reflection zu bekommen.
	 */
	private static String getContextPath(ServletContext servletContext) {
		// Each of the three failures is logged and leads to null instead of an exception, so init
		// does not fail at this step.
		try {
			Method method = servletContext.getClass().getMethod("getContextPath");
			return (String) method.invoke(servletContext);
		}
		catch (NoSuchMethodException e) {
			logger.warn(e.getMessage());
		}
		catch (InvocationTargetException e) {
			logger.error(e.getMessage(), e);
		}
		catch (IllegalAccessException e) {
			logger.error(e.getMessage(), e);
		}

    return null;
	}

	/**
	 * Def. Hs ist null.
	 */
	protected String getParameterName() {
		// A subclass may name a query parameter to read first; with null, only the first valueless
		// parameter in the query counts.
		return null;
	}

	/**
	 * Exactly one branch runs: a matched request is handled by the subclass and never reaches the
	 * rest of the chain.
	 */
	@Override
	public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
					throws IOException, ServletException {
		String filterParamter = getParameterIfFilterRequest(request);
		if (filterParamter != null) {
			handleFilterRequest(filterParamter, request, response);
		}
		else {
			// diesen Request bekanntlich nicht behandeln
			filterChain.doFilter(request, response);
		}
	}

	/**
	 * The contains match is tried first and wins when it finds something. Otherwise a path that
	 * ends with the suffix takes its parameter from the query, and null means the request is not
	 * for this filter.
	 */
	protected String getParameterIfFilterRequest(HttpServletRequest request) {
		String servletPath = RequestHelper.getRequestPath(request);

		// Bsp.:
		// urlSuffix: "/artikel"
		// servletPath: "/artikel/38879"
		if (pathContainsAllowed) {
			String parameter = getParameterIfPathContainsFilterName(servletPath);
			if (parameter != null) {
				return parameter;
			}
		}

		// With the contains form off, "/artikel/38879" returns null here, because it does not end
		// with "/artikel".
		return getParameterIfPathEndsWithFilterName(servletPath, request);
	}

	protected final String getParameterIfPathEndsWithFilterName(String servletPath, HttpServletRequest request) {
		// For example, path "/shop/artikel" with query "AB13" yields "AB13"; without a query the
		// result is null and the request passes on.
		if (servletPath.endsWith(urlSuffix)) {
			return getParameterValueFromQuery(request);
		}
		else {
			return null;
		}
	}

	protected final String getParameterIfPathContainsFilterName(String servletPath) {
		// Bsp.:
		// urlPart: "/artikel"
		// servletPath: "/artikel/38879"
		// Der letzte Urlteil, damit es immer die richtige Parameter sind
		int lastIndex = servletPath.lastIndexOf(urlPart);

		// Everything after the last occurrence is used, so "/a/artikel/x/artikel/7" yields "7",
		// and "/artikel/" yields an empty but non-null parameter that still counts as a filter
		// request.
		if (lastIndex > -1) {
			// Bis zum Ende übernehmen
			return servletPath.substring(lastIndex + urlPart.length());
		}
		else {
			return null;
		}
	}

	protected abstract void handleFilterRequest(
			String filterParameter,
			HttpServletRequest request,
			HttpServletResponse response)
					throws IOException, ServletException;

	protected final String getParameterValueFromQuery(HttpServletRequest request) {
		String queryString = request.getQueryString();
		if (queryString == null) {
			return null; // Bsp. /http/index.jhtml
		}

		String parameterName = getParameterName(); // Wirklich sinnvoll???
		// When the named parameter is present, its value wins even if it is empty.
		if (parameterName != null) {
			String parameterValue = request.getParameter(parameterName);
			if (parameterValue != null) {
				return parameterValue;
			}
		}

		// Den Namen des ersten Parameters ohne Wert liefern
		for (Object paramObj : request.getParameterMap().entrySet()) {
			@SuppressWarnings("unchecked")
			Map.Entry<String, Object> paramEntry = (Map.Entry<String, Object>) paramObj;
			Object paramValue = paramEntry.getValue();

			// An entry counts as valueless when its value is null or the first array element is
			// empty; "?AB13108000" gives key "AB13108000" with [""]. The first such entry in the
			// map's iteration order is returned.
			if (paramValue == null || (paramValue.getClass().isArray() && Strings.isEmpty(((String[]) paramValue)[0]))) {
					return Strings.toString(paramEntry.getKey());
			}
		}

		return null;
	}

	protected String buildFilterRequestPath(String filterParameter, String queryString) {
		// Uses the context path captured in init, so it works without a request, for example from
		// buildPath(String, String).
		return buildFilterRequestPath(knownContextPath, filterParameter, queryString, pathContainsPreferred);
	}

	protected String buildFilterRequestPath(String filterParameter, HttpServletRequest request, String queryString) {
		return buildFilterRequestPath(request.getContextPath(), filterParameter, queryString, pathContainsPreferred);
	}

	protected String buildFilterRequestPath(String filterParameter, HttpServletRequest request, String queryString,
			boolean pathContainsPreferred) {
		return buildFilterRequestPath(request.getContextPath(), filterParameter, queryString, pathContainsPreferred);
	}

	private String buildFilterRequestPath(String contextPath, String filterParameter, String queryString,
			boolean pathContainsPreferred) {
		StringBuilder url = new StringBuilder();

		// Without a context, the first character of the suffix is dropped, giving a relative link
		// such as "artikel?AB1".
		if (contextPath == null) {
			url.append(urlSuffix.substring(1));
		}
		else {
			// E.g.: "/servlet-context" + "/artikel" + "?" + "AB13108000"
			url.append(contextPath).append(urlSuffix);
		}

		// The path form is skipped for a parameter starting with '/'. With context "/ctx", suffix
		// "/artikel", parameter "AB1" and query "xyz", the path form gives "/ctx/artikel/AB1?xyz"
		// and the other form gives "/ctx/artikel?AB1&xyz".
		boolean priv_pathContainsPreferred =
				pathContainsPreferred && (filterParameter.length() == 0 || filterParameter.charAt(0) != '/');
		url.append(priv_pathContainsPreferred ? '/' : '?').append(filterParameter);
		if (queryString != null) {
			// E.g.: "/servlet-context" + "/artikel" + "?" + "AB13108000" + "?" + "xyz"
			url.append(priv_pathContainsPreferred ? '?' : '&').append(queryString);
		}

		return url.toString();
	}

	public static String buildPath(String filterName, String resource) {
		// The filter registered under that name must be a UrlPathFilter, or the cast throws
		// ClassCastException; no query is added.
		UrlPathFilter filter = (UrlPathFilter) NamedHttpFilter.getFilterByName(filterName);
		return filter.buildFilterRequestPath(resource, null);
	}

	public static String buildPath(String filterName, String filterParameter, HttpServletRequest request) {
		UrlPathFilter filter = (UrlPathFilter) NamedHttpFilter.getFilterByName(filterName);
		return filter.buildFilterRequestPath(filterParameter, request, null);
	}

	/**
	 * Checked exception that pairs a message with an HTTP response code, which is read back
	 * through getResponseCode.
	 */
	protected static class SendErrorException extends Exception {
		private final int responseCode;

		public SendErrorException(int responseCode, String message) {
			super(message);
			this.responseCode = responseCode;
		}

		public int getResponseCode() {
			return responseCode;
		}
	}

}
