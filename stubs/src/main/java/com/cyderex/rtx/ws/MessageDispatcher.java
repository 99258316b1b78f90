// Stand-in for the platform class com.cyderex.rtx.ws.MessageDispatcher.
package com.cyderex.rtx.ws;

import com.cyderex.data.blob.Blob;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Sends one request message and keeps what came back. */
public abstract class MessageDispatcher {

	protected final Map<String, String> httpHeaders = new LinkedHashMap<String, String>();
	protected boolean gzipRequest;
	protected boolean ignoreResponse;
	protected Object responseMessage;
	protected boolean unexpectedResponseCode;
	protected final List<Blob> responseBlobs = new ArrayList<Blob>();

	/** Sets a request header; a null value leaves it out. */
	public void setHttpHeader(String name, String value) {
		if (value == null) {
			httpHeaders.remove(name);
		} else {
			httpHeaders.put(name, value);
		}
	}

	public void setGzipRequest(boolean gzipRequest) {
		this.gzipRequest = gzipRequest;
	}

	public void setIgnoreResponse(boolean ignoreResponse) {
		this.ignoreResponse = ignoreResponse;
	}

	public abstract void dispatch() throws Exception;

	public Object getResponseMessage() {
		return responseMessage;
	}

	/** True when the response status was not 2xx (dispatch then threw). */
	public boolean unexpectedResponseCode() {
		return unexpectedResponseCode;
	}

	public List<Blob> getResponseBlobs() {
		return responseBlobs;
	}
}
