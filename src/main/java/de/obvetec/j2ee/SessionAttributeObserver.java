/*
 * Mirrors each session attribute add, replace and remove into the ObservedSessionList singleton,
 * and stores a replace the same way as an add. Extending SessionObserver lets one listener also
 * handle session destruction and enables SessionObserver.addCallback.
 */
package de.obvetec.j2ee;

import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;

public class SessionAttributeObserver extends SessionObserver implements HttpSessionAttributeListener {
	
	public void attributeAdded(HttpSessionBindingEvent bindingEvent) {
		ObservedSessionList.getInstance().addEntry(bindingEvent);
	}
	
	public void attributeRemoved(HttpSessionBindingEvent bindingEvent) {
		ObservedSessionList.getInstance().removeEntry(bindingEvent);
	}
	
	public void attributeReplaced(HttpSessionBindingEvent bindingEvent) {
		ObservedSessionList.getInstance().addEntry(bindingEvent);
	}
}
