// Stand-in for the platform's WADL request/response message (returned by WadlMethod.getRequest/getResponse).
package com.cyderex.ws.wadl;

import com.cyderex.ws.ContentType;

import java.util.ArrayList;
import java.util.List;

public class WadlMessage {

	final List<WadlParameter> parameters = new ArrayList<WadlParameter>();
	final List<WadlRepresentation> representations = new ArrayList<WadlRepresentation>();

	public List<WadlParameter> getParameters() {
		return parameters;
	}

	public WadlRepresentation getRepresentationByContentType(ContentType contentType) {
		for (WadlRepresentation representation : representations) {
			if (representation.getContentType() == contentType) {
				return representation;
			}
		}
		return null;
	}
}
