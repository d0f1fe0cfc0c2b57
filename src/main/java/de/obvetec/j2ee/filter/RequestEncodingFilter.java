/*
 * Sets the request character encoding before the rest of the filter chain runs, so later parameter
 * reads decode with it. init fixes the encoding and the overwrite flag once, and doFilter applies
 * them to each request.
 */
package de.obvetec.j2ee.filter;

import de.obvetec.util.Strings;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RequestEncodingFilter extends HttpFilter {

	private String encoding;
	private boolean overwrite;
	
	public static final String PARAM_ENCONDING = "encoding";
	private static final String PARAM_OVERWRITE = "overwrite";

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		super.init(filterConfig);

		// The file.encoding system property is the alternative value here. If the result is still
		// empty, UTF-8 is used, so the field is never empty after init.
		String encoding = Strings.toString(filterConfig.getInitParameter(PARAM_ENCONDING), System.getProperty("file.encoding"));
		if (Strings.isEmpty(encoding)) {
			encoding = "UTF-8";
		}
		this.encoding = encoding;
		// Only the exact string "true" enables overwrite. Otherwise an encoding the client already
		// declared is kept.
		this.overwrite = "true".equals(filterConfig.getInitParameter(PARAM_OVERWRITE));
	}
	
	@Override
	public void doFilter(HttpServletRequest servletRequest,
			HttpServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {
		
		if (overwrite || servletRequest.getCharacterEncoding() == null) {
			servletRequest.setCharacterEncoding(encoding);
		}
		
		filterChain.doFilter(servletRequest, servletResponse);
	}

}
