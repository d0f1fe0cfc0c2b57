/*
 * Collects everything written to it in memory and sends it to the HTTP response only on close, so
 * the Content-Length header can be set from the exact byte count.
 */
package de.obvetec.j2ee.filter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

/**
 * allows to buffer an HTTP response and to set the content length
 */
public class LengthCountingResponseOutputStream extends ByteArrayOutputStream
{

	private final HttpServletResponse response;

	public LengthCountingResponseOutputStream(HttpServletResponse response) throws IOException
	{
		super();
		this.response = response;
	}

	/**
	 * @see java.io.ByteArrayOutputStream#close()
	 */
	@Override
	public void close() throws IOException
	{
		super.close();
		// Set before any body byte is written so the header can still be sent. Without close,
		// nothing reaches the client.
		response.setContentLength(size());
		ServletOutputStream out = response.getOutputStream();
		writeTo(out);
		out.close();
	}
	

}
