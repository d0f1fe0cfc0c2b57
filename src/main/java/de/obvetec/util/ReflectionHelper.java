package de.obvetec.util;

/**
 * Creates instances by class name.
 */
public class ReflectionHelper {

	/**
	 * Loads the class and calls its public no-argument constructor.
	 */
	public static Object getInstance(String className) throws Exception {
		return Class.forName(className).getConstructor().newInstance();
	}
}
