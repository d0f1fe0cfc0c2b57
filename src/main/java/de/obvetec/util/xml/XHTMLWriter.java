/*
 * Writes XHTML pages through the XMLWriter base class and adds helpers for forms, inputs, scripts,
 * links, labels and layout blocks. Attributes given to addAttribute are not written at once; they
 * are collected per name in an AttributesState. Every override that ends a start tag or writes
 * content first calls handleTagEnd, which writes that buffer and clears it. A flag in the same
 * state allows addAttribute only while a start or empty tag is still open, so buffered attributes
 * must be added right after the element call and before any text, child or end tag. The create*
 * methods return an XHTMLElementWriter built from this writer, and the copy constructor shares the
 * attribute state so both write into one buffer.
 */
package de.obvetec.util.xml;

import de.obvetec.util.ListMap;
import de.obvetec.util.Strings;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

/**
 * Each method that writes anything other than an attribute first flushes the buffered attributes,
 * so they end up on the tag that is still open in the underlying stream.
 */
public class XHTMLWriter extends XMLWriter
{
    // -------------------------------------- constants

    public static final String STYLE_DISPLAY_NONE = "display:none;";


    // -------------------------------------- state

    static class AttributesState
    {
        /**
         * Maps each attribute name to all values added for it; the values of one name are later
         * joined into a single attribute, separated by ';' for style and by a space for any other
         * name.
         */
        private ListMap<String, String> attributes = new ListMap<>(2);
        /**
         * True only between a start or empty element call and the next text, entity, CDATA,
         * comment or end tag; it starts false, so addAttribute fails before the first element.
         */
        private boolean addAttributeAllowed = false;
    }


    // -------------------------------------- fields

    private final AttributesState attrState;


    // -------------------------------------- create

    public XHTMLWriter(OutputStream outStream) throws XMLStreamException
    {
        super(outStream);
        // Each writer made from a stream gets its own empty attribute buffer.
        this.attrState = new AttributesState();
    }

    public XHTMLWriter(OutputStream outStream, String encoding) throws XMLStreamException
    {
        super(outStream, encoding);
        this.attrState = new AttributesState();
    }

    public XHTMLWriter(OutputStream outStream, String encoding, boolean xhtmlFragmentsAllowed) throws XMLStreamException
    {
        super(outStream, encoding, xhtmlFragmentsAllowed);
        this.attrState = new AttributesState();
    }

    /**
     * Shares the attribute state rather than copying it, so attributes added through the new
     * writer and through the given one go into the same buffer and obey the same flag.
     */
    XHTMLWriter(XHTMLWriter xhtmlWriter)
    {
        super(xhtmlWriter);
        this.attrState = xhtmlWriter.attrState;
    }

    public static XHTMLWriter createXHTMLWriter(
        HttpServletResponse	response,
        String				encoding
    )
        throws XMLStreamException, IOException
    {
        return createXHTMLWriter(response, encoding, false);
    }

    /**
     * Sets the content type and character encoding before taking the output stream, since response
     * headers cannot change once bytes have been sent; the same encoding is passed to the writer
     * so the declared and actual charset agree.
     */
    public static XHTMLWriter createXHTMLWriter(
        HttpServletResponse	response,
        String				encoding,
        boolean				xhtmlFragmentsAllowed
    )
        throws XMLStreamException, IOException
    {
        response.setContentType("text/html");
        response.setCharacterEncoding(encoding);
        return new XHTMLWriter(response.getOutputStream(), encoding, xhtmlFragmentsAllowed);
    }

    // -------------------------------------- XML elements and attributes


    public void writeStartDocument() throws XMLStreamException
    {
        // Passes null as the encoding and leaves its handling to the overload and the base writer.
        writeStartDocument(null);
    }

    /**
     * Writes the XML declaration with version 1.0, a line break, the XHTML 1.0 Transitional
     * DOCTYPE, another line break and the opening html tag; writeEndDocument relies on that html
     * element being open.
     */
    public void writeStartDocument(String encoding) throws XMLStreamException
    {
        super.writeStartDocument(encoding, "1.0");
        super.writeCharacters("\n");
        writeDTD("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">");
        super.writeCharacters("\n");
        writeStartElement("html");
    }

    /**
     * Closes the innermost open element, which is html only if every element opened after it has
     * already been closed, then ends the document.
     */
    @Override
    public void writeEndDocument() throws XMLStreamException
    {
        writeEndElement();
        super.writeEndDocument();
    }

    /**
     * Pending attributes are flushed before the new tag starts so they stay on the previous
     * element; after that, attributes may be added to the new one.
     */
    @Override
    public void writeStartElement(String name) throws XMLStreamException
    {
        handleTagEnd();
        super.writeStartElement(name);
        attrState.addAttributeAllowed = true;
    }

    public XHTMLElementWriter createStartElement(String name) throws XMLStreamException
    {
        writeStartElement(name);
        return new XHTMLElementWriter(this);
    }

    /**
     * The flush must come before the end tag, because once the element is closed its attributes
     * can no longer be written; the flag is then cleared so addAttribute throws until the next
     * start or empty element.
     */
    @Override
    public void writeEndElement() throws XMLStreamException
    {
        handleTagEnd();
        super.writeEndElement();
        attrState.addAttributeAllowed = false;
    }

    /**
     * An empty element still accepts added attributes until the next call closes it.
     */
    @Override
    public void writeEmptyElement(String name) throws XMLStreamException
    {
        handleTagEnd();
        super.writeEmptyElement(name);
        attrState.addAttributeAllowed = true;
    }

    /**
     * Only flushes pending attributes; the add-attribute flag keeps its value.
     */
    @Override
    public void writeSimpleElement(String name, String content) throws XMLStreamException
    {
        handleTagEnd();
        super.writeSimpleElement(name, content);
    }

    /**
     * Text closes the start tag, so attributes are flushed first and cannot be added afterwards.
     */
    @Override
    public void writeCharacters(String string) throws XMLStreamException
    {
        handleTagEnd();
        super.writeCharacters(string);
        attrState.addAttributeAllowed = false;
    }

    @Override
    public void writeEntityRef(String string) throws XMLStreamException
    {
        handleTagEnd();
        super.writeEntityRef(string);
        attrState.addAttributeAllowed = false;
    }

    /**
     * Flushes any attributes still pending so they are not lost when the stream closes.
     */
    @Override
    public void close() throws XMLStreamException
    {
        handleTagEnd();
        super.close();
    }

    @Override
    public void writeCData(String data) throws XMLStreamException
    {
        handleTagEnd();
        super.writeCData(data);
        attrState.addAttributeAllowed = false;
    }

    @Override
    public void writeComment(String comment) throws XMLStreamException
    {
        handleTagEnd();
        super.writeComment(comment);
        attrState.addAttributeAllowed = false;
    }


    // -------------------------------------- XHTML elements and attributes

    public void writeOptionalAttribute(String name, String value) throws XMLStreamException
    {
        // A null value drops the attribute entirely rather than writing it.
        if (value != null)
            writeAttribute(name, value);
    }

    /**
     * Writes a script element of type text/javascript, adds id and src only when they are
     * non-null, and separates body lines with br elements.
     */
    public void writeScriptElement(String id, String src, String... body) throws XMLStreamException
    {
        writeStartElement("script");
        if (id != null)
            writeAttribute("id", id);
        writeAttribute("type", "text/javascript");
        if (src != null)
            writeAttribute("src", src);
        // A null body, a zero-length body and a body whose only entry is null all count as empty;
        // empty text is then written so the element gets an explicit end tag. For example, {null}
        // takes this branch while {"a", null} goes to writeTextLines.
        if (body == null || (body.length == 1 ? body[0] == null : body.length == 0)) {
            // always use end tag
            writeCharacters("");
        } else {
            writeTextLines(body);
        }
        writeEndElement();
    }

    /**
     * Leaves the form open; the caller writes its content and the end tag.
     */
    public void writeFormStart(String formName, String action, String method) throws XMLStreamException
    {
        writeStartElement("form");
        writeAttribute("name", formName);
        writeAttribute("action", action);
        writeAttribute("method", method);
    }

    public XHTMLElementWriter createFormStart(String formName, String action, String method) throws XMLStreamException
    {
        writeFormStart(formName, action, method);
        return new XHTMLElementWriter(this);
    }

    /**
     * Writes an empty input element; id is left out when null, while type, name and value are
     * always passed to writeAttribute.
     */
    public void writeInputElement(String type, String id, String name, String value) throws XMLStreamException
    {
        writeEmptyElement("input");
        writeAttribute("type", type);
        writeIdAttribute(id);
        writeAttribute("name", name);
        writeAttribute("value", value);
    }

    public void writeHiddenElement(String id, String name, String value) throws XMLStreamException
    {
        writeInputElement("hidden", id, name, value);
    }

    /**
     * Uses one string as both id and name, e.g. writeHiddenElement("step", "2") gives id="step"
     * name="step" value="2".
     */
    public void writeHiddenElement(String idAndName, String value) throws XMLStreamException
    {
        writeInputElement("hidden", idAndName, idAndName, value);
    }

    /**
     * Adds class and the size limits to the input just written, while that input tag is still open
     * for attributes.
     */
    public void writeTextInputElement(String id, String name, String value, String className, int size, int maxLength) throws XMLStreamException
    {
        writeInputElement("text", id, name, value);
        writeClassAttribute(className);
        // A size or maxLength of zero or less leaves the attribute out.
        if (size > 0)
            writeAttribute("size", Integer.toString(size));
        if (maxLength > 0)
            writeAttribute("maxlength", Integer.toString(maxLength));
    }

    /**
     * Opens a button of type button; name and value are skipped when null, and the element stays
     * open for content and an end tag.
     */
    public void writeButtonStart(String id, String name, String value) throws XMLStreamException
    {
        writeStartElement("button");
        writeAttribute("type", "button");
        writeIdAttribute(id);
        if (name != null)
            writeAttribute("name", name);
        if (value != null)
            writeAttribute("value", value);
    }

    /**
     * A null id and null class entries are skipped; the class names are joined with spaces.
     */
    public void writeDivStart(String divId, String... divClasses) throws XMLStreamException
    {
        writeStartElement("div");
        writeIdAttribute(divId);
        writeClassAttribute(divClasses);
    }

    public XHTMLElementWriter createDivStart(String divId, String... divClasses) throws XMLStreamException
    {
        writeDivStart(divId, divClasses);
        return new XHTMLElementWriter(this);
    }

    public void writeSpanStart(String id, String... classes) throws XMLStreamException
    {
        writeStartElement("span");
        writeIdAttribute(id);
        writeClassAttribute(classes);
    }

    public XHTMLElementWriter createSpanStart(String id, String... classes) throws XMLStreamException
    {
        writeSpanStart(id, classes);
        return new XHTMLElementWriter(this);
    }

    /**
     * Writes the id only when it is non-null.
     */
    private void writeIdAttribute(String id) throws XMLStreamException
    {
        if (id != null) {
            writeAttribute("id", id);
        }
    }

    public void writeStyleAttribute(String style) throws XMLStreamException
    {
        writeAttribute("style", style);
    }

    /**
     * Buffers a style value instead of writing it, so several calls on one element merge;
     * "color:red" and "width:1px" become style="color:red;width:1px" when the tag is closed.
     */
    public void addStyleAttribute(String style)
            throws XMLStreamException
    {
        addAttribute("style", style);
    }

    /**
     * The values are buffered and written at the next call that closes the start tag, after any
     * attributes written directly with writeAttribute.
     */
    public void addAttribute(String name, String... values)
    {
        // Returns before the state check, so a null or empty value list is ignored even when
        // adding is not allowed.
        if (values == null || values.length == 0)
            return;
        // Fails once text, an end tag or similar output has closed the start tag, and before any
        // element has been started.
        if (!attrState.addAttributeAllowed)
            throw new IllegalStateException("add attribute not allowed after closed tag");
        for (String value : values) {
            attrState.attributes.put(name, value);
        }
    }

    public void writeStartElement(String name, String id, String... classes) throws XMLStreamException
    {
        writeStartElement(name);
        writeIdAttribute(id);
        writeClassAttribute(classes);
    }

    public void writeDisabledAttribute(boolean disable) throws XMLStreamException
    {
        if (disable)
            writeAttribute("disabled", "disabled");
    }

    public void writeOnMouseOverAttribute(String onMouseOver) throws XMLStreamException
    {
        writeOptionalAttribute("onmouseover", onMouseOver);
    }

    public void writeOnMouseOutAttribute(String onMouseOut) throws XMLStreamException
    {
        writeOptionalAttribute("onmouseout", onMouseOut);
    }

    public void writeOnClickAttribute(String onclick) throws XMLStreamException
    {
        writeOptionalAttribute("onclick", onclick);
    }

    public void writeClassAttribute(String... classes) throws XMLStreamException
    {
        writeAttributeValues("class", ' ', classes);
    }

    /**
     * Writes one attribute whose value joins the non-null values with delim; nothing is written
     * when the array is null or empty or holds only nulls.
     */
    private void writeAttributeValues(String attrName, char delim, String... values) throws XMLStreamException
    {
        if (values == null)
            return;
        
        // A single value is written as it is, with no join.
        if (values.length == 1) {
            if (values[0] != null)
                writeAttribute(attrName, values[0]);
        } else if (values.length > 1) {
            StringBuilder valuesBuffer = new StringBuilder();
            boolean hasValues = false;
            for (String divClass : values) {
                if (divClass != null) {
                    // The delimiter goes only between kept values, so {"a", null, "b"} with ' '
                    // yields "a b", with no leading or doubled separator.
                    if (hasValues)
                        valuesBuffer.append(delim);
                    valuesBuffer.append(divClass);
                    hasValues = true;
                }
            }
            if (hasValues)
                writeAttribute(attrName, valuesBuffer.toString());
        }
    }

    public void writeTitleAttribute(String title) throws XMLStreamException
    {
        writeOptionalAttribute("title", title);
    }

    public void writeImg(String src, String alt) throws XMLStreamException
    {
        writeEmptyElement("img");
        writeAttribute("src", src);
        writeOptionalAttribute("alt", alt);
    }

    /**
     * A height of zero or less leaves the attribute out.
     */
    public void writeImg(String src, String alt, int height) throws XMLStreamException
    {
        writeImg(src, alt);
        if (height > 0)
            writeAttribute("height", Integer.toString(height));
    }

    public void writeScriptLink(String onclick, String label, String... classes) throws XMLStreamException
    {
        writeStartElement("a");
        // The href only calls noop(); the actual action comes from the onclick attribute.
        writeAttribute("href", "javascript:noop()");
        writeOnClickAttribute(onclick);
        writeClassAttribute(classes);
        writeTextLines(label);
        writeEndElement();
    }

    public void writeScriptLabel(String label, String onclick, String... classes) throws XMLStreamException
    {
        writeStartElement("label");
        writeOnClickAttribute(onclick);
        writeClassAttribute(classes);
        writeTextLines(label);
        writeEndElement();
    }

    public void writeScriptSpan(String onclick, String... classes) throws XMLStreamException
    {
        writeSpanStart(null, classes);
        writeOnClickAttribute(onclick);
        writeEndElement();
    }

    public void writeScriptDiv(String divId, String onclick, String... classes) throws XMLStreamException
    {
        writeDivStart(divId, classes);
        writeOnClickAttribute(onclick);
        writeEndElement();
    }

    public void writeScriptTextDiv(String divId, String onclick, String text) throws XMLStreamException
    {
        writeDivStart(divId);
        writeOnClickAttribute(onclick);
        writeCharacters(text);
        writeEndElement();
    }

    /**
     * Passing an empty alt writes alt with an empty value, and a height of 0 leaves height out.
     */
    public void writeScriptImg(String src, String onclick, String title, String... classes) throws XMLStreamException
    {
        writeImg(src, "", 0);
        writeClassAttribute(classes);
        writeOptionalAttribute("title", title);
        writeOnClickAttribute(onclick);
    }

    /**
     * Writes an a element with href, an optional target and the label as text, then closes it at
     * once.
     */
    public void writeLink(String href, String target, String label) throws XMLStreamException
    {
        writeLinkStart(href, target);
        writeCharacters(label);
        writeEndElement();
    }

    public void writeLinkStart(String href, String target) throws XMLStreamException
    {
        writeStartElement("a");
        writeAttribute("href", href);
        if (target != null)
            writeAttribute("target", target);
    }

    /**
     * Writes each line as text with a br between lines but none before the first or after the
     * last; {"a","b","c"} gives a, br, b, br, c.
     */
    public void writeTextLines(String... textLines) throws XMLStreamException
    {
        if (textLines == null || textLines.length == 0)
            return;
        
        writeCharacters(textLines[0]);
        for (int i = 1; i < textLines.length; i++) {
            writeBreak();
            writeCharacters(textLines[i]);
        }
    }

    public void writeBreak() throws XMLStreamException
    {
        writeEmptyElement("br");
    }

    public void writeSimpleElement(String name, String... body) throws XMLStreamException
    {
        writeStartElement(name);
        writeTextLines(body);
        writeEndElement();
    }

    public void writeSimpleElement(String name, String[] body, String... classes) throws XMLStreamException
    {
        writeStartElement(name);
        writeClassAttribute(classes);
        writeTextLines(body);
        writeEndElement();
    }

    public void writeSimpleHtmlElement(String name, String body, String id, String... classes) throws XMLStreamException
    {
        writeStartElement(name);
        writeIdAttribute(id);
        writeClassAttribute(classes);
        writeCharacters(body);
        writeEndElement();
    }

    /**
     * Absent content, or a single empty entry, writes a non-breaking space so the label always has
     * content.
     */
    public void writeLabel(String forId, String... content) throws XMLStreamException
    {
        writeLabelStart(forId);
        if (content == null || content.length == 0 || (content.length == 1 && Strings.isEmpty(content[0]))) {
            writeNbsp();
        } else {
            writeTextLines(content);
        }
        writeEndElement();
    }

    public void writeLabelStart(String forId) throws XMLStreamException
    {
        writeStartElement("label");
        if (forId != null)
            writeAttribute("for", forId);
    }

    /**
     * Writes a non-breaking space entity in place of each space, so "a b" becomes a, nbsp, b.
     */
    public void writeCharactersWithNbsp(String string) throws XMLStreamException
    {
        List<String> stringList = Strings.split(string, ' ');
        for (int i = 0; i < stringList.size(); i++) {
            if (i > 0)
                writeNbsp();
            String s = stringList.get(i);
            writeCharacters(s);
        }
    }

    public void writeNbsp() throws XMLStreamException
    {
        writeEntityRef("nbsp");
    }

    public void writeHeadStart() throws XMLStreamException
    {
        writeStartElement("head");
    }

    public XHTMLElementWriter createHeadStart() throws XMLStreamException
    {
        writeHeadStart();
        return new XHTMLElementWriter(this);
    }

    public void writeBodyStart(String... classes) throws XMLStreamException
    {
        writeStartElement("body");
        writeClassAttribute(classes);
    }

    public XHTMLElementWriter createBodyStart(String... classes) throws XMLStreamException
    {
        writeBodyStart(classes);
        return new XHTMLElementWriter(this);
    }

    /**
     * The script code goes through writeCharacters as ordinary text, unlike
     * writeJavaScriptBlockUnescaped, which wraps it in a comment.
     */
    public void writeJavaScriptBlock(String scriptCode) throws XMLStreamException
    {
        writeStartElement("script");
        writeAttribute("type", "text/javascript");
        writeCharacters(scriptCode);
        writeEndElement();
    }

    public void writeJavaScriptBlockUnescaped(String scriptCode) throws XMLStreamException
    {
        writeStartElement("script");
        writeAttribute("type", "text/javascript");
        // The code is written as comment content rather than as text; the leading newline moves it
        // off the line with the opening comment marker, and the trailing "// " turns the closing
        // marker into a script line comment.
        writeComment("\n" + scriptCode + "\n// ");
        writeEndElement();
    }

    /**
     * Called by every override that ends a start tag or writes content; it writes the buffered
     * attributes and clears them.
     */
    protected void handleTagEnd() throws XMLStreamException
    {
        writeAttributes();
    }

    private void writeAttributes() throws XMLStreamException
    {
        for (Map.Entry<String, List<String>> attributeEntry : attrState.attributes.entrySet()) {
            String attrName = attributeEntry.getKey();
            List<String> values = attributeEntry.getValue();
            // Style declarations are separated by ';', and every other attribute, such as class,
            // by a space.
            char delim = ' ';
            if (attrName.equals("style"))
                delim = ';';
            writeAttributeValues(attrName, delim, values.toArray(new String[values.size()]));
        }
        // Clearing makes repeated flushes harmless and keeps the attributes of one element off the
        // next.
        attrState.attributes.clear();
    }

}
