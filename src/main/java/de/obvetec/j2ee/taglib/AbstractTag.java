package de.obvetec.j2ee.taglib;

import javax.servlet.jsp.tagext.TagSupport;

/**
 * be sure to always call the init-method after implementing the release-method !
 */
public abstract class AbstractTag extends TagSupport {

	/**
	 * Calls init() so a new instance starts with the same attribute values that release()
	 * restores.
	 */
	protected AbstractTag() {
		init();
	}

	/**
	 * Inits the tag instance. Has to be implemented by child classes to initialize their attributes.
	 */
	protected abstract void init();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void release() {
		super.release();
		init();
	}

}
