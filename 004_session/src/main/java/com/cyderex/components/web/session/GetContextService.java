/*
 * Exposes chosen session-scope values to the model, both as operation output and as view component
 * parameters. The constructor splits the descriptor's ContextParameters value on "|". execute
 * copies each named session value into the result bean, renaming dots to underscores; for example,
 * "user.name" becomes "user_name". computeParameterValue reads any requested name directly from
 * session scope.
 */
package com.cyderex.components.web.session;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.DefaultOperationBean;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.components.ViewComponentService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.DescriptorHelper;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Service class = 'com.cyderex.components.web.session.GetContextService',
 * defined in component = 'com.cyderex.components.web.session'.
 */
public class GetContextService extends AbstractService implements OperationService, ViewComponentService {

	protected final String[] contextParameters;

    public GetContextService(String id, RTXManager rtx, Element properties) throws RTXException {
        super(id, rtx, properties);
		// StringUtils.split treats adjacent separators as one, so "a||b" yields two names.
		contextParameters = StringUtils.split(DescriptorHelper.getChildValue(properties,
        		"ContextParameters", true, this), "|");
		
	}

	public Object execute(NavigationContext context) throws RTXException {
		DefaultOperationBean result = new DefaultOperationBean();
		for (int i = 0; i < contextParameters.length; i++) {
			// Names absent from the session are still put, with a null value.
			result.put(StringUtils.replace(contextParameters[i], ".", "_"), context.get(contextParameters[i], Scope.SESSION));
		}
		return result;
	}

	public Object computeParameterValue(String parameterName, NavigationContext context) throws RTXException {
		return context.get(parameterName, Scope.SESSION);
	}

}
