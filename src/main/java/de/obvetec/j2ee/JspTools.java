package de.obvetec.j2ee;

import de.obvetec.util.Strings;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JspTools {

	/**
	 * Setzt alle relevanten Header um das Caching des Browsers abzuschalten.
	 * 
	 * @param response 
	 */
	public static void disableCaching(HttpServletResponse response){
		disableCaching(response, false, false);
	}
	
	/**
	 * Setzt alle relevanten Header um das Caching des Browsers abzuschalten.
	 * 
	 * @param response 
	 * @param noStore Sorgt dafür, dass kein lokaler Cache angelegt wird
	 * @param mustRevalidate Sagt aus, dass die seite bei jedem Aufruf neu geladen werden muss
	 */
	public static void disableCaching(HttpServletResponse response, boolean noStore, boolean mustRevalidate){
		response.setHeader("expires", "-1441");
		response.setHeader("pragma", "no-cache");
		if(noStore){
			if(mustRevalidate){
				response.setHeader("cache-control", "no-cache, no-store, must-revalidate");
			}
			else{
				response.setHeader("cache-control", "no-cache, no-store");
			}
		}
		else {
			if(mustRevalidate){
				response.setHeader("cache-control", "no-cache, must-revalidate");
			}
			else{
				response.setHeader("cache-control", "no-cache");
			}
		}
	}	

	/**
	 * Responses that are not HTTP responses are left unchanged.
	 */
	public static void disableCaching(ServletResponse response){
		if(response instanceof HttpServletResponse){
			disableCaching((HttpServletResponse)response);
		}
	}
		
	/**
	 * Only umlauts, ß, "<" and ">" are replaced. "&" and quotes pass through, so the entities
	 * produced here are not escaped again.
	 */
	public static String htmlEncode(String text) {
		text = Strings.replace(text, "\u00e4", "&auml;");
		text = Strings.replace(text, "\u00f6", "&ouml;");
		text = Strings.replace(text, "\u00fc", "&uuml;");
		
		text = Strings.replace(text, "\u00c4", "&Auml;");
		text = Strings.replace(text, "\u00d6", "&Ouml;");
		text = Strings.replace(text, "\u00dc", "&Uuml;");
		
		text = Strings.replace(text, "<", "&lt;");
		text = Strings.replace(text, ">", "&gt;");
		
		text = Strings.replace(text, "\u00df", "&szlig;");
		
		return text;
	}
	
	/**
	 * ersetzt & durch &amp;
	 * 
	 * @param url
	 * @return
	 */
	public static String escapeAmp(String url){
		return Strings.replace(url, "&", "&amp;");
	}
	
	public static String getHostRelativeUrl(String relativeUrl, HttpServletRequest request) throws MalformedURLException {

		if(relativeUrl.startsWith("/")){
			return JspTools.addContextPath(relativeUrl, request);
		}
		
		String host = JspTools.getHost(request);
		URL currentURL = new URL(request.getRequestURL().toString());
		URL url = new URL(currentURL, relativeUrl);
		// This cuts off the host prefix, so it relies on the resolved URL starting with the same
		// scheme, host and port as getHost.
		relativeUrl = url.toString().substring(host.length()); 		

		return relativeUrl;
	}
	
	/**
	 * Baut aus einer "host-relative" URL zu einer absoluten URL
	 * "Host-relativ" bezieht sich dabei auf den "physischen" Server-Host, 
	 * also die erste Ebene eine URL ohne ContextPath.
	 * 
	 * @param relativeUrl
	 * @param request
	 * @return
	 * @throws MalformedURLException
	 */
	public static String addHostAndContext(String relativeUrl, HttpServletRequest request) throws MalformedURLException {

		if(relativeUrl.startsWith("/")){
			return JspTools.getHost(request) + JspTools.addContextPath(relativeUrl, request);
		}
		URL currentURL = new URL(request.getRequestURL().toString());
		URL url = new URL(currentURL, relativeUrl);
		return url.toString();
	}
	
	/**
	 * Funktion hängt an den String der übergenen wurde, den ConextPath an, 
	 * falls dieser nicht leer ist. 
	 * 
	 * @param relativeUrl
	 * @return
	 */
	public static String addContextPath(String relativeUrl, HttpServletRequest request) {
		String contextPath = request.getContextPath();
		// An empty context path, or a URL whose first segment is already it, leaves the URL
		// unchanged. With "/app", "/app/x" stays "/app/x", while "/apple.jsp" becomes "/app/apple.jsp".
		if(contextPath.length() > 0 && !(relativeUrl + "/").startsWith(contextPath + "/")){
			relativeUrl = contextPath + relativeUrl;
		}
		return relativeUrl;
	}
	
	/**
	 * Prefixes the context path even if the URL already starts with it.
	 */
	public static String addContextPathForced(String relativeUrl, HttpServletRequest request){
		String contextPath = request.getContextPath();
		if(contextPath.length() > 0){
			relativeUrl = contextPath + relativeUrl;
		}
		return relativeUrl;
	}

	public static String getHost(HttpServletRequest request){
		String requestURI = request.getRequestURI();
		StringBuffer requestUrl = request.getRequestURL();
		return requestUrl.substring(0, requestUrl.length() - requestURI.length());
	}
	
	public static String getHostWithContext(HttpServletRequest request){
		return getHost(request) + request.getContextPath();
	}
}
