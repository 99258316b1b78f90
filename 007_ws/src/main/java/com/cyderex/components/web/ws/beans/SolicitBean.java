/*
 * Operation bean gathering the parts of an outgoing web service call. The SOAP envelope,
 * attachments, request method and content type are each stored under a fixed key, and a parameter
 * map goes under "map".
 */
package com.cyderex.components.web.ws.beans;

import com.cyderex.rtx.beans.DefaultOperationBean;
import com.cyderex.ws.ContentType;
import com.cyderex.ws.rest.Method;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;

public class SolicitBean extends DefaultOperationBean {
	
	private final Map<Object, Object> parameterMap = new HashMap<Object, Object>();
	
	public SolicitBean() {
		put("map", parameterMap);
	}
	
	public void setSoapEnvelope(Document soapEnvelope) {
		put("soapEnvelope", soapEnvelope);
	}
	
	/**
	 * The two arrays are stored under separate keys, and nothing checks that their lengths match.
	 */
	public void setAttachmentBlobs(Object[] attachmentCids, Object[] attachmentBlobs) {
		put("attachmentCids", attachmentCids);
		put("attachmentBlobs", attachmentBlobs);
	}
	
	public void setRequestMethod(Method requestMethod) {
		put("requestMethod", requestMethod);
	}
	
	public void setContentType(ContentType contentType) {
		put("contentType", contentType);
	}

	public Map<Object, Object> getParameterMap() {
		return parameterMap;
	}
}
