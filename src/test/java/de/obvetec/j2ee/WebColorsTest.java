/*
 * Checks the lookup between web color names and six-digit hex values, and the parsing of names and
 * "#" hex strings into RGB components. Names match regardless of case, and hex lookups take no
 * "#". parseColor returns null for null and throws ParseException for text that is neither a name
 * nor hex.
 */
package de.obvetec.j2ee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.obvetec.util.RGBColor;

import java.text.ParseException;

import org.junit.Test;

public class WebColorsTest {

	@Test
	public void namesToHexAndBack() {
		assertEquals("000080", WebColors.getHexValue("NaVy"));
		assertEquals("F0F8FF", WebColors.getHexValue("aliceblue"));
		assertNull(WebColors.getHexValue("nocolor"));
		assertEquals("Lime", WebColors.getColorName("00ff00"));
		// getColorName rejects a leading "#"; only parseColor accepts it.
		assertNull(WebColors.getColorName("#00ff00"));
		assertTrue(WebColors.isValidColorName("ALICEBLUE"));
		assertTrue(WebColors.isValidBasicColor("Red"));
		assertFalse(WebColors.isValidBasicColor("AliceBlue"));
		assertTrue(WebColors.getAllColorNames().contains("AliceBlue"));
		// There are sixteen basic names. AliceBlue is a valid name but not a basic one.
		assertEquals(16, WebColors.getBasicColorNames().size());
	}

	@Test
	public void parseColorTakesNamesAndHex() throws Exception {
		RGBColor red = WebColors.parseColor("red");
		assertEquals(255, red.getRed());
		assertEquals(0, red.getGreen() + red.getBlue());
		// Hex digits of either case are accepted: 0a, 0B and 0c give 10, 11 and 12.
		RGBColor hex = WebColors.parseColor("#0a0B0c");
		assertEquals(10, hex.getRed());
		assertEquals(11, hex.getGreen());
		assertEquals(12, hex.getBlue());
		assertNull(WebColors.parseColor(null));
		try {
			WebColors.parseColor("nocolor");
			fail("parsed nocolor");
		} catch (ParseException expected) {
			// no color
		}
	}
}
