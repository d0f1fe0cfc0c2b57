/*
 * Base class for servlet filters that handle only HTTP requests. The final doFilter passes
 * non-HTTP traffic, and any request whose path begins with an "exclude" prefix, straight down the
 * chain, and hands the rest to the abstract HTTP doFilter. The prefixes are read in init, so a
 * subclass overriding init must call super.init or no path is ever excluded.
 */
package de.obvetec.j2ee.filter;

import de.obvetec.j2ee.RequestHelper;
import de.obvetec.util.ErrorLogger;
import de.obvetec.util.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class HttpFilter implements Filter
{
	private static final ErrorLogger			logger		= ErrorLogger.getLogger(HttpFilter.class);

	/**
	 * Null rather than empty when nothing is configured, so doFilter skips computing the path.
	 */
	private List<String>						excludeParams;

	public static final String					PARAM_EXCLUDE	= "exclude";

	public HttpFilter()
	{
		// nothing to do
	}

	public abstract void doFilter(HttpServletRequest servletRequest, HttpServletResponse servletResponse, FilterChain filterChain)
					throws IOException, ServletException;
	
	
	/**
	 * Logs the protocol and lets the request through unfiltered; subclasses may override it.
	 */
	protected void doNoneHttpFilter(ServletRequest servletRequest, ServletResponse servletResponse,
			FilterChain filterChain)
	throws IOException, ServletException
	{
		logger.warn("no HttpServletRequest: " + servletRequest.getProtocol());
		filterChain.doFilter(servletRequest, servletResponse);
	}
	

	/**
	 * must not be overridden
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	public final void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
					FilterChain filterChain) throws IOException, ServletException
	{
		if ((servletRequest instanceof HttpServletRequest) && (servletResponse instanceof HttpServletResponse))
		{
			if (excludeParams != null)
			{
				String servletPath = RequestHelper.getRequestPath((HttpServletRequest)servletRequest);
				for (String exclude: excludeParams)
				{
					// A plain prefix match: "/img" also excludes "/images/a.png".
					if (servletPath.startsWith(exclude))
					{
						filterChain.doFilter(servletRequest, servletResponse);
						return;
					}
				}
			}
			doFilter((HttpServletRequest)servletRequest, (HttpServletResponse)servletResponse, filterChain);
		}
		else
		{
			doNoneHttpFilter(servletRequest, servletResponse, filterChain);
		}
	}

	public void init(FilterConfig filterConfig) throws ServletException
	{
		excludeParams = getInitParameterAsList(filterConfig, PARAM_EXCLUDE);
		if (excludeParams.isEmpty())
		{
			excludeParams = null;
		}
	}

	/**
	 * @see javax.servlet.Filter#destroy()
	 */
	public void destroy()
	{
		// nothing to do
	}
	protected static List<String> getInitParameterAsList(FilterConfig filterConfig, String paramName)
	{
        String paramValue = filterConfig.getInitParameter(paramName);
        return getInitParameterAsList(paramValue);
	}
	protected static List<String> getInitParameterAsList(String paramValueString)
	{
		List<String> result = new ArrayList<String>(4);
		if (! Strings.isWhite(paramValueString))
		{
			// Newlines act as separators too, so "/a\n/b,/c" gives the same list as "/a,/b,/c".
			// Empty entries such as those from ",," are dropped.
			paramValueString = Strings.replace(paramValueString, "\n", ",");
			List<String> pathList = Strings.split(paramValueString, ',', Strings.TRIM_PARSER);
			for (String path: pathList)
			{
				if (!Strings.isEmpty(path))
				{
					result.add(path);
				}
			}
		}
	    return result;
	}

	
}
