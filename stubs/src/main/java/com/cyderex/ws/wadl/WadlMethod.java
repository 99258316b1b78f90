// Stand-in for the platform class com.cyderex.ws.wadl.WadlMethod.
package com.cyderex.ws.wadl;

import com.cyderex.ws.rest.Method;

/** A WADL <method name="HTTP method" id="operation"> of a resource, with its full URL template. */
public class WadlMethod {

	private final Method method;
	private final String url;
	private final WadlDescription service;
	final WadlMessage request = new WadlMessage();
	final WadlMessage response = new WadlMessage();

	WadlMethod(Method method, String url, WadlDescription service) {
		this.method = method;
		this.url = url;
		this.service = service;
	}

	public Method getMethod() {
		return method;
	}

	public String getUrl() {
		return url;
	}

	public WadlMessage getRequest() {
		return request;
	}

	public WadlMessage getResponse() {
		return response;
	}

	public WadlDescription getService() {
		return service;
	}
}
