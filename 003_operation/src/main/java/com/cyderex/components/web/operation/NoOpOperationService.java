/*
 * Operation service that does nothing: execute ignores the navigation context and returns a new
 * DefaultOperationBean each time, so a configured operation step succeeds without touching any
 * data.
 */
package com.cyderex.components.web.operation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.DefaultOperationBean;
import com.cyderex.rtx.beans.OperationBean;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.core.AbstractService;

import org.dom4j.Element;

public class NoOpOperationService extends AbstractService implements OperationService {

	public NoOpOperationService(String id, RTXManager rtx, Element descr) {
		super(id, rtx, descr);
	}

	@Override
	public OperationBean execute(NavigationContext context) throws RTXException {
		return new DefaultOperationBean();
	}

}
