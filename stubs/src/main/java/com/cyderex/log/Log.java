// Stand-in for the platform class com.cyderex.log.Log.
package com.cyderex.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/** A logger handing on to java.util.logging (trace = FINEST, debug = FINE). */
public class Log {

	private final Logger logger;

	Log(String name) {
		this.logger = Logger.getLogger(name);
	}

	public boolean isTraceEnabled() {
		return logger.isLoggable(Level.FINEST);
	}

	public boolean isDebugEnabled() {
		return logger.isLoggable(Level.FINE);
	}

	public boolean isInfoEnabled() {
		return logger.isLoggable(Level.INFO);
	}

	public void trace(Object message) {
		logger.log(Level.FINEST, String.valueOf(message));
	}

	public void debug(Object message) {
		logger.log(Level.FINE, String.valueOf(message));
	}

	public void info(Object message) {
		logger.log(Level.INFO, String.valueOf(message));
	}

	public void warn(Object message) {
		logger.log(Level.WARNING, String.valueOf(message));
	}

	public void error(Object message) {
		logger.log(Level.SEVERE, String.valueOf(message));
	}

	public void error(Object message, Throwable t) {
		logger.log(Level.SEVERE, String.valueOf(message), t);
	}
}
