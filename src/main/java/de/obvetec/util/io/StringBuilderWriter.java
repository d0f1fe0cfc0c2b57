package de.obvetec.util.io;

import java.io.Writer;

/**
 * A Writer into a StringBuilder; toString gives what was written.
 */
public class StringBuilderWriter extends Writer {

	private final StringBuilder builder;

	public StringBuilderWriter() {
		this(new StringBuilder());
	}

	public StringBuilderWriter(StringBuilder builder) {
		this.builder = builder;
	}

	@Override
	public void write(char[] cbuf, int off, int len) {
		builder.append(cbuf, off, len);
	}

	@Override
	public void flush() {
		// nothing to do
	}

	@Override
	public void close() {
		// nothing to do
	}

	@Override
	public String toString() {
		return builder.toString();
	}
}
