package de.obvetec.j2ee.taglib;

/**
 * A tag that can put its result into the page attribute var in scope.
 */
public abstract class AbstractVariableTag extends AbstractTag {

	protected String var;
	protected String scope;

	public void setVar(String var) {
		this.var = var;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	@Override
	protected void init() {
		var = null;
		scope = null;
	}

	/**
	 * Sets the attribute var in the scope named by scope.
	 */
	protected void setVariableToScope(Object value) {
		pageContext.setAttribute(var, value, Util.getScope(scope));
	}
}
