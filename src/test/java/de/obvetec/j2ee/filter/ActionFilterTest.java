/*
 * Runs two ActionFilter instances in one web app and checks how a request path selects an action.
 * Actions can come from init parameter mappings, from registrations made before any filter
 * existed, from classes created on demand, or from a filter's default action. Excluded paths are
 * also covered. A catch-all servlet writes "servlet", so that text shows a request passed the
 * filters. Registrations and the web app are shared by all tests.
 */
package de.obvetec.j2ee.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import de.obvetec.j2ee.TestWebApp;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ActionFilterTest {

	public static class Hello implements ActionFilter.RequestAction {
		public void execute(HttpServletRequest req, HttpServletResponse response) throws IOException {
			response.getWriter().write("hello");
		}
	}

	/**
	 * Implements the auto-register interface, so a request naming this class gets an instance
	 * without any mapping.
	 */
	public static class Auto extends Hello implements ActionFilter.AutoRegisterRequestAction {
	}

	/**
	 * Its static initializer sets the flag, so initializing this class during a request would show
	 * up. The test expects the flag to stay false.
	 */
	public static class NoAction {
		static {
			initializedByRequest = true;
		}
	}

	private static boolean initializedByRequest;

	private static TestWebApp webApp;

	@BeforeClass
	public static void start() throws Exception {
		// queued, as no filter exists yet
		ActionFilter.registerActionOnDefault("queued", new Hello());
		webApp = new TestWebApp("src/test/webapp");
		// The mapping is a list of name = class pairs separated by commas, with spaces and a
		// newline tolerated. Both hello and skip map to Hello, but /IMX_ACTION/skip is excluded,
		// so that path reaches the servlet.
		webApp.addFilter("ActionFilter", ActionFilter.class, "/IMX_ACTION,/IMX_ACTION/*",
				"action-mapping", "hello = " + Hello.class.getName() + ",\n skip=" + Hello.class.getName(),
				"exclude", "/IMX_ACTION/skip");
		// A second filter with no init parameters under /other/. One test looks it up by this name
		// to give it a default action.
		webApp.addFilter("OtherActions", ActionFilter.class, "/other/*");
		webApp.context.addServlet(new ServletHolder(new HttpServlet() {
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				resp.getWriter().write("servlet");
			}
		}), "/*");
		webApp.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		webApp.stop();
	}

	@Test
	public void mappedQueuedAndBuiltPathsRunTheirAction() throws Exception {
		assertEquals("/ctx/IMX_ACTION/hello", ActionFilter.buildPath("hello"));
		assertEquals("hello", webApp.get(ActionFilter.buildPath("hello")));
		// The action name may also come as the query string instead of a path segment.
		assertEquals("hello", webApp.get("/ctx/IMX_ACTION?hello"));
		assertEquals("hello", webApp.get("/ctx/IMX_ACTION/queued"));
	}

	@Test
	public void onlyAutoRegisterActionsAreCreatedOnDemand() throws Exception {
		assertEquals("hello", webApp.get("/ctx/IMX_ACTION/" + Auto.class.getName()));
		// A class without the auto-register interface is refused with 403. The flag check shows it
		// was not even initialized.
		assertEquals(403, webApp.request("/ctx/IMX_ACTION/" + NoAction.class.getName()).getResponseCode());
		assertFalse(initializedByRequest);
	}

	@Test
	public void unknownNamesGoToTheDefaultActionElse404() throws Exception {
		((ActionFilter) NamedHttpFilter.getFilterByName("OtherActions")).registerDefaultAction(new ActionFilter.DefaultRequestAction() {
			public void execute(String actionName, HttpServletRequest req, HttpServletResponse response) throws IOException {
				response.getWriter().write("default " + actionName);
			}
		});
		assertEquals("default no.such.Action", webApp.get("/ctx/other/IMX_ACTION/no.such.Action"));
		assertEquals(404, webApp.request("/ctx/IMX_ACTION/unknown").getResponseCode());
	}

	@Test
	public void excludedPathsPassTheFilter() throws Exception {
		assertEquals("servlet", webApp.get("/ctx/IMX_ACTION/skip"));
	}

	@Test
	public void badMappingFailsInit() throws Exception {
		// A separate app keeps the failed start away from the shared one. stop runs in finally to
		// release the server even though start failed.
		TestWebApp broken = new TestWebApp("src/test/webapp");
		// no.such.Action names no loadable class, which fails the filter's init.
		broken.addFilter("Broken", ActionFilter.class, "/*", "action-mapping", "x=no.such.Action");
		try {
			broken.start();
			fail("started with a bad mapping");
		} catch (Exception expected) {
			// the filter's ServletException stops the web app
		} finally {
			broken.stop();
		}
	}
}
