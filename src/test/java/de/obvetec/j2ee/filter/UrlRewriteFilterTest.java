/*
 * Runs RequestEncodingFilter and UrlRewriteFilter over JSP pages. It checks that links, helper
 * URLs and redirect locations are rewritten into path form, and that such a path decodes back to
 * the page with its original parameters. Other tests cover excluded pages, a directory link, a
 * response wrapper built from a stream class, the decoder used alone, and how the request encoding
 * is chosen.
 */
package de.obvetec.j2ee.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.obvetec.j2ee.TestWebApp;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class UrlRewriteFilterTest {

	/**
	 * Passes every byte unchanged to the wrapped output. isReady is always true and any listener
	 * is ignored.
	 */
	public static class PassingStream extends RewritingServletOutputStream {
		public PassingStream(ServletOutputStream outputStream) {
			super(outputStream);
		}

		public void write(int b) throws IOException {
			writeToOutput(b);
		}

		public boolean isReady() {
			return true;
		}

		public void setWriteListener(WriteListener listener) {
		}
	}

	private static TestWebApp webApp;

	@BeforeClass
	public static void start() throws Exception {
		webApp = new TestWebApp("src/test/webapp");
		// Sets UTF-8 only on requests that name no charset. The post test shows that a charset
		// sent by the client is kept.
		webApp.addFilter("RequestEncodingFilter", RequestEncodingFilter.class, "/*", "encoding", "UTF-8");
		// Links to /plain.jsp are excluded from rewriting and stay as written.
		webApp.addFilter("UrlRewriteFilter", UrlRewriteFilter.class, "/*", "rewrite-in-response", "true", "exclude-pages", "/plain.jsp");
		// With overwrite, only on /overwrite, UTF-8 replaces the charset the request names.
		webApp.addFilter("OverwritingEncodingFilter", RequestEncodingFilter.class, "/overwrite", "encoding", "UTF-8", "overwrite", "true");
		webApp.context.addServlet(new ServletHolder(new HttpServlet() {
			protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
				// Prints the encoding and the code of the first char of c, for example "UTF-8
				// 228".
				response.getWriter().print(request.getCharacterEncoding() + " " + (int) request.getParameter("c").charAt(0));
			}
		}), "/overwrite");
		webApp.context.addServlet(new ServletHolder(new HttpServlet() {
			protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
				// The wrapper is given a stream class, yet getWriter still works and the text
				// arrives unchanged.
				new RewritingResponseWrapper(response, PassingStream.class).getWriter().print("written");
			}
		}), "/wrapped");
		// With echo.jsp as the welcome file, /ctx/?x=2 reaches it.
		webApp.context.setWelcomeFiles(new String[] { "echo.jsp" });
		webApp.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		webApp.stop();
	}

	/**
	 * Returns group 1 of the first match. With no match it fails, showing the whole text as the
	 * message.
	 */
	private static String find(String regex, String text) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		assertTrue(text, matcher.find());
		return matcher.group(1);
	}

	@Test
	public void rewrittenLinkReachesThePageWithItsParameters() throws Exception {
		String page = webApp.get("/ctx/echo.jsp");
		// Each parameter becomes a name|value segment between two "-" markers, and ".rw" goes
		// before the page's extension. The "+" of the query is kept as %2B and comes back as "+"
		// in the decoded query, where it reads as a space.
		assertTrue(page, page.contains("<a href=\"/ctx/-/a|1/b|x%2By/-/echo.rw.jsp\">link</a>"));
		String decoded = webApp.get(find("<a href=\"([^\"]*)\">link", page));
		// The page sees its original path and query, plus the UTF-8 set by the encoding filter.
		assertTrue(decoded, decoded.startsWith("path=/echo.jsp query=a=1&b=x+y encoding=UTF-8\na=[1]\nb=[x y]\n"));
	}

	@Test
	public void excludedPagesAndHelperUrls() throws Exception {
		String page = webApp.get("/ctx/echo.jsp");
		assertTrue(page.contains("<a href=\"/ctx/plain.jsp?a=1\">plain</a>"));
		String helperUrl = find("helper=(.*)", page);
		// Unlike the link, the helper's URL shows "+" as it is.
		assertEquals("/ctx/-/p|v+w/-/echo.rw.jsp", helperUrl);
	}

	@Test
	public void directoryLinkWithQueryStaysAsItIs() throws Exception {
		String page = webApp.get("/ctx/echo.jsp");
		// A link to the context root with a query is left alone. The welcome page still receives
		// x=2.
		assertTrue(page, page.contains("<a href=\"/ctx/?x=2\">dir</a>"));
		assertTrue(webApp.get("/ctx/?x=2").contains("\nx=[2]\n"));
	}

	@Test
	public void wrapperForAStreamClassStillGivesAWriter() throws Exception {
		assertEquals("written", webApp.get("/ctx/wrapped"));
	}

	@Test
	public void subRequestPathWithoutRewrittenFileKeepsItsSlash() {
		// The decoder is built from a config with the same markers seen in rewritten URLs and is
		// used without a server.
		UrlRewriteDecoder decoder = new UrlRewriteDecoder(new UrlRewriteFilter.RewriteConfig("-", "-", "rw", "|", null));
		// The a|1 segment is taken out of the path, and /sub/ is kept although the file name has
		// no ".rw". Only the original q=1 stays in the returned string.
		assertEquals("/sub/echo.jsp?q=1", decoder.decode("/sub/-/a|1/-/echo.jsp?q=1", new HashMap<String, String[]>()));
	}

	@Test
	public void redirectLocationIsRewritten() throws Exception {
		HttpURLConnection connection = webApp.request("/ctx/echo.jsp?redirect=abc");
		assertEquals(302, connection.getResponseCode());
		// The redirect target carries to=abc as a path segment.
		assertTrue(connection.getHeaderField("Location"), connection.getHeaderField("Location").endsWith("/ctx/-/to|abc/-/echo.rw.jsp"));
	}

	@Test
	public void requestEncodingIsSetUnlessGivenOrAlwaysWithOverwrite() throws Exception {
		// The charset the client sent is kept, so %E4 decodes to ä. The comparison is in upper
		// case, so the expected text holds Ä.
		String page = TestWebApp.body(webApp.post("/ctx/echo.jsp", "application/x-www-form-urlencoded; charset=ISO-8859-1", "c=%E4"));
		assertTrue(page, page.toUpperCase().contains("ENCODING=ISO-8859-1\nC=[\u00c4]\n"));
		// The same header is sent, but overwrite forces UTF-8, so the bytes C3 A4 become the
		// single char 228.
		page = TestWebApp.body(webApp.post("/ctx/overwrite", "application/x-www-form-urlencoded; charset=ISO-8859-1", "c=%C3%A4"));
		assertEquals("UTF-8 228", page);
	}
}
