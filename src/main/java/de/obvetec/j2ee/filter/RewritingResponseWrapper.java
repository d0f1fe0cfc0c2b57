package de.obvetec.j2ee.filter;

import de.obvetec.util.ErrorLogger;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * A ResponseWrapper which writes the response output into a given user implementation {@link RewritingServletOutputStream} or
 * {@link RewritingWriter} storing the original content until all content is gathered.
 * After this storing of the returned output the content is converted by the user implementation before the converterd content
 * is written into the original response object.
 * 
 */
public class RewritingResponseWrapper extends HttpServletResponseWrapper {

	private static final ErrorLogger logger= ErrorLogger.getLogger(RewritingResponseWrapper.class);
	
	private final HttpServletResponse originalResponse;
	
	private RewritingWriter rewriteWriter;
	private RewritingServletOutputStream rewriteStream;

	private PrintWriter usedWriter;
	private ServletOutputStream usedStream;
	
	
	/**
	 * Create a ResponseWrapper with a given flow to a class implementation {@link RewritingServletOutputStream} which provides the
	 * modifying of the written content. After finishing the stream, the OuputStream.close() must be called on the returned stream while
	 * calling {@link #getOutputStream()}. This will flush the modified content into the wrapped response output stream, returned by 
	 * <code>response.getOutputStream()</code>.
	 * @param response the response to modify the output
	 * @param streamClass the streamClass to use for modifying the response facilities
	 * @throws IOException 
	 */
	public RewritingResponseWrapper(HttpServletResponse response, Class<? extends RewritingServletOutputStream> streamClass) throws IOException {
		super(response);
		originalResponse = response;
		
		try {
			final Constructor<? extends RewritingServletOutputStream> streamConstructor = streamClass.getConstructor(ServletOutputStream.class);
			// The target stream is set in getOutputStream, so the response can still give a writer.
			rewriteStream= streamConstructor.newInstance((ServletOutputStream) null);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new IOException(ex.getMessage());
		}
		
	}
	
	/**
	 * Create a ResponseWrapper with a given flow to a class implementation {@link RewritingServletOutputStream} which provides the
	 * modifying of the written content. After finishing the stream, the OuputStream.close() must be called on the returned stream while
	 * calling {@link #getOutputStream()}. This will flush the modified content into the wrapped response output stream, returned by 
	 * <code>response.getOutputStream()</code>.
	 * @param response the response to modify the output
	 * @param rewriteStream the user implementatio of the ServletOutputStream, which collects the content and modifies them (typical steps are settings ContentType, ContentEncoding, etc.)
	 */
	public RewritingResponseWrapper(HttpServletResponse response, RewritingServletOutputStream rewriteStream) {
		super(response);
		originalResponse = response;
		this.rewriteStream= rewriteStream;
	}
	
	/**
	 * Create a ResponseWrapper with a given flow to a class implementation {@link RewritingWriter} which provides the
	 * modifying of the written content. After finishing the writer, the Writer.close() must be called on the returned writer while
	 * calling {@link #getWriter()}. This will flush the modified content into the wrapped response PrintWriter, returned by 
	 * <code>response.getWriter()</code>.
	 * @param response the response to modify the output
	 * @param rewriteWriter the user implementation of the RewritingWriter, which collects the content and modifies them (typical steps are settings ContentType, ContentEncoding, etc.)
	 * @see RewritingWriter
	 */
	public RewritingResponseWrapper(HttpServletResponse response, RewritingWriter rewriteWriter) {
		super(response);
		originalResponse = response;
		this.rewriteWriter= rewriteWriter;
	}
	
	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		if (usedStream == null) {
			final ServletOutputStream targetStream = originalResponse.getOutputStream();
			if (rewriteStream != null) {
				rewriteStream.setTargetStream(targetStream);
				usedStream= rewriteStream;
			} else {										// no rewriting, pass through
				usedStream = targetStream;
			}
			
		}
		return usedStream;
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		if (usedWriter == null) {
			final PrintWriter targetWriter = originalResponse.getWriter();
			if (rewriteWriter != null) {
				rewriteWriter.setTargetWriter(targetWriter);
				usedWriter = new PrintWriter(rewriteWriter);
			} else {										// no rewriting, pass through
				usedWriter = targetWriter;
			}
		}
		return usedWriter;
	}

}
