// Stand-in for the platform class com.cyderex.web.mvc.exceptions.WebException.
package com.cyderex.web.mvc.exceptions;

public class WebException extends Exception {

	private static final long serialVersionUID = 1L;

	private int statusCode = 500;

	public WebException(String message) {
		super(message);
	}

	public WebException statusCode(int statusCode) {
		this.statusCode = statusCode;
		return this;
	}


	@Override
	public String toString() {
		return super.toString() + " (HTTP " + statusCode + ")";
	}
}
