/*
 * Character-stream counterpart of the byte rewriter: subclasses implement the write methods and
 * hand transformed text to writeToOutput. The target Writer, given at construction or through
 * setTargetWriter, must be set before any write, flush or close.
 */
package de.obvetec.j2ee.filter;

import java.io.IOException;
import java.io.Writer;

public abstract class RewritingWriter extends Writer {
	private Writer out;

	protected RewritingWriter() {
	}

	protected RewritingWriter(Writer out) {
		this.out = out;
	}

	public void setTargetWriter(Writer targetWriter) {
		out = targetWriter;
	}

	protected final void writeToOutput(char[] cbuf, int off, int len) throws IOException {
		out.write(cbuf, off, len);
	}

	protected final void writeToOutput(String str) throws IOException {
		out.write(str.toCharArray(), 0, str.length());
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	@Override
	public void close() throws IOException {
		out.close();
	}

}
