/*
 * Translates a scope name attribute into a PageContext scope constant.
 */
package de.obvetec.j2ee.taglib;

import javax.servlet.jsp.PageContext;

public class Util {
	private static final String SCOPE_REQUEST = "request";
	private static final String SCOPE_SESSION = "session";
	private static final String SCOPE_APPLICATION = "application";

	/**
	 * Matching ignores case, so "Session" gives SESSION_SCOPE; null, "page" and unknown names all
	 * give PAGE_SCOPE.
	 */
	public static int getScope(String scope) {
		int scopeValue = PageContext.PAGE_SCOPE;
		if (SCOPE_REQUEST.equalsIgnoreCase(scope)) {
			scopeValue = PageContext.REQUEST_SCOPE;
		} else if (SCOPE_SESSION.equalsIgnoreCase(scope)) {
			scopeValue = PageContext.SESSION_SCOPE;
		} else if (SCOPE_APPLICATION.equalsIgnoreCase(scope)) {
			scopeValue = PageContext.APPLICATION_SCOPE;
		}
		return scopeValue;
	}
}
