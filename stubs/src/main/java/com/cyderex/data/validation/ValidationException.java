// Stand-in for the platform class com.cyderex.data.validation.ValidationException.
package com.cyderex.data.validation;

public class ValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ValidationException(String message) {
		super(message);
	}

	public ValidationException(String message, Throwable cause) {
		super(message, cause);
	}
}
