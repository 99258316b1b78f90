package com.cyderex.components.web.ws;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.DefaultOperationBean;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.DescriptorHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

public class InitJobService extends AbstractService implements OperationService {
	private final List<String> parameterIds;
	
	public InitJobService(String id, RTXManager rtx, Element descr) throws RTXException {
		super(id, rtx, descr);

		List<String> tempParameterIds = new ArrayList<String>();
		for(Element parameter : DescriptorHelper.getChildren(descr, "Parameter", false, this)){
			tempParameterIds.add(parameter.valueOf("@id"));
		}
		this.parameterIds = Collections.unmodifiableList(tempParameterIds);
	}

	public Object execute(final NavigationContext context) throws RTXException {
	  DefaultOperationBean bean = new DefaultOperationBean();
	  String prefix = getId() + '.';
	  for (String parameterId : parameterIds) {
	    // E.g. with service id "job" and parameter "name", the value of "job.name" is stored as
	    // "name", even when it is null.
	    bean.put(parameterId, context.get(prefix + parameterId, Scope.REQUEST));
	  }
	  bean.setResultCode("success");
		return bean;	
	}
}
