package de.obvetec.util.io;

import java.io.IOException;
import java.io.Writer;

/**
 * A value that writes its text to a Writer.
 */
public interface WritingString {

	void writeTo(Writer out) throws IOException;
}
