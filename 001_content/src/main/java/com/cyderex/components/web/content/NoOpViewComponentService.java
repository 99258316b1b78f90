/*
 * A view component service that does nothing: execute and computeParameterValue both return null
 * without reading the context, and the constructor only passes id, manager and descriptor to
 * AbstractService.
 */
package com.cyderex.components.web.content;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.components.ViewComponentService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.core.AbstractService;

import org.dom4j.Element;

public class NoOpViewComponentService extends AbstractService implements
		ViewComponentService {
	public NoOpViewComponentService(String id, RTXManager manager,Element descr) {
		super(id, manager, descr);
	}

	public Object computeParameterValue(String outputParamName, NavigationContext context) throws RTXException {
		return null;
	}

	public Object execute(NavigationContext context) throws RTXException {
		return null;
	}

}
