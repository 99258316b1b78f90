// Stand-in for the platform class com.cyderex.ws.rest.Method.
package com.cyderex.ws.rest;

public enum Method {
	GET, POST, PUT, DELETE, HEAD, OPTIONS, PATCH;

	public boolean allowRequestBody() {
		return this == POST || this == PUT || this == PATCH;
	}
}
