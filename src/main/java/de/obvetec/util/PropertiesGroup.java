/*
 * Reads the keys of one PropertiesFile that share a prefix, asking the file for its current
 * properties on every lookup, so a reload shows at once.
 */
package de.obvetec.util;

import java.util.Properties;

/**
 * The keys of a PropertiesFile under "prefix.".
 */
public class PropertiesGroup {

	private final PropertiesFile file;
	private final String prefix;

	PropertiesGroup(PropertiesFile file, String prefix) {
		this.file = file;
		// The dot is added here, so prefix "a" and key "b" look up "a.b".
		this.prefix = prefix + '.';
	}

	/**
	 * The value of "prefix.key" or null.
	 */
	public String get(String key) {
		return file.getProperties().getProperty(prefix + key);
	}

	public String getIgnoreCase(String key) {
		String name = prefix + key;
		Properties properties = file.getProperties();
		// Scans every name, since Properties has no case-insensitive lookup.
		for (String propertyName : properties.stringPropertyNames()) {
			if (propertyName.equalsIgnoreCase(name)) {
				return properties.getProperty(propertyName);
			}
		}
		return null;
	}

	public int getInt(String key, int def) {
		return Numbers.parseInt(get(key), def);
	}

	/**
	 * The group "prefix.sub".
	 */
	public PropertiesGroup getPropertiesGroup(String sub) {
		// prefix already ends in a dot, so sub "c" under group "a" gives prefix "a.c.".
		return new PropertiesGroup(file, prefix + sub);
	}
}
