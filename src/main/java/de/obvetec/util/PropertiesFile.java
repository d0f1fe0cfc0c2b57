package de.obvetec.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A properties file on the classpath, empty when absent. It is read again when asked after
 * checkIntervalMillis have passed.
 */
public class PropertiesFile {

	private static final ErrorLogger logger = ErrorLogger.getLogger(PropertiesFile.class);

	private final String classpathResource;
	private final long checkIntervalMillis;
	private Properties properties;
	private long loadTime;

	public PropertiesFile(String classpathResource, long checkIntervalMillis) {
		this.classpathResource = classpathResource;
		this.checkIntervalMillis = checkIntervalMillis;
	}

	public PropertiesGroup getPropertiesGroup(String prefix) {
		return new PropertiesGroup(this, prefix);
	}

	/**
	 * The properties as they are now.
	 */
	synchronized Properties getProperties() {
		if (properties == null || System.currentTimeMillis() - loadTime >= checkIntervalMillis) {
			Properties loaded = new Properties();
			try (InputStream in = PropertiesFile.class.getResourceAsStream(classpathResource)) {
				if (in != null) {
					loaded.load(in);
				}
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
			properties = loaded;
			loadTime = System.currentTimeMillis();
		}
		return properties;
	}
}
