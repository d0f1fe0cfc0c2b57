package de.obvetec.j2ee;

import de.obvetec.util.ErrorLogger;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * This class can be used to trigger reactions, when a session is closed. This
 * is possible if two requirements are full-filled:
 * <ol>
 * <li>The SessionObserver is registered as listener in web.xml:<br/>
 * <i>&lt;listener&gt;</i><br/>
 * <i>&lt;description&gt;Detects when session are created and destroyed&lt;/description&gt;
 * </i><br/>
 * <i>&lt;listener-class&gt;de.obvetec.j2ee.SessionObserver&lt;/listener-class&gt;
 * </i><br/>
 * <i>&lt;/listener&gt;</i></li>
 * <li>The SessionObserver.Callback for a session is added</li>
 * </ol>
 */
public class SessionObserver implements HttpSessionListener {
	private static final ErrorLogger logger = ErrorLogger.getLogger(SessionObserver.class);

	/**
	 * Set once the container creates this listener. Until then addCallback silently drops
	 * callbacks.
	 */
	private static boolean isActive = false;
	/**
	 * executed on session destroy
	 */
	public static abstract class Callback {
		private String sessionId;

		/**
		 * this method is called when the related session is destroyed
		 */
		public void sessionDestroyed() {

		}

		final String getSessionId() {
			return this.sessionId;
		}

		final void setSessionId(String sessionId) {
			this.sessionId = sessionId;
		}
	}

	public SessionObserver() {
		isActive = true;
	}
	
	public void sessionCreated(HttpSessionEvent httpSessionEvent) {
		// Nothing to do if session is created
	}

	public void sessionDestroyed(HttpSessionEvent httpSessionEvent) {
		HttpSession session = httpSessionEvent.getSession();
		// getId on an invalidated session can throw IllegalStateException. It is logged, and that
		// session's callbacks do not run.
		try {
			String sessionId = session.getId();
			ObservedSessionList.getInstance().sessionDestroyed(sessionId);
		} catch (IllegalStateException ise) {
			logger.error(ise.getMessage(), ise);
		}
	}

	/**
	 * Does nothing while no instance of this listener has been created.
	 */
	public static void addCallback(HttpSession session, Callback callback) {
		if (isActive) {
			ObservedSessionList.getInstance().addCallback(session, callback);
		}
	}

	public static void removeCallback(Callback callback) {
		ObservedSessionList.getInstance().removeCallback(callback);
	}
}
