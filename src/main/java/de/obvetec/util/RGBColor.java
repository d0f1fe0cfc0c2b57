package de.obvetec.util;

import java.text.ParseException;

/**
 * A color of red, green and blue, each 0 to 255.
 */
public class RGBColor {

	private final int red, green, blue;

	private RGBColor(int red, int green, int blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	/**
	 * Six hex digits in any case, with an optional leading '#'. Anything else is a ParseException.
	 */
	public static RGBColor parse(String color) throws ParseException {
		String hex = color.startsWith("#") ? color.substring(1) : color;
		if (!hex.matches("[0-9a-fA-F]{6}")) {
			throw new ParseException("no color: " + color, 0);
		}
		int rgb = Integer.parseInt(hex, 16);
		return new RGBColor(rgb >> 16, (rgb >> 8) & 0xff, rgb & 0xff);
	}

	public int getRed() {
		return red;
	}

	public int getGreen() {
		return green;
	}

	public int getBlue() {
		return blue;
	}
}
