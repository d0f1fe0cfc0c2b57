/*
 * Starts one embedded web app for the whole class from the example and test web app folders, then
 * requests JSP pages through it. The tests check the HTML and the caching headers that the tag
 * library writes. The server is started once before all tests and stopped after them, so every
 * test uses the same running instance.
 */
package de.obvetec.j2ee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TagLibraryTest {

	private static TestWebApp webApp;

	@BeforeClass
	public static void start() throws Exception {
		// start returns the same instance, so building and starting fit in one assignment.
		webApp = new TestWebApp("src/example/webapp", "src/test/webapp").start();
	}

	@AfterClass
	public static void stop() throws Exception {
		webApp.stop();
	}

	@Test
	public void examplePageUsesTheTags() throws Exception {
		// Parameter a comes once and b twice, so there are two distinct names. The heading expects
		// "(2)", which counts names rather than values.
		HttpURLConnection connection = webApp.request("/ctx/index.jsp?a=1&b=2&b=3");
		String page = TestWebApp.body(connection);
		assertEquals("no-cache, no-store", connection.getHeaderField("Cache-Control"));
		assertEquals("no-cache", connection.getHeaderField("Pragma"));
		// Passing the page as the message prints the whole output when the expected head block is
		// missing. Here the resource URL uses the "?" form.
		assertTrue(page, page.contains("<title>obvetec web library example</title>\n<script type=\"text/javascript\">\nvar IMX_CONTEXT_PATH = '/ctx';\n</script>\n"
				+ "<script type=\"text/javascript\" src=\"/ctx/IMX_RESOURCE?util/prototype.js\"></script>\n"));
		assertTrue(page.contains("<h1>Request parameters (2)</h1>"));
	}

	@Test
	public void sizeOfIntoScopeAndIncludesForOneBrowser() throws Exception {
		// Three values for v are expected to give count=3.
		HttpURLConnection connection = webApp.request("/ctx/tags.jsp?v=x&v=y&v=z");
		String page = TestWebApp.body(connection);
		assertEquals("no-cache, must-revalidate", connection.getHeaderField("Cache-Control"));
		// Expects an IE 7 conditional comment around the stylesheet, the context path script, and
		// the loader script in the slash form of the resource URL, followed by two empty lines.
		assertTrue(page, page.contains("count=3\n<!--[if IE 7]>\n<link rel=\"stylesheet\" type=\"text/css\" href=\"/ctx/style.css\" />\n<![endif]-->\n"
				+ "<script type=\"text/javascript\">\nvar IMX_CONTEXT_PATH = '/ctx';\n</script>\n"
				+ "<script type=\"text/javascript\" src=\"/ctx/IMX_RESOURCE/util/loader.js\"></script>\n\n\n"));
	}

	@Test
	public void sizeOfRefusesAMap() throws Exception {
		// The test expects a request with the map parameter to end in status 500.
		assertEquals(500, webApp.request("/ctx/tags.jsp?map=1").getResponseCode());
	}
}
