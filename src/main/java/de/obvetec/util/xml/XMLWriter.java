/*
 * Keeps one StAX stream writer in a State object that writers made by the copy constructor share,
 * so a subclass can write into the same stream with one element depth and one root flag. Every
 * element-starting method goes through checkTopLevel, which treats depth 0 as top level. Start and
 * end element move depth; empty and simple elements leave it unchanged, since they close within
 * the call. close ends the StAX writer, then the stream.
 */
package de.obvetec.util.xml;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes XML to a stream through a javax.xml.stream XMLStreamWriter. Unless fragments are allowed,
 * a second top-level element is refused.
 */
public class XMLWriter {

	/**
	 * Shared by writers made with the copy constructor.
	 */
	private static class State {
		private final OutputStream outStream;
		private final XMLStreamWriter writer;
		private final boolean xhtmlFragmentsAllowed;
		private int depth = 0;
		private boolean rootWritten = false;

		private State(OutputStream outStream, String encoding, boolean xhtmlFragmentsAllowed) throws XMLStreamException {
			this.outStream = outStream;
			// A null encoding means UTF-8, and this name also tells the factory how to encode the
			// bytes.
			this.writer = XMLOutputFactory.newInstance().createXMLStreamWriter(outStream, encoding == null ? "UTF-8" : encoding);
			this.xhtmlFragmentsAllowed = xhtmlFragmentsAllowed;
		}
	}

	private final State state;

	public XMLWriter(OutputStream outStream) throws XMLStreamException {
		this(outStream, null);
	}

	public XMLWriter(OutputStream outStream, String encoding) throws XMLStreamException {
		this(outStream, encoding, false);
	}

	public XMLWriter(OutputStream outStream, String encoding, boolean xhtmlFragmentsAllowed) throws XMLStreamException {
		this.state = new State(outStream, encoding, xhtmlFragmentsAllowed);
	}

	/**
	 * Shares the underlying writer and state of the given writer.
	 */
	protected XMLWriter(XMLWriter xmlWriter) {
		// The same State object, not a copy: depth and the root flag change for both writers.
		this.state = xmlWriter.state;
	}

	/**
	 * The encoding may be null.
	 */
	public void writeStartDocument(String encoding, String version) throws XMLStreamException {
		if (encoding == null) {
			state.writer.writeStartDocument(version);
		} else {
			state.writer.writeStartDocument(encoding, version);
		}
	}

	public void writeDTD(String dtd) throws XMLStreamException {
		state.writer.writeDTD(dtd);
	}

	public void writeStartElement(String name) throws XMLStreamException {
		checkTopLevel();
		state.writer.writeStartElement(name);
		state.depth++;
	}

	public void writeEndElement() throws XMLStreamException {
		state.writer.writeEndElement();
		// Each start must be paired with one end, or the top-level check counts the wrong level.
		state.depth--;
	}

	public void writeEmptyElement(String name) throws XMLStreamException {
		checkTopLevel();
		state.writer.writeEmptyElement(name);
	}

	private void checkTopLevel() throws XMLStreamException {
		// Example: after start "html" the depth is 1, so a "body" start passes unchecked; after
		// html's end the depth is 0 again and a second top-level element throws unless fragments
		// are allowed.
		if (state.depth == 0) {
			if (state.rootWritten && !state.xhtmlFragmentsAllowed) {
				throw new XMLStreamException("only one top-level element allowed");
			}
			state.rootWritten = true;
		}
	}

	public void writeAttribute(String name, String value) throws XMLStreamException {
		state.writer.writeAttribute(name, value);
	}

	public void writeCharacters(String text) throws XMLStreamException {
		state.writer.writeCharacters(text);
	}

	public void writeEntityRef(String name) throws XMLStreamException {
		state.writer.writeEntityRef(name);
	}

	public void writeCData(String data) throws XMLStreamException {
		state.writer.writeCData(data);
	}

	public void writeComment(String comment) throws XMLStreamException {
		state.writer.writeComment(comment);
	}

	/**
	 * Start tag, text and end tag.
	 */
	public void writeSimpleElement(String name, String content) throws XMLStreamException {
		checkTopLevel();
		state.writer.writeStartElement(name);
		// writeCharacters escapes markup characters in the content.
		state.writer.writeCharacters(content);
		state.writer.writeEndElement();
	}

	public void writeEndDocument() throws XMLStreamException {
		state.writer.writeEndDocument();
	}

	/**
	 * Closes the writer and the underlying stream.
	 */
	public void close() throws XMLStreamException {
		state.writer.close();
		try {
			// Closed separately because closing the StAX writer need not close the stream; the
			// IOException is wrapped so callers see only XMLStreamException.
			state.outStream.close();
		} catch (IOException e) {
			throw new XMLStreamException(e);
		}
	}
}
