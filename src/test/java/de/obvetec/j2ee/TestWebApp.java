/*
 * Wraps an embedded Jetty server so a test can build a web app, add filters and servlets, and then
 * send real HTTP requests to it. The usual order is: construct, optionally call addFilter or use
 * the public context, call start, make requests with request, post or get, and finally call stop.
 * Responses are read fully into bytes. For status 400 and above the error stream is read instead,
 * so failed requests can still be inspected.
 */
package de.obvetec.j2ee;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Embedded Jetty with a web app under /ctx. Its resource bases are folders such as src/example/webapp,
 * whose WEB-INF/web.xml is then loaded; filters may also be added as a web.xml adds them. JSPs find
 * the tag library descriptor in the library's classes.
 */
public class TestWebApp {

	/**
	 * Port 0 binds a free port on start. request reads the actual port back from the server URI.
	 */
	private final Server server = new Server(0);
	/**
	 * Public so tests can add servlets, set welcome files, or reach filters before calling start.
	 */
	public final WebAppContext context = new WebAppContext();

	public TestWebApp(String... resourceBases) {
		context.setContextPath("/ctx");
		context.setBaseResource(new ResourceCollection(resourceBases));
		// A filter or servlet that fails its init makes start throw instead of leaving the app
		// unavailable. badMappingFailsInit in ActionFilterTest depends on this.
		context.setThrowUnavailableOnStartupException(true);
		// Jetty scans only class path entries whose path matches this pattern for tag library
		// descriptors, here the compiled classes folder.
		context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/target/classes/");
		// Runs Jasper's initializer when the context starts, which enables JSP pages. Its
		// ServletException is rethrown unchecked because the listener method cannot declare it.
		context.addEventListener(new ServletContextListener() {
			public void contextInitialized(ServletContextEvent event) {
				try {
					new JettyJasperInitializer().onStartup(null, event.getServletContext());
				} catch (ServletException e) {
					throw new IllegalStateException(e);
				}
			}

			public void contextDestroyed(ServletContextEvent event) {
			}
		});
		server.setHandler(context);
	}

	/**
	 * Adds the filter for the comma separated url patterns, with init parameters given as name,
	 * value pairs.
	 */
	public FilterHolder addFilter(String name, Class<? extends Filter> filterClass, String urlPatterns, String... initParams) {
		// One holder is shared by all patterns, so the filter is created and initialized once.
		FilterHolder holder = new FilterHolder(filterClass);
		holder.setName(name);
		// Parameters come in pairs. An odd count makes the last read run past the array and throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < initParams.length; i += 2) {
			holder.setInitParameter(initParams[i], initParams[i + 1]);
		}
		for (String urlPattern : urlPatterns.split(",")) {
			// Only direct requests pass the filter, not forwards or includes.
			context.addFilter(holder, urlPattern, EnumSet.of(DispatcherType.REQUEST));
		}
		return holder;
	}

	public TestWebApp start() throws Exception {
		server.start();
		return this;
	}

	public void stop() throws Exception {
		server.stop();
	}

	/**
	 * Opens a request to the path below the server's root; headers as name, value pairs.
	 */
	public HttpURLConnection request(String path, String... headers) throws IOException {
		// The port is read from the server each time because port 0 is bound to a random free port
		// on start.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + server.getURI().getPort() + path).openConnection();
		// Redirects are not followed, so a test sees the 302 status and its Location header
		// itself.
		connection.setInstanceFollowRedirects(false);
		for (int i = 0; i < headers.length; i += 2) {
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		return connection;
	}

	public HttpURLConnection post(String path, String contentType, String body) throws IOException {
		HttpURLConnection connection = request(path, "Content-Type", contentType);
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			// The body is always encoded as UTF-8, whatever charset the content type names. A test
			// that declares another charset must percent-encode its bytes, as in "c=%E4".
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return connection;
	}

	public String get(String path) throws IOException {
		return body(request(path));
	}

	public static byte[] bytes(HttpURLConnection connection) throws IOException {
		// getErrorStream can return null when there is no error body. The in != null check then
		// yields an empty array, and try-with-resources skips closing a null resource.
		try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int read; in != null && (read = in.read(buffer)) != -1;) {
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		}
	}

	public static String body(HttpURLConnection connection) throws IOException {
		// Decodes as UTF-8, whatever charset the response declares.
		return new String(bytes(connection), StandardCharsets.UTF_8);
	}
}
