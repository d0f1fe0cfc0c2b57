/*
 * Writes the includes that ResourceFilter has collected for the current request into the page
 * output when the tag ends, wrapping a write failure in a JspException.
 */
package de.obvetec.j2ee.taglib;

import de.obvetec.j2ee.filter.ResourceFilter;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class PrintRequestIncludesTag extends TagSupport {

	/* (non-Javadoc)
	 * @see javax.servlet.jsp.tagext.TagSupport#doEndTag()
	 */
	@Override
	public int doEndTag() throws JspException {
		try {
			pageContext.getOut().print(ResourceFilter.getAllRequestIncludes((HttpServletRequest) pageContext.getRequest()));
		} catch (IOException e) {
			throw new JspException(e);
		}
		return EVAL_PAGE;
	}

}
