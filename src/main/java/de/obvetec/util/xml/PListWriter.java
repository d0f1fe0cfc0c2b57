/*
 * Streams an Apple property-list XML document through one XMLWriter shared by a root instance and
 * nested Array and Dictionary writers. The root writes the XML declaration, the DOCTYPE and the
 * opening plist element on construction. Each nested container writes its start tag when
 * writeNSArrayElement or writeNSDictionaryElement creates it, and its end tag on close. A parent
 * records its open child in currentChild and refuses every write until that child is closed, so
 * the output keeps strict nesting order. The static factories return the first container directly,
 * and closing it also closes plist and ends the document.
 */
package de.obvetec.util.xml;

import de.obvetec.j2ee.ResponseHelper;
import de.obvetec.j2ee.filter.LengthCountingResponseOutputStream;
import de.obvetec.util.DateFormatter;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

public class PListWriter {

    private static final String ELEM_PLIST = "plist";
    private static final String ELEM_ARRAY = "array";
    private static final String ELEM_DICT = "dict";

    /**
     * Shared by every writer in one tree, since children take the root's reference, so all output
     * goes to one stream.
     */
    protected final XMLWriter writer;
    /**
     * The nested container still open under this writer; while it is non-null every write here
     * fails, until that child's close clears it.
     */
    private PListWriter currentChild = null;
    /**
     * The root points to itself and children point to the writer that created them; close sets it
     * to null, which marks the writer as finished.
     */
    protected PListWriter parent = this;

    /**
     * Only shares the writer and writes nothing; the creating method writes the start tag and the
     * subclass constructor sets parent.
     */
    protected PListWriter(PListWriter base) {
        this.writer = base.writer;
    }

    public PListWriter(HttpServletResponse response, String encoding) throws XMLStreamException, IOException {
        this(getStreamForResponse(response, false, encoding), encoding);
    }

    public PListWriter(OutputStream stream, String encoding) throws XMLStreamException {
        this.writer = new XMLWriter(stream, encoding);
        writer.writeStartDocument(encoding, "1.0");
        writer.writeDTD("\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
        writer.writeStartElement(ELEM_PLIST);
        writer.writeAttribute("version", "1.0");
    }

    /**
     * Content type and charset are set before the stream is obtained. When sendContentLength is
     * true the response is wrapped in LengthCountingResponseOutputStream, otherwise the servlet
     * stream itself is returned.
     */
    private static OutputStream getStreamForResponse(HttpServletResponse response, boolean sendContentLength, String encoding) throws IOException {
        response.setContentType("text/xml");
        response.setCharacterEncoding(encoding);

        if (sendContentLength) {
            return new LengthCountingResponseOutputStream(response);
        } else {
            return response.getOutputStream();
        }
    }

    public static Array createNSArrayWriter(HttpServletResponse response, String encoding) throws XMLStreamException, IOException {
        return createNSArrayWriter(response, false, encoding);
    }

    public static Array createNSArrayWriter(HttpServletResponse response, boolean sendContentLength, String encoding) throws XMLStreamException, IOException {
        return createNSArrayWriter(response, sendContentLength, false, encoding);
    }

    /**
     * The gzip header is set before the stream is taken, and GZIPOutputStream wraps the possibly
     * length-counting stream, so any counted length is that of the compressed bytes.
     */
    public static Array createNSArrayWriter(HttpServletResponse response, boolean sendContentLength, boolean useGZip, String encoding) throws XMLStreamException, IOException {
        if (useGZip) {
            ResponseHelper.setContentEncodingGZip(response);
        }
        OutputStream responseStream = getStreamForResponse(response, sendContentLength, encoding);
        if (useGZip) {
            responseStream = new GZIPOutputStream(responseStream);
        }
        return createNSArrayWriter(responseStream, encoding);
    }

    public static Dictionary createNSDictionaryWriter(HttpServletResponse response, String encoding) throws XMLStreamException, IOException {
        return createNSDictionaryWriter(response, false, encoding);
    }

    public static Dictionary createNSDictionaryWriter(HttpServletResponse response, boolean sendContentLength, String encoding) throws XMLStreamException, IOException {
        return createNSDictionaryWriter(getStreamForResponse(response, sendContentLength, encoding), encoding);
    }

    public static Array createNSArrayWriter(OutputStream out, String encoding) throws XMLStreamException, IOException {
        PListWriter instance = new PListWriter(out, encoding);
        Array array = instance.writeNSArrayElement();
        // Clearing the root's child link makes closing the returned array cascade: its close finds
        // the root with no open child and closes the root as well, writing the plist end tag and
        // ending the document.
        instance.currentChild = null;
        return array;
    }

    public static Dictionary createNSDictionaryWriter(OutputStream out, String encoding) throws XMLStreamException, IOException {
        PListWriter instance = new PListWriter(out, encoding);
        Dictionary dictionary = instance.writeNSDictionaryElement();
        // Same as for arrays: closing the returned dictionary also closes the root.
        instance.currentChild = null;
        return dictionary;
    }

    protected void writeNumber(Number v) throws XMLStreamException {
        if (v == null) {
            throw new IllegalArgumentException("number must not be null");
        }
        assertIsCurrentElement();
        // Float, Double and BigDecimal become real through doubleValue, so BigDecimal 1.10 is
        // written as 1.1 and 2.5f as 2.5; every other Number, such as Integer 42, becomes integer
        // with its toString text.
        if (v instanceof Float || v instanceof Double || v instanceof BigDecimal) {
            writer.writeSimpleElement("real", String.valueOf(v.doubleValue()));
        } else {
            writer.writeSimpleElement("integer", String.valueOf(v));
        }
    }

    protected void writeDateTime(Date d) throws XMLStreamException {
        if (d == null) {
            throw new IllegalArgumentException("date must not be null");
        }
        assertIsCurrentElement();
        // Formatted in GMT with the UK locale and a literal Z suffix, giving text of the form
        // yyyy-MM-ddTHH:mm:ssZ.
        writer.writeSimpleElement("date", DateFormatter.formatGMT("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.UK, d));
    }

    protected void writeDate(Date d) throws XMLStreamException {
        if (d == null) {
            throw new IllegalArgumentException("date must not be null");
        }
        assertIsCurrentElement();
        // Day only, through format rather than formatGMT, so the zone is whatever
        // DateFormatter.format applies; the plist type is still date.
        writer.writeSimpleElement("date", DateFormatter.format("yyyy-MM-dd", d));
    }

    protected void writeTime(Date d) throws XMLStreamException {
        if (d == null) {
            throw new IllegalArgumentException("date must not be null");
        }
        assertIsCurrentElement();
        // A time-only value is still written as a date element, in GMT to match the Z suffix.
        writer.writeSimpleElement("date", DateFormatter.formatGMT("HH:mm:ss'Z'", Locale.UK, d));
    }

    public void writeString(String str) throws XMLStreamException {
        assertIsCurrentElement();
        writer.writeSimpleElement("string", str);
    }

    public void writeBoolean(boolean value) throws XMLStreamException {
        assertIsCurrentElement();
        // Plist booleans are empty elements named after the value, so true writes <true/> and
        // false writes <false/>.
        writer.writeEmptyElement(Boolean.toString(value));
    }

    /**
     * Runs before every write, close included. An open child is reported first, then a writer
     * already closed, which has a null parent.
     */
    protected void assertIsCurrentElement() throws XMLStreamException {
        if (this.currentChild != null) {
            throw new XMLStreamException("You must first close the current child element to append new element.");
        }
        if (this.parent == null) {
            throw new XMLStreamException("This element was already closed.");
        }
    }

    public final void close() throws XMLStreamException {
        assertIsCurrentElement();
        writer.writeEndElement();
        // A nested child normally finds itself in parent.currentChild, so closeParent stays null
        // and only its end tag is written. A null currentChild means this is either the root,
        // whose parent is itself, or a factory-returned container whose root link was cleared.
        PListWriter closeParent = parent.currentChild == null ? parent : null;
        // Frees the parent for further writes and marks this writer closed, so any later call on
        // it throws.
        parent.currentChild = null;
        parent = null;
        // The root ends the document and closes the XMLWriter; a factory container recurses into
        // the root, which then takes this branch. For example closing a factory array writes
        // </array>, then root.close writes </plist> and ends the document.
        if (this == closeParent) {
            writer.writeEndDocument();
            writer.close();
        } else if (closeParent != null) {
            closeParent.close();
        }
    }

    /**
     * Registers the new array as the open child, so this writer is blocked until array.close() is
     * called.
     */
    public Array writeNSArrayElement() throws XMLStreamException {
        assertIsCurrentElement();
        writer.writeStartElement(ELEM_ARRAY);
        Array array = new Array(this);
        this.currentChild = array;
        return array;
    }

    public Dictionary writeNSDictionaryElement() throws XMLStreamException {
        assertIsCurrentElement();
        writer.writeStartElement(ELEM_DICT);
        Dictionary dictionary = new Dictionary(this);
        this.currentChild = dictionary;
        return dictionary;
    }

    /**
     * Each pair method writes a key element and then its value through this writer, so both are
     * blocked while a nested child is open. The key is written before the value's null check, so a
     * null Number or Date throws after the key element is already in the output.
     */
    public static class Dictionary extends PListWriter {

        public Dictionary(PListWriter parent) {
            super(parent);
            this.parent = parent;
        }

        private void writeKey(String key) throws XMLStreamException {
            assertIsCurrentElement();
            writer.writeSimpleElement("key", key);
        }

        public void writeStringDictPair(String key, String value) throws XMLStreamException {
            writeKey(key);
            writeString(value);
        }

        public void writeNumberDictPair(String key, Number value) throws XMLStreamException {
            writeKey(key);
            writeNumber(value);
        }

        public void writeDateTimeDictPair(String key, Date value) throws XMLStreamException {
            writeKey(key);
            writeDateTime(value);
        }

        public void writeDateDictPair(String key, Date value) throws XMLStreamException {
            writeKey(key);
            writeDate(value);
        }

        public void writeTimeDictPair(String key, Date value) throws XMLStreamException {
            writeKey(key);
            writeTime(value);
        }

        public void writeBooleanDictPair(String key, boolean value) throws XMLStreamException {
            writeKey(key);
            writeBoolean(value);
        }

        /**
         * Returns the nested array; this dictionary takes no more pairs until that array is
         * closed.
         */
        public Array writeArrayPair(String key) throws XMLStreamException {
            writeKey(key);
            return writeNSArrayElement();
        }

        public Dictionary writeDictionaryPair(String key) throws XMLStreamException {
            writeKey(key);
            return writeNSDictionaryElement();
        }
    }

    /**
     * Only changes visibility: writeNumber and writeDate become public while writeDateTime and
     * writeTime stay protected, and each override just delegates.
     */
    public static class Array extends PListWriter {

        protected Array(PListWriter parent) {
            super(parent);
            this.parent = parent;
        }

        @Override
        public void writeNumber(Number value) throws XMLStreamException {
            super.writeNumber(value);
        }

        @Override
        protected void writeDateTime(Date value) throws XMLStreamException {
            super.writeDateTime(value);
        }

        @Override
        public void writeDate(Date value) throws XMLStreamException {
            super.writeDate(value);
        }

        @Override
        protected void writeTime(Date value) throws XMLStreamException {
            super.writeTime(value);
        }
    }
}
