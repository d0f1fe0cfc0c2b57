/*
 * Base for an output stream that transforms bytes before passing them on to a wrapped target
 * stream. Subclasses implement the write methods and forward their output through writeToOutput.
 * The target comes from a constructor or from setTargetStream, and it must be set before any
 * write, flush or close, because every call goes straight to it.
 */
package de.obvetec.j2ee.filter;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

public abstract class RewritingServletOutputStream extends ServletOutputStream {
	private OutputStream outStream;

	protected RewritingServletOutputStream() {
	}

	protected RewritingServletOutputStream(ServletOutputStream outputStream) {
		outStream = outputStream;
	}

	protected RewritingServletOutputStream(HttpServletResponse origResponse) throws IOException {
		outStream = origResponse.getOutputStream();
	}

	public void setTargetStream(ServletOutputStream targetStream) {
		outStream = targetStream;
	}

	protected final void writeToOutput(int b) throws IOException {
		outStream.write(b);
	}

	protected final void writeToOutput(byte[] b) throws IOException {
		outStream.write(b);
	}

	/**
	 * @see java.io.OutputStream#flush()
	 */
	@Override
	public void flush() throws IOException {
		outStream.flush();
	}

	/**
	 * @see java.io.OutputStream#close()
	 */
	@Override
	public void close() throws IOException {
		// Pending bytes in the target are flushed before it is closed.
		outStream.flush();
		outStream.close();
	}

}
