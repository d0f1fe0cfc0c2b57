/*
 * Gzips a byte array entirely in memory.
 */
package de.obvetec.util.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Compression helpers.
 */
public class Compression {

	public static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 32);
		try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
			gzip.write(data);
		}
		// Read only after the try block, because closing the gzip stream writes its trailer.
		return out.toByteArray();
	}
}
