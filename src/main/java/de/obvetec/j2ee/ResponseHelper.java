/*
 * Marks an HTTP response body as gzip-compressed by setting its Content-Encoding header.
 */
package de.obvetec.j2ee;

import javax.servlet.http.HttpServletResponse;

/**
 * Response header helpers.
 */
public class ResponseHelper {

	public static void setContentEncodingGZip(HttpServletResponse response) {
		response.setHeader("Content-Encoding", "gzip");
	}
}
