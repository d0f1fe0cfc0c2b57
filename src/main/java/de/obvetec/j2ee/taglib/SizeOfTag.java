/*
 * Counts the elements of an array or collection when the tag ends. When var is set the count goes
 * to setVariableToScope; otherwise it is printed to the page.
 */
package de.obvetec.j2ee.taglib;

import de.obvetec.util.ErrorLogger;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Collection;

import javax.servlet.jsp.JspException;

public class SizeOfTag extends AbstractVariableTag {
	private static ErrorLogger logger = ErrorLogger.getLogger(SizeOfTag.class);

	private Object value;

	/* (non-Javadoc)
	 * @see javax.servlet.jsp.tagext.TagSupport#doEndTag()
	 */
	@Override
	public int doEndTag() throws JspException {
		int size;
		// null counts as 0; arrays are measured through reflection, so primitive arrays work too
		// and an int[3] yields 3; a Map or String throws.
		if (value == null) {
			size = 0;
		} else if (value.getClass().isArray()) {
			size = Array.getLength(value);
		} else if (value instanceof Collection) {
			size = ((Collection<?>) value).size();
		} else {
			throw new JspException("Array or collection expected! Found: " + value.getClass().getName());
		}
		if (var != null) {
			setVariableToScope(size);
		} else {
			try {
				pageContext.getOut().write(String.valueOf(size));
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
				throw new JspException("Error while writing to output", e);
			}
		}
		return EVAL_PAGE;
	}

	/* (non-Javadoc)
	 * @see de.obvetec.j2ee.taglib.AbstractTag#init()
	 */
	@Override
	protected void init() {
		super.init();

		// value is reset here so a reused tag does not count the previous value.
		value = null;
	}

	public void setValue(Object value) {
		this.value = value;
	}

}
