// Stand-in for the platform class com.cyderex.rtx.RTXException.
package com.cyderex.rtx;

/** The checked exception of the runtime and its components. */
public class RTXException extends Exception {

	private static final long serialVersionUID = 1L;

	public RTXException(String message) {
		super(message);
	}

	public RTXException(String message, Throwable cause) {
		super(message, cause);
	}

	public RTXException(Throwable cause) {
		super(cause);
	}
}
