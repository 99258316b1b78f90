// Stand-in for the platform class com.cyderex.rtx.components.AbstractViewComponentService.
package com.cyderex.rtx.components;

import com.cyderex.rtx.RTXConstants;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.beans.ViewComponentBean;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.model.ModelService;

import org.dom4j.Element;

/**
 * The base of view components. The bean is made by createResultBean once per request and kept in
 * the request under "_" + id; outputs are properties of it. Run as an operation (execute), the
 * component sees com.cyderex.rtx.IN_OPERATION set and makes a fresh bean.
 */
public abstract class AbstractViewComponentService extends AbstractService implements ViewComponentService {

	public AbstractViewComponentService(String id, RTXManager manager, Element descr) {
		super(id, manager, descr);
	}

	public abstract ViewComponentBean createResultBean(NavigationContext context) throws RTXException;

	protected ViewComponentBean getResultBean(NavigationContext context) throws RTXException {
		String key = "_" + getId();
		ViewComponentBean bean = (ViewComponentBean) context.get(key, Scope.REQUEST);
		if (bean == null || context.getBoolean(RTXConstants.IN_OPERATION, Scope.REQUEST)) {
			bean = createResultBean(context);
			context.set(key, bean, Scope.REQUEST);
		}
		return bean;
	}

	public Object execute(NavigationContext context) throws RTXException {
		Object before = context.get(RTXConstants.IN_OPERATION, Scope.REQUEST);
		context.set(RTXConstants.IN_OPERATION, Boolean.TRUE, Scope.REQUEST);
		try {
			return getResultBean(context);
		} finally {
			if (before == null) {
				context.getRequestContext().remove(RTXConstants.IN_OPERATION);
			} else {
				context.set(RTXConstants.IN_OPERATION, before, Scope.REQUEST);
			}
		}
	}

	public Object computeParameterValue(String outputParamName, NavigationContext context) throws RTXException {
		return BeanHelper.getBeanProperty(getResultBean(context), outputParamName, this);
	}

	public ModelService getModelService() throws RTXException {
		return getManager().getModelService();
	}
}
