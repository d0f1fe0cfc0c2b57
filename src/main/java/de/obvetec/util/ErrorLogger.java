package de.obvetec.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger of a class. Hands on to java.util.logging; debug is logged as FINE.
 */
public class ErrorLogger {

	private final Logger logger;

	private ErrorLogger(Logger logger) {
		this.logger = logger;
	}

	public static ErrorLogger getLogger(Class<?> clazz) {
		return new ErrorLogger(Logger.getLogger(clazz.getName()));
	}

	public boolean isDebugEnabled() {
		return logger.isLoggable(Level.FINE);
	}

	public void debug(String message) {
		logger.fine(message);
	}

	public void info(String message) {
		logger.info(message);
	}

	public void warn(String message) {
		logger.warning(message);
	}

	public void warn(String message, Throwable t) {
		logger.log(Level.WARNING, message, t);
	}

	public void error(String message) {
		logger.severe(message);
	}

	public void error(String message, Throwable t) {
		logger.log(Level.SEVERE, message, t);
	}
}
