/*
 * Checks the XHTML writers against literal markup. The cases are a full document with doctype
 * written to a stream, attributes buffered on an open start tag, element writers that guard their
 * own nesting, and the single-root rule that fragment mode lifts.
 */
package de.obvetec.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;

import javax.xml.stream.XMLStreamException;

import org.junit.Test;

public class XHTMLWriterTest {

	@Test
	public void writesADocumentToAStream() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XHTMLWriter writer = new XHTMLWriter(out, "UTF-8");
		writer.writeStartDocument("UTF-8");
		writer.writeHeadStart();
		// A null type still yields a text/javascript script with the src attribute and an explicit
		// end tag.
		writer.writeScriptElement(null, "/a.js");
		writer.writeEndElement();
		writer.writeBodyStart("page");
		// The null among the class names is skipped, so the class becomes "a b".
		writer.writeDivStart("d", "a", null, "b");
		// Each line is escaped, and the lines are separated by br elements.
		writer.writeTextLines("x < y", "\u00e4");
		writer.writeEndElement();
		writer.writeEndElement();
		writer.writeEndDocument();
		writer.close();
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n"
				+ "<html><head><script type=\"text/javascript\" src=\"/a.js\"></script></head>"
				+ "<body class=\"page\"><div id=\"d\" class=\"a b\">x &lt; y<br/>\u00e4</div></body></html>", out.toString("UTF-8"));
	}

	@Test
	public void bufferedAttributesAreJoinedAndRefusedAfterTheTag() throws Exception {
		XHTMLStringWriter writer = XHTMLStringWriter.createInstance("UTF-8");
		writer.writeStartElement("div");
		// Attributes stay buffered until content arrives. Repeated class values join with spaces,
		// and each style value ends in a semicolon.
		writer.addAttribute("class", "a");
		writer.addStyleAttribute("color:red");
		writer.addAttribute("class", "b", "c");
		writer.addAttribute("style", XHTMLWriter.STYLE_DISPLAY_NONE);
		// Writing text closes the start tag, so any later attribute is refused with
		// IllegalStateException.
		writer.writeCharacters("text");
		try {
			writer.addAttribute("class", "late");
			fail("attribute added after the tag was closed");
		} catch (IllegalStateException expected) {
			// refused
		}
		writer.writeStartElement("i");
		writer.addAttribute("class", "d");
		writer.writeCData("x < y");
		writer.writeEndElement();
		writer.writeEndElement();
		writer.close();
		assertEquals("<div class=\"a b c\" style=\"color:red;display:none;\">text<i class=\"d\"><![CDATA[x < y]]></i></div>", writer.toString());
	}

	@Test
	public void elementWritersCloseTheirOwnElement() throws Exception {
		XHTMLStringWriter writer = XHTMLStringWriter.createInstance("UTF-8");
		XHTMLElementWriter div = writer.createDivStart("outer");
		XHTMLElementWriter span = div.createSpanStart(null, "inner");
		span.writeNbsp();
		try {
			// An element writer refuses to close while a child it created is still open.
			div.closeElement();
			fail("closed with an open child");
		} catch (IllegalStateException expected) {
			// the span is still open
		}
		span.closeElement();
		div.closeElement();
		try {
			div.closeElement();
			fail("closed twice");
		} catch (IllegalStateException expected) {
			// already closed
		}
		writer.close();
		assertEquals("<div id=\"outer\"><span class=\"inner\">&nbsp;</span></div>", writer.toString());
	}

	@Test
	public void aSecondTopLevelElementNeedsFragments() throws Exception {
		XHTMLStringWriter writer = XHTMLStringWriter.createInstance("UTF-8");
		writer.writeSimpleElement("p", "one");
		try {
			// Without fragment mode, a second top-level element raises XMLStreamException.
			writer.writeStartElement("p");
			fail("second top-level element written");
		} catch (XMLStreamException expected) {
			// a document has one root
		}
		// The true argument turns on fragment mode, which allows sibling top-level elements.
		XHTMLStringWriter fragments = XHTMLStringWriter.createInstance("UTF-8", true);
		fragments.writeSimpleElement("p", "one");
		fragments.writeSimpleElement("p", "two");
		fragments.close();
		assertEquals("<p>one</p><p>two</p>", fragments.toString());
	}
}
