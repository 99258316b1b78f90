// Stand-in for the platform class com.cyderex.data.DataException.
package com.cyderex.data;

/** The checked exception of the data layer. */
public class DataException extends Exception {
	private static final long serialVersionUID = 1L;

	public DataException(String message) {
		super(message);
	}

	public DataException(String message, Throwable cause) {
		super(message, cause);
	}

	public DataException(Throwable cause) {
		super(cause);
	}
}
