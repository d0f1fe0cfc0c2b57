/*
 * Registers a script or resource include on the current request through ResourceFilter when the
 * tag ends. The type attribute decides whether url is treated as a resource path or as a plain
 * URL. The setters store the attributes and doEndTag reads them once. The closing release() call
 * then clears them, so a reused instance starts empty.
 */
package de.obvetec.j2ee.taglib;

import de.obvetec.j2ee.filter.ResourceFilter;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class AddRequestIncludeTag extends TagSupport {

	private String url;
	private String type;
	private String browser;
	private boolean resourceAsPath;
	private boolean encode;

	/* (non-Javadoc)
	 * @see javax.servlet.jsp.tagext.TagSupport#doEndTag()
	 */
	@Override
	public int doEndTag() throws JspException {
		// url must be set, since equals is called on it; the shorthand "prototype" becomes
		// util/prototype.js.
		if (url.equals("prototype")) {
			url = "util/prototype.js";
		}
		ResourceFilter.BrowserIncludes browserSelection = null;
		if (browser != null) {
			// Enum.valueOf throws IllegalArgumentException for any name that is not a
			// BrowserIncludes constant.
			browserSelection = ResourceFilter.BrowserIncludes.valueOf(browser);
		}
		// Only the exact type "resource" takes this branch; null or any other type is treated as a
		// URL, and only that branch honours encode.
		if ("resource".equals(type)) {
			ResourceFilter.addResourceToRequestIncludes(url, (HttpServletRequest) pageContext.getRequest(), resourceAsPath, browserSelection);
		} else {
			ServletResponse response = pageContext.getResponse();
			if (encode) {
				url = ((HttpServletResponse) response).encodeURL(url);
			}
			ResourceFilter.addUrlToRequestIncludes(url, (HttpServletRequest) pageContext.getRequest(), browserSelection);
		}
		release();
		return EVAL_PAGE;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setBrowser(String browser) {
		this.browser = browser;
	}

	public void setResourceAsPath(boolean asPath) {
		this.resourceAsPath = asPath;
	}

	/**
	 * If set to true, this allows the web app to properly generate links that are cookie-less or URL rewrite-less.  Default is false.
	 *
	 * @param encode The encode to set.
	 */
	public void setEncode(boolean encode) {
		this.encode = encode;
	}

	/* (non-Javadoc)
	 * @see javax.servlet.jsp.tagext.TagSupport#release()
	 */
	@Override
	public void release() {
		super.release();
		url = null;
		type = null;
		browser = null;
		resourceAsPath = false;
		encode = false;
	}

}
