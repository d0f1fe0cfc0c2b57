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
		log(Level.FINE, message, null);
	}

	public void info(String message) {
		log(Level.INFO, message, null);
	}

	public void warn(String message) {
		log(Level.WARNING, message, null);
	}

	public void warn(String message, Throwable t) {
		log(Level.WARNING, message, t);
	}

	public void error(String message) {
		log(Level.SEVERE, message, null);
	}

	public void error(String message, Throwable t) {
		log(Level.SEVERE, message, t);
	}

	/**
	 * Names the logging class as the source, not this one.
	 */
	private void log(Level level, String message, Throwable t) {
		logger.logp(level, logger.getName(), null, message, t);
	}
}
