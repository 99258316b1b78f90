/*
 * Base for web service operations that read their parameter lists from the descriptor once, at
 * construction. The Headers, QueryStringParameters and BodyParameters children each become an
 * immutable list, and the WebServiceParameterProvider getters return those lists for the rest of
 * the runtime to use.
 */
package com.cyderex.components.web.ws;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.ws.BodyParameter;
import com.cyderex.rtx.ws.Header;
import com.cyderex.rtx.ws.QueryStringParameter;
import com.cyderex.rtx.ws.WebServiceParameterProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public abstract class AbstractWebServiceOperationService extends
		AbstractService implements OperationService,
		WebServiceParameterProvider {

	protected final List<Header> headers;
	protected final List<QueryStringParameter> queryStringParameters;
	protected final List<BodyParameter> bodyParameters;

	public AbstractWebServiceOperationService(String id, RTXManager rtx,
			Element descr) throws RTXException {
		super(id, rtx, descr);
		List<Header> tempHeaders = new ArrayList<Header>();
		// The child is optional; when it is absent the list stays empty rather than null.
		Element headersElement = DescriptorHelper.getChild(descr, "Headers", false, this);
		if(headersElement != null) {
			// Every child element becomes a Header, whatever its element name.
			for (Iterator<?> iterator = headersElement.elementIterator(); iterator.hasNext();) {
				tempHeaders.add(new Header((Element) iterator.next()));
			}			
		}
		// Wrapped as unmodifiable, so the shared lists cannot change after construction.
		headers = Collections.unmodifiableList(tempHeaders);
		List<QueryStringParameter> tempQueryStringParameters = new ArrayList<QueryStringParameter>();
		Element queryStringParams = DescriptorHelper.getChild(descr,"QueryStringParameters", false, this);
		if(queryStringParams != null) {			
			for (Iterator<?> iterator = queryStringParams.elementIterator(); iterator.hasNext();) {
				// The service itself is passed to createNew, so each parameter is built with this
				// service as its context.
				tempQueryStringParameters.add(QueryStringParameter.createNew((Element) iterator.next(), this));
			}			
		}
		queryStringParameters = Collections.unmodifiableList(tempQueryStringParameters);
		List<BodyParameter> tempBodyParameters = new ArrayList<BodyParameter>();
		Element bodyParams = DescriptorHelper.getChild(descr,"BodyParameters", false, this);
		if(bodyParams != null) {			
			for (Iterator<?> iterator = bodyParams.elementIterator(); iterator.hasNext();) {
				tempBodyParameters.add(BodyParameter.createNew((Element) iterator.next(), this));
			}			
		}
		bodyParameters = Collections.unmodifiableList(tempBodyParameters);
	}
	
	public List<Header> getHeaders() {
		return headers;
	}

	/**
	 * Returns the whole list of query string parameters, which is empty when the descriptor had
	 * none.
	 */
	public List<QueryStringParameter> getQueryStringParameter() {
		return queryStringParameters;
	}

	public List<BodyParameter> getBodyParameters() {
		return bodyParameters;
	}

}
