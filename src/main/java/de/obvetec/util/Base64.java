package de.obvetec.util;

/**
 * Standard Base64, handing on to java.util.Base64.
 */
public class Base64 {

	public static byte[] decode(String data) {
		return java.util.Base64.getDecoder().decode(data);
	}
}
