/*
 * Static helpers that read values out of an HttpServletRequest: HTTP Basic credentials, the
 * referrer, the full URL with query, the request path, a cookie value, and prefetch and gzip
 * checks from headers. None of them keep state.
 */
package de.obvetec.j2ee;

import de.obvetec.util.Base64;
import de.obvetec.util.Strings;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class RequestHelper {
	private static final String HEADER_AUTHORIZATION = "authorization";

	private static final String AUTH_TYPE_BASIC = "basic";

	public static class BasicCredentials {
		private String user;

		private String password;
		
		BasicCredentials(String user, String password) {
			this.user = user;
			this.password = password;
		}
		
		public String getUser() {
			return user;
		}
		
		public String getPassword() {
			return password;
		}
	}
	
	
	public static BasicCredentials getBasicAuthenticationData(HttpServletRequest request) {
		String auth = request.getHeader(HEADER_AUTHORIZATION);
		// Proceeds only when the header is longer than "basic" and either the container reports
		// BASIC auth or the header itself starts with "basic" in any case.
		if(auth!=null && auth.length() > AUTH_TYPE_BASIC.length() && (AUTH_TYPE_BASIC.equalsIgnoreCase(request.getAuthType()) || auth.toLowerCase().startsWith(AUTH_TYPE_BASIC))) {
			//Basic <base64 of user:password>
			auth = auth.substring(AUTH_TYPE_BASIC.length()+1);
			// The decoded bytes become text in the platform default charset.
			auth = new String(Base64.decode(auth));
			// Splits at the first colon, so "user:pa:ss" gives user "user" and password "pa:ss";
			// with no colon the password is null.
			int index = auth.indexOf(':');
			if(index>-1) {
				return new BasicCredentials(auth.substring(0, index), auth.substring(index+1));
			} else {
				return new BasicCredentials(auth, null);
			}
		}
		return null;
	}

	public static String getReferer(HttpServletRequest request) {
		return request.getHeader("Referer");
	}
	

	public static String getRequestURL(HttpServletRequest request) {
		// getRequestURL leaves out the query string, so it is appended after '?' unless
		// Strings.isWhite rejects it.
		StringBuffer urlBuffer = request.getRequestURL();
		String queryString = request.getQueryString();
		if(!Strings.isWhite(queryString)) {
			urlBuffer.append('?').append(queryString);
		}
		return urlBuffer.toString();
	}
	
	public static boolean isPrefetchRequest(HttpServletRequest request) {
		// True only when the X-moz header equals "prefetch" exactly.
		return "prefetch".equals(request.getHeader("X-moz"));
	}
	
	public static String getRequestPath(HttpServletRequest request) {
		return Strings.concat(new String[]{request.getServletPath(), request.getPathInfo()});
	}
	
	public static String getCookie(HttpServletRequest request, String cookieName) {
		Cookie[] cookies = request.getCookies();
		// Returns the first cookie with the given name; gives null when there are no cookies, when
		// Strings.isEmpty rejects the name, or when nothing matches.
		if(cookies!=null && !Strings.isEmpty(cookieName)) for(Cookie cookie : cookies) {
			if(cookieName.equals(cookie.getName())) return cookie.getValue();
		}
		return null;
	}
	
	public static boolean acceptsGZipEncoding(HttpServletRequest request) {
		return Strings.splitContains(request.getHeader("Accept-Encoding"), ',', "gzip");
	}
}
