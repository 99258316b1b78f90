// Stand-in for the platform class com.cyderex.commons.transform.TransformException.
package com.cyderex.commons.transform;

/**
 * A script or transformation could not be prepared.
 */
public class TransformException extends Exception {

	private static final long serialVersionUID = 1L;

	public TransformException(String message) {
		super(message);
	}

	public TransformException(String message, Throwable cause) {
		super(message, cause);
	}
}
