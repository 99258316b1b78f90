// Stand-in for the platform interface com.cyderex.rtx.ws.WebServiceParameterProvider.
package com.cyderex.rtx.ws;

import java.util.List;

public interface WebServiceParameterProvider {

	List<Header> getHeaders();

	List<QueryStringParameter> getQueryStringParameter();

	List<BodyParameter> getBodyParameters();

	List<FormDataParameter> getFormDataParameters();
}
