package de.obvetec.j2ee.taglib;

import de.obvetec.j2ee.JspTools;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Class:       DisableCachingTag<br>
 * Description: Tag to disable caching for the generated page.
 */
public class DisableCachingTag extends TagSupport {

	private boolean noStore = false;
	private boolean mustRevalidate = false;

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.servlet.jsp.tagext.TagSupport#doEndTag()
	 */
	@Override
	public int doEndTag() throws JspException {
		ServletResponse response = pageContext.getResponse();
		// Non-HTTP responses have no cache headers, so the tag does nothing for them.
		if (response instanceof HttpServletResponse) {
			// Which headers get written for noStore and mustRevalidate is decided by
			// JspTools.disableCaching.
			JspTools.disableCaching((HttpServletResponse) response, noStore, mustRevalidate);
		}
		return EVAL_PAGE;
	}

	/**
	 * @param mustRevalidate The mustRevalidate to set.
	 */
	public void setMustRevalidate(boolean mustRevalidate) {
		this.mustRevalidate = mustRevalidate;
	}

	/**
	 * @param noStore The noStore to set.
	 */
	public void setNoStore(boolean noStore) {
		this.noStore = noStore;
	}
}
