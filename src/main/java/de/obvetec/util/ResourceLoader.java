/*
 * Finds classpath resources and reads their timestamp, bytes and guessed MIME type through each
 * resource's URL. Every Resource method opens its own connection, so each result reflects the
 * resource at the time of the call.
 */
package de.obvetec.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Loads resources from the classpath.
 */
public class ResourceLoader {

	/**
	 * Null when the resource does not exist.
	 */
	public Resource getResource(String classpathPath) {
		// Class.getResource resolves a path without a leading slash relative to this class's
		// package, and one with a slash from the classpath root.
		URL url = ResourceLoader.class.getResource(classpathPath);
		return url == null ? null : new Resource(url);
	}

	/**
	 * One resource on the classpath.
	 */
	public static class Resource {

		private final URL url;

		private Resource(URL url) {
			this.url = url;
		}

		/**
		 * Last modified, 0 when unknown.
		 */
		public long getTimestamp() {
			try {
				URLConnection connection = url.openConnection();
				// Caching is off so a changed resource reports a fresh timestamp.
				connection.setUseCaches(false);
				long timestamp = connection.getLastModified();
				connection.getInputStream().close();
				return timestamp;
			} catch (IOException e) {
				return 0;
			}
		}

		public byte[] getData() throws IOException {
			URLConnection connection = url.openConnection();
			connection.setUseCaches(false);
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// Copies in 4096-byte chunks until read returns -1 at end of stream.
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				return out.toByteArray();
			}
		}

		/**
		 * Guessed from the content's first bytes, else from the name; null when unknown.
		 */
		public String getMimeType() {
			// Buffered because guessContentTypeFromStream needs mark and reset to peek at the
			// first bytes.
			try (InputStream in = new BufferedInputStream(url.openStream())) {
				String mimeType = URLConnection.guessContentTypeFromStream(in);
				return mimeType != null ? mimeType : URLConnection.guessContentTypeFromName(url.getPath());
			} catch (IOException e) {
				// When the stream cannot be opened, only the name is left to guess from.
				return URLConnection.guessContentTypeFromName(url.getPath());
			}
		}
	}
}
