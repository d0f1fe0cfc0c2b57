/*
 * Checks the session and request observers in a test web app with one servlet at /observe, whose
 * query picks the action. invalidate ends the session, lock sets an observed session attribute, a
 * value alone stores user and registers a session-destroy callback, and no parameter registers a
 * request-destroy callback. Callbacks append to the shared events list, which the tests read to
 * see that they ran, while ObservedSessionList is queried directly across all sessions.
 */
package de.obvetec.j2ee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ObserverTest {

	/**
	 * CopyOnWriteArrayList because callbacks add from server threads while the test thread reads.
	 */
	private static final List<String> events = new CopyOnWriteArrayList<String>();
	private static boolean refusedWithoutListener;
	private static TestWebApp webApp;

	@BeforeClass
	public static void start() throws Exception {
		try {
			// Called before any RequestObserver is registered; the second test expects this to
			// have thrown UnsupportedOperationException.
			RequestObserver.addDestroyCallback(null, null);
		} catch (UnsupportedOperationException e) {
			refusedWithoutListener = true;
		}
		webApp = new TestWebApp("src/test/webapp");
		webApp.context.addEventListener(new SessionAttributeObserver());
		webApp.context.addEventListener(new RequestObserver());
		webApp.context.addServlet(new ServletHolder(new HttpServlet() {
			protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
				final String value = request.getParameter("value");
				HttpSession session = request.getSession();
				if (request.getParameter("invalidate") != null) {
					session.invalidate();
				} else if (request.getParameter("lock") != null) {
					ObservedSessionAttribute.setObservedSessionAttribute(session, "lock", value);
				} else if (value != null) {
					session.setAttribute("user", value);
					SessionObserver.addCallback(session, new SessionObserver.Callback() {
						public void sessionDestroyed() {
							events.add("session of " + value);
						}
					});
				} else {
					RequestObserver.addDestroyCallback(request, new RequestObserver.Callback() {
						public void execute() {
							events.add("request");
						}
					});
				}
				response.getWriter().write(session.getId());
			}
		}), "/observe");
		webApp.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		webApp.stop();
	}

	/**
	 * Returns the session cookie.
	 */
	private static String call(String cookie, String query) throws IOException {
		// An empty Cookie header sends no session, so the servlet's getSession creates one.
		HttpURLConnection connection = webApp.request("/ctx/observe?" + query, "Cookie", cookie == null ? "" : cookie);
		TestWebApp.body(connection);
		String setCookie = connection.getHeaderField("Set-Cookie");
		// Keeps only the name=value part of Set-Cookie; without a new cookie the one sent still
		// names the session.
		return setCookie != null ? setCookie.split(";")[0] : cookie;
	}

	@Test
	public void sessionAttributesAreObservedAcrossSessionsAndCallbacksRunOnDestroy() throws Exception {
		ObservedSessionList list = ObservedSessionList.getInstance();
		String alice = call(null, "value=alice");
		String bob = call(null, "value=bob");
		// The id is the cookie value before any dot, which is the form ObservedSessionList is
		// queried with.
		String aliceId = alice.substring(alice.indexOf('=') + 1).split("\\.")[0];
		assertEquals(2, list.countFromAllSessions("user"));
		assertEquals(new HashSet<Object>(Arrays.asList("alice", "bob")), new HashSet<Object>(list.getFromAllSessions("user")));
		assertEquals("alice", list.getAttributeValue(aliceId, "user"));
		Map<String, Object> withUser = list.getAllSessionsWithAttribute("user");
		assertEquals("alice", withUser.get(aliceId));

		list.appendAttributeToAllSessions("news", "n1");
		list.appendAttribute(aliceId, "news", "n2");
		// n1 went to every session and n2 to alice's only, so her list holds both in order.
		assertEquals(Arrays.asList("n1", "n2"), list.getAttribute(aliceId, "news"));

		call(alice, "lock&value=1");
		call(alice, "lock&value=2");
		// Setting lock twice keeps the last value.
		assertEquals("2", list.getAttributeValue(aliceId, "lock"));

		call(alice, "invalidate");
		assertTrue(events.contains("session of alice"));
		assertEquals(1, list.countFromAllSessions("user"));
		// Ends bob's session too, so no user session from this test stays behind.
		call(bob, "invalidate");
	}

	@Test
	public void requestCallbacksRunWhenTheRequestEnds() throws Exception {
		assertTrue(refusedWithoutListener);
		webApp.get("/ctx/observe");
		// The callback runs when the request ends, so the test polls up to 50 times at 20 ms,
		// about one second in all.
		for (int i = 0; i < 50 && !events.contains("request"); i++) {
			Thread.sleep(20);
		}
		assertTrue(events.contains("request"));
	}
}
