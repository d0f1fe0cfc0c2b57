package de.obvetec.j2ee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.obvetec.j2ee.filter.UrlRewriteFilter;
import de.obvetec.util.LocaleHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Locale;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HelperTest {

	private static TestWebApp webApp;
	private static String host;

	@BeforeClass
	public static void start() throws Exception {
		webApp = new TestWebApp("src/test/webapp");
		webApp.context.addServlet(new ServletHolder(new HttpServlet() {
			protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
				// Caching is disabled here so call can assert the Cache-Control header on every
				// response.
				JspTools.disableCaching(response, true, true);
				RequestHelper.BasicCredentials credentials = RequestHelper.getBasicAuthenticationData(request);
				PrintWriter out = response.getWriter();
				out.println(JspTools.getHostWithContext(request));
				out.println(JspTools.addHostAndContext("/x", request) + " " + JspTools.addHostAndContext("y", request));
				// The expected output shows addContextPath leaving "/ctx/x" alone but prefixing
				// "/ctxpage.jsp", while the forced variant prefixes "/ctx/x" too.
				out.println(JspTools.getHostRelativeUrl("y", request) + " " + JspTools.addContextPath("/ctx/x", request) + " "
						+ JspTools.addContextPathForced("/ctx/x", request) + " " + JspTools.addContextPath("/ctxpage.jsp", request));
				out.println(credentials == null ? "none" : credentials.getUser() + " " + credentials.getPassword());
				out.println(RequestHelper.getRequestURL(request) + " " + RequestHelper.getRequestPath(request));
				out.println(RequestHelper.getCookie(request, "c") + " " + RequestHelper.getReferer(request) + " "
						+ RequestHelper.acceptsGZipEncoding(request));
				out.println(Arrays.toString(LocaleHelper.getAcceptedBrowserLocales(request)) + " " + LocaleHelper.getFirstAcceptedBrowserLocale(request));
				out.println(UrlRewriteFilter.rewrite("/a.jsp?x=1", request, "p", "a b", "q"));
			}
		}), "/helpers/*");
		webApp.start();
		// Read from a request's URL so expected absolute URLs carry the server's actual port.
		host = "http://localhost:" + webApp.request("/").getURL().getPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		webApp.stop();
	}

	private static String[] call(String... headers) throws IOException {
		HttpURLConnection connection = webApp.request("/ctx/helpers/a?b=1", headers);
		// Splits on \n with an optional \r because println uses the platform line separator.
		String[] lines = TestWebApp.body(connection).split("\r?\n");
		assertEquals("no-cache, no-store, must-revalidate", connection.getHeaderField("Cache-Control"));
		return lines;
	}

	@Test
	public void jspToolsAndRequestHelper() throws Exception {
		// Headers come as name-value pairs.
		String[] lines = call("Authorization", "Basic dTpwOnE=", "Cookie", "c=v", "Referer", "http://example.org/", "Accept-Encoding", "deflate, gzip");
		assertEquals(host + "/ctx", lines[0]);
		assertEquals(host + "/ctx/x " + host + "/ctx/helpers/y", lines[1]);
		assertEquals("/ctx/helpers/y /ctx/x /ctx/ctx/x /ctx/ctxpage.jsp", lines[2]);
		assertEquals("u p:q", lines[3]);
		// The expected output shows getRequestURL with the query and getRequestPath as the path
		// below the context without it.
		assertEquals(host + "/ctx/helpers/a?b=1 /helpers/a", lines[4]);
		assertEquals("v http://example.org/ true", lines[5]);
		assertEquals("&lt;&auml;&&gt;", JspTools.htmlEncode("<\u00e4&>"));
		assertEquals("a&amp;b", JspTools.escapeAmp("a&b"));
	}

	@Test
	public void rewriteWithoutAFilterAppendsAQuery() throws Exception {
		// With no filter the parameters are appended to the existing query, the space encoded as +
		// and q given an empty value.
		assertEquals("/a.jsp?x=1&p=a+b&q=", call()[7]);
	}

	@Test
	public void localesFromAcceptLanguage() throws Exception {
		// Both locales are expected in header order despite de-DE's lower q value, and de_DE as
		// the first accepted locale.
		assertEquals("[de_DE, en] de_DE", call("Accept-Language", "de-DE;q=0.8, en")[6]);
		// Without Accept-Language the array is empty and en is the first locale.
		assertEquals("[] en", call()[6]);
		assertEquals(new Locale("de", "DE"), LocaleHelper.parseLocale("de-DE"));
		assertEquals(new Locale("de", "DE", "x"), LocaleHelper.parseLocale("de_DE_x"));
		assertNull(LocaleHelper.parseLocale(" "));
	}
}
