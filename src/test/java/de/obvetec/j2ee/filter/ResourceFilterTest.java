/*
 * Serves class path files through ResourceFilter and checks the responses. Covered are content
 * type, expiry and last-modified headers, 304 on If-Modified-Since, gzip for large text when the
 * client accepts it, filled-in params, and which absolute names are allowed. A servlet at
 * /includes registers script and stylesheet includes on its request and prints them, either as
 * text twice in a row or through an XHTML writer. This shows that each include appears once per
 * request.
 */
package de.obvetec.j2ee.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.obvetec.j2ee.TestWebApp;
import de.obvetec.util.xml.XHTMLStringWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceFilterTest {

	private static TestWebApp webApp;

	@BeforeClass
	public static void start() throws Exception {
		webApp = new TestWebApp("src/test/webapp");
		webApp.addFilter("ResourceFilter", ResourceFilter.class, "/IMX_RESOURCE,/IMX_RESOURCE/*", "allowed-resource-paths", "META-INF");
		webApp.context.addServlet(new ServletHolder(new HttpServlet() {
			protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
				// Adding the same resource twice still gives one script tag.
				ResourceFilter.addResourceToRequestIncludes("util/loader.js", request);
				ResourceFilter.addResourceToRequestIncludes("util/loader.js", request);
				// The IE marker wraps this stylesheet in a conditional comment.
				ResourceFilter.addUrlToRequestIncludes("/style.css", request, ResourceFilter.BrowserIncludes.IE);
				// An absolute URL is printed as it stands, without the context path.
				ResourceFilter.addUrlToRequestIncludes("http://example.org/a.js", request);
				if (request.getParameter("xhtml") == null) {
					// The second call returns an empty string because the first already printed
					// everything. The expected output therefore ends right after "|".
					response.getWriter().write(ResourceFilter.getAllRequestIncludes(request) + "|" + ResourceFilter.getAllRequestIncludes(request));
					return;
				}
				try {
					XHTMLStringWriter out = XHTMLStringWriter.createInstance("UTF-8", true);
					ResourceFilter.writeAllRequestIncludes(request, out);
					out.close();
					response.getWriter().write(out.toString());
				} catch (XMLStreamException e) {
					throw new IOException(e);
				}
			}
		}), "/includes");
		webApp.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		webApp.stop();
	}

	@Test
	public void servesAClasspathFileWithCachingHeaders() throws Exception {
		// buildPath puts the name after "?" following the context path. The filter also accepts
		// the name as a path segment, as the If-Modified-Since request below shows.
		assertEquals("/ctx/IMX_RESOURCE?util/loader.js", ResourceFilter.buildPath("util/loader.js"));
		HttpURLConnection connection = webApp.request(ResourceFilter.buildPath("util/loader.js"));
		assertEquals(200, connection.getResponseCode());
		assertEquals("text/javascript", connection.getContentType());
		// A future expiration shows that an Expires header was sent.
		assertTrue(connection.getExpiration() > System.currentTimeMillis());
		assertTrue(TestWebApp.body(connection).contains("IMX_AsyncContentLoader"));
		long lastModified = connection.getLastModified();
		assertTrue(lastModified > 0);

		connection = webApp.request("/ctx/IMX_RESOURCE/util/loader.js");
		// Sending back the earlier Last-Modified value gets 304.
		connection.setIfModifiedSince(lastModified);
		assertEquals(304, connection.getResponseCode());
	}

	@Test
	public void largeTextIsGzippedWhenAccepted() throws Exception {
		// A first request without Accept-Encoding gives the plain bytes for comparison.
		byte[] plain = TestWebApp.bytes(webApp.request("/ctx/IMX_RESOURCE/util/prototype.js"));
		HttpURLConnection connection = webApp.request("/ctx/IMX_RESOURCE/util/prototype.js", "Accept-Encoding", "gzip, deflate");
		assertEquals("gzip", connection.getContentEncoding());
		byte[] zipped = TestWebApp.bytes(connection);
		assertTrue(zipped.length < plain.length);
		ByteArrayOutputStream unzipped = new ByteArrayOutputStream();
		try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
			byte[] buffer = new byte[4096];
			for (int read; (read = in.read(buffer)) != -1;) {
				unzipped.write(buffer, 0, read);
			}
		}
		// The unzipped bytes must match the plain response exactly.
		assertArrayEquals(plain, unzipped.toByteArray());
		// The smaller loader.js is sent uncompressed even though gzip is accepted.
		assertNull(webApp.request("/ctx/IMX_RESOURCE/util/loader.js", "Accept-Encoding", "gzip").getContentEncoding());
	}

	@Test
	public void paramsAreFilledIn() throws Exception {
		// The params are joined with commas after "&params=" and are not URL-encoded.
		assertEquals("/ctx/IMX_RESOURCE?test/hello.html&params=World,${j2ee.context-path}",
				ResourceFilter.buildPathWithParameters("test/hello.html", "World", "${j2ee.context-path}"));
		// World and the resolved "${j2ee.context-path}", which becomes "/ctx", are filled into
		// test/hello.html.
		assertEquals("Hello World at /ctx", webApp.get("/ctx/IMX_RESOURCE?test/hello.html&params=World,${j2ee.context-path}"));
		// Param values are escaped as numeric character references: "<" becomes &#60; and ">"
		// becomes &#62;.
		assertEquals("Hello &#60;b&#62;World&#60;/b&#62; at /ctx", webApp.get("/ctx/IMX_RESOURCE?test/hello.html&params=%3Cb%3EWorld%3C/b%3E,${j2ee.context-path}"));
	}

	@Test
	public void absoluteNamesOnlyBelowAllowedPaths() throws Exception {
		// An absolute name outside META-INF gets 403.
		assertEquals(403, webApp.request("/ctx/IMX_RESOURCE?/de/obvetec/util/Strings.class").getResponseCode());
		HttpURLConnection connection = webApp.request("/ctx/IMX_RESOURCE?/META-INF/obvetec-j2ee.tld");
		assertEquals(200, connection.getResponseCode());
		assertEquals("application/xml", connection.getContentType());
		// The descriptor is served as XML and as a download under its own file name.
		assertEquals("attachment; filename=\"obvetec-j2ee.tld\"", connection.getHeaderField("Content-Disposition"));
		// A relative name that is not on the class path gets 404, not 403.
		assertEquals(404, webApp.request("/ctx/IMX_RESOURCE?util/missing.js").getResponseCode());
		// A name that uses ".." to leave its folder gets 403, both when relative and when below an
		// allowed absolute path.
		assertEquals(403, webApp.request("/ctx/IMX_RESOURCE?util/../../../../obvetec-mail.properties").getResponseCode());
		assertEquals(403, webApp.request("/ctx/IMX_RESOURCE?/META-INF/../obvetec-mail.properties").getResponseCode());
	}

	@Test
	public void requestIncludesArePrintedOnce() throws Exception {
		// The order is the IE stylesheet, then a context path script the servlet never added, then
		// the scripts in the order they were added.
		assertEquals("<!--[if IE]>\n<link rel=\"stylesheet\" type=\"text/css\" href=\"/ctx/style.css\" />\n<![endif]-->\n"
				+ "<script type=\"text/javascript\">\nvar IMX_CONTEXT_PATH = '/ctx';\n</script>\n"
				+ "<script type=\"text/javascript\" src=\"/ctx/IMX_RESOURCE?util/loader.js\"></script>\n"
				+ "<script type=\"text/javascript\" src=\"http://example.org/a.js\"></script>\n|", webApp.get("/ctx/includes"));
		// The XHTML writer puts no line breaks between the script elements and none after an
		// opening script tag.
		assertEquals("<!--[if IE]>\n<link rel=\"stylesheet\" type=\"text/css\" href=\"/ctx/style.css\" />\n<![endif]-->\n"
				+ "<script type=\"text/javascript\">var IMX_CONTEXT_PATH = '/ctx';\n</script>"
				+ "<script type=\"text/javascript\" src=\"/ctx/IMX_RESOURCE?util/loader.js\"></script>"
				+ "<script type=\"text/javascript\" src=\"http://example.org/a.js\"></script>", webApp.get("/ctx/includes?xhtml"));
	}
}
