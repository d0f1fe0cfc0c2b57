/*
 * Collects XHTML output in an in-memory byte buffer and returns it as text from toString, decoded
 * with the encoding given at creation.
 */
package de.obvetec.util.xml;

import de.obvetec.util.ErrorLogger;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.stream.XMLStreamException;

public class XHTMLStringWriter extends XHTMLWriter {

	private static final ErrorLogger logger = ErrorLogger.getLogger(XHTMLStringWriter.class);
	
	private final ByteArrayOutputStream baos;
	private String enc;

	/**
	 * Fragments are not allowed here; the two-argument factory takes that flag.
	 */
	public static XHTMLStringWriter createInstance(String encoding) throws XMLStreamException {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		return new XHTMLStringWriter(outStream, encoding, false);
	}

	public static XHTMLStringWriter createInstance(String encoding, boolean xhtmlFragmentsAllowed) throws XMLStreamException {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		return new XHTMLStringWriter(outStream, encoding, xhtmlFragmentsAllowed);
	}
	
	private XHTMLStringWriter(ByteArrayOutputStream baos, String encoding, boolean xhtmlFragmentsAllowed) throws XMLStreamException {
		super(baos, encoding, xhtmlFragmentsAllowed);
		this.baos = baos;
		this.enc = encoding;
	}
	
	@Override
	public String toString() {
		try {
			// A null encoding decodes with the platform default charset; an unsupported encoding
			// name is logged and also falls back to that default.
			return this.enc==null?baos.toString():baos.toString(enc);
		} catch (UnsupportedEncodingException e) {
			logger.error(e.getMessage(), e);
			return baos.toString();
		}
	}
	
	
}
