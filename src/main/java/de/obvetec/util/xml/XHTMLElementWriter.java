/*
 * Wraps an XHTMLWriter and counts the elements opened and closed through it, so closeElement can
 * end the enclosing element only once everything nested inside has been closed.
 */
package de.obvetec.util.xml;

import javax.xml.stream.XMLStreamException;

public class XHTMLElementWriter extends XHTMLWriter {

	private final XHTMLWriter ref;
	private int localElementDepth = 0;
	
	XHTMLElementWriter(XHTMLWriter ref) {
		super(ref);
		this.ref = ref;
	}
	
	@Override
	public void writeStartElement(String name) throws XMLStreamException {
		super.writeStartElement(name);
		localElementDepth++;
	}

	@Override
	public void writeEndElement() throws XMLStreamException {
		// Depth 0 still allows one end tag, which closeElement uses for the wrapping element,
		// leaving the depth at -1; any later end tag throws.
		if(localElementDepth<0) throw new IllegalStateException("This element was already closed.");
		super.writeEndElement();
		localElementDepth--;
	}
	
	public void closeElement() throws XMLStreamException {
		if(localElementDepth>0) throw new IllegalStateException("The contained elements were not all closed.");
		this.writeEndElement();
		// Keeps an enclosing element writer's count in step with this end tag.
		if(ref instanceof XHTMLElementWriter) {			
			((XHTMLElementWriter)ref).localElementDepth--;
		}
	}
	
}
