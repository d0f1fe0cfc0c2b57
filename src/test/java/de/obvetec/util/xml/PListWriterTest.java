/*
 * Tests PListWriter output against literal property-list XML: a dictionary filled with each value
 * type plus a nested array and dictionary, the rule that only the innermost open element accepts
 * writes, and writing straight into an HTTP response from an embedded web app. The web app is
 * started once before all tests and stopped after them. Its servlet picks content-length or gzip
 * output from the request parameters. Writers are closed innermost first, and only then is the
 * text complete.
 */
package de.obvetec.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import de.obvetec.j2ee.TestWebApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class PListWriterTest {

	private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
			+ "<plist version=\"1.0\">";

	@Test
	public void writesNestedDictionariesAndArraysOfEachType() throws Exception {
		// This is 365 days of milliseconds after the epoch, which is 1971-01-01T00:00:00Z, so both
		// the full timestamp and the time-only value are midnight in GMT.
		Date date = new Date(86400000L * 365);
		// times are written in GMT whatever the server's zone
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PListWriter.Dictionary dict = PListWriter.createNSDictionaryWriter(out, "UTF-8");
		dict.writeStringDictPair("s", "a & b");
		dict.writeNumberDictPair("i", 42L);
		dict.writeNumberDictPair("r", 1.5);
		dict.writeDateTimeDictPair("dt", date);
		dict.writeBooleanDictPair("b", true);
		// A time pair keeps only the time of day but is still written as a date element, as the
		// expected 00:00:00Z shows.
		dict.writeTimeDictPair("t", date);
		PListWriter.Array array = dict.writeArrayPair("list");
		array.writeDate(date);
		array.writeBoolean(false);
		array.writeNSDictionaryElement().close();
		array.close();
		dict.writeDictionaryPair("empty").close();
		dict.close();
		// Array dates are expected as a bare yyyy-MM-dd in the default zone, so the expectation is
		// formatted the same way rather than written out. Empty dictionaries come out as an open
		// and close tag pair.
		assertEquals(HEAD + "<dict><key>s</key><string>a &amp; b</string><key>i</key><integer>42</integer><key>r</key><real>1.5</real>"
				+ "<key>dt</key><date>1971-01-01T00:00:00Z</date><key>b</key><true/><key>t</key><date>00:00:00Z</date>"
				+ "<key>list</key><array><date>" + new SimpleDateFormat("yyyy-MM-dd").format(date) + "</date><false/><dict></dict></array>"
				+ "<key>empty</key><dict></dict></dict></plist>", out.toString("UTF-8"));
	}

	@Test
	public void onlyTheOpenInnermostElementTakesValues() throws Exception {
		PListWriter.Array array = PListWriter.createNSArrayWriter(new ByteArrayOutputStream(), "UTF-8");
		PListWriter.Dictionary inner = array.writeNSDictionaryElement();
		try {
			// The array is covered while its dictionary child is open, so this write must fail.
			array.writeString("covered");
			fail("wrote into a covered element");
		} catch (XMLStreamException expected) {
			// the dictionary is still open
		}
		inner.close();
		try {
			inner.writeString("closed");
			fail("wrote into a closed element");
		} catch (XMLStreamException expected) {
			// already closed
		}
		array.close();
	}

	private static TestWebApp webApp;

	@BeforeClass
	public static void start() throws Exception {
		webApp = new TestWebApp("src/test/webapp");
		webApp.context.addServlet(new ServletHolder(new HttpServlet() {
			protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
				try {
					// The presence of a parameter, not its value, turns on the content-length or
					// gzip mode.
					PListWriter.Array array = PListWriter.createNSArrayWriter(response, request.getParameter("length") != null,
							request.getParameter("gzip") != null, "UTF-8");
					array.writeNumber(7);
					array.close();
				} catch (XMLStreamException e) {
					throw new IOException(e);
				}
			}
		}), "/plist");
		webApp.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		webApp.stop();
	}

	@Test
	public void toAResponseWithContentLengthOrGzip() throws Exception {
		String expected = HEAD + "<array><integer>7</integer></array></plist>";
		HttpURLConnection connection = webApp.request("/ctx/plist?length");
		assertEquals("text/xml;charset=utf-8", connection.getContentType().toLowerCase());
		// The body is all ASCII, so its character count equals the byte length the header must
		// report.
		assertEquals(expected.length(), connection.getContentLength());
		assertEquals(expected, TestWebApp.body(connection));

		connection = webApp.request("/ctx/plist?gzip");
		assertEquals("gzip", connection.getContentEncoding());
		// The gzip body is fetched as raw bytes, decompressed here and decoded as UTF-8 before the
		// comparison.
		try (Reader in = new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(TestWebApp.bytes(connection))), StandardCharsets.UTF_8)) {
			StringBuilder text = new StringBuilder();
			for (int c; (c = in.read()) != -1;) {
				text.append((char) c);
			}
			assertEquals(expected, text.toString());
		}
	}
}
