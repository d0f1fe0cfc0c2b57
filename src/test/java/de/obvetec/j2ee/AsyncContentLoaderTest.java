/*
 * Starts a test web app from the example and test webapp folders once per class. The tests fetch
 * pages holding async content placeholders, then poll the IMX_AsyncContentLoader action with the
 * first placeholder id, the way loader.js does, until it answers with an empty JSON object. They
 * check each placeholder's content, the script tags the pages include, and that the thread pool
 * behind queued content ends after delivery.
 */
package de.obvetec.j2ee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.obvetec.util.json.JSONParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AsyncContentLoaderTest {

	/**
	 * Group 1 is the tag name, matched again by \1 for the closing tag; group 2 is the placeholder
	 * id that load collects.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile(
			"<(div|span) id=\"(imx_ci_\\d+_\\d+)\" class=\"imx_async_content[^\"]*\" ?><span class=\"imx_async_content_loading\">&nbsp;</span></\\1>");

	private static TestWebApp webApp;

	@BeforeClass
	public static void start() throws Exception {
		webApp = new TestWebApp("src/example/webapp", "src/test/webapp").start();
	}

	@AfterClass
	public static void stop() throws Exception {
		webApp.stop();
	}

	/**
	 * Asks for content the way loader.js does, while the last answer was not empty, and returns
	 * the placeholder ids of the page with their content.
	 */
	private static Map<String, Object> load(String page, List<String> ids) throws Exception {
		Matcher matcher = PLACEHOLDER.matcher(page);
		while (matcher.find()) {
			ids.add(matcher.group(2));
		}
		Map<String, Object> contents = new HashMap<String, Object>();
		Map<?, ?> answer;
		do {
			// Every request uses the first id; each answer holds whatever contents are ready,
			// keyed by placeholder id, so answers are merged until one is empty.
			answer = JSONParser.parseJSONStructure(new StringReader(webApp.get("/ctx/IMX_ACTION/IMX_AsyncContentLoader?id=" + ids.get(0))));
			for (Map.Entry<?, ?> entry : answer.entrySet()) {
				contents.put((String) entry.getKey(), entry.getValue());
			}
		}
		while (!answer.isEmpty());
		return contents;
	}

	@Test
	public void exampleFillsOnRequestAndParallelPlaceholders() throws Exception {
		String page = webApp.get("/ctx/");
		List<String> ids = new ArrayList<String>();
		Map<String, Object> contents = load(page, ids);
		assertEquals(2, ids.size());
		assertEquals("<b>loaded on request</b>", contents.get(ids.get(0)));
		assertEquals("<b>loaded in parallel</b>", contents.get(ids.get(1)));
		assertTrue(page.contains("<script type=\"text/javascript\" src=\"/ctx/IMX_RESOURCE?util/loader.js\"></script>"));
	}

	@Test
	public void queuedAndWriterLoadersAndRequiredIncludes() throws Exception {
		// Snapshot taken before the request, so only threads started by it are checked below.
		Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();
		String page = webApp.get("/ctx/async.jsp");
		assertTrue(page, page.matches("(?s)<script type=\"text/javascript\">\nvar IMX_CONTEXT_PATH = '/ctx';\n</script>\n"
				+ "<script type=\"text/javascript\" src=\"/ctx/IMX_RESOURCE\\?util/prototype.js\"></script>\n"
				+ "<script type=\"text/javascript\" src=\"/ctx/IMX_RESOURCE\\?util/loader.js\"></script>\n"
				+ "<div id=\"imx_ci_\\d+_1\" class=\"imx_async_content extra\">.*"));
		List<String> ids = new ArrayList<String>();
		Map<String, Object> contents = load(page, ids);
		assertEquals("queued \"text\"", contents.get(ids.get(0)));
		assertEquals("written on request", contents.get(ids.get(1)));
		// Once all content was delivered, asking again gives an empty object.
		assertEquals("{}", webApp.get("/ctx/IMX_ACTION/IMX_AsyncContentLoader?id=" + ids.get(1)));
		// the queue's pool ends once all its content was delivered
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Only new threads with the default executor name prefix are checked; each gets up to
			// two seconds to finish.
			if (!threadsBefore.contains(thread) && thread.getName().startsWith("pool-")) {
				thread.join(2000);
				assertFalse(thread.getName(), thread.isAlive());
			}
		}
	}
}
