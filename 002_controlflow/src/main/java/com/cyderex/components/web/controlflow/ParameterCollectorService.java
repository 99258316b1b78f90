/*
 * Acts as a page collector that either copies configured request values into its result bean or,
 * when the request carries the jumpBack flag set by JumpEventService, restores the state saved at
 * the forward jump. The restore path may rebuild a cross-project origin from the session's
 * RedirectInfo, closes open sub-contexts not shared with the saved module context, and copies the
 * saved request context and status back. It then pops the JumpHistory and fills the bean from the
 * backward parameter map.
 */
package com.cyderex.components.web.controlflow;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.beans.DefaultOperationBean;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.context.ModifiableNavigationStatus;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.NavigationStatus;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.context.ScopedContext;
import com.cyderex.rtx.context.ScopedId;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.core.SubContextManagerService;
import com.cyderex.web.mvc.controllers.RedirectController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * This service prepares a variable number of parameters to be passed to the
 * next page.
 * 
 * The parameters are specified as XML elements
 * {@code <Parameter id="parameterId" name="parameterName">parameterValue</Parameter>},
 * each of which affects a certain parameter, as follows:
 * 
 * {@code parameterId} - the value is taken from the request context and put
 * in the resulting bean with the same name.
 * 
 * {@code parameterName} - optional, defaults to {@code parameterId}; when
 * invoked as target of a backward jump, the value of the backward parameter
 * with this name is put in the resulting bean.
 * 
 * {@code parameterValue} - optional, used when the request context holds no
 * value.
 * 
 */
public class ParameterCollectorService extends AbstractService implements
		OperationService {
	
	private static final class Parameter {

		final String id;
		final String name;
		final String value;
			
		Parameter(Element descr) {
			this.id = descr.attributeValue("id");
			// An empty name falls back to id and empty text becomes null; whitespace-only text
			// survives here, but executeAsCollector ignores it through isBlank.
			this.name = StringUtils.defaultIfEmpty(descr.attributeValue("name"), id);
			this.value = StringUtils.defaultIfEmpty(descr.getText(), null);
		}

		@Override
		public String toString() {
			return name + "[id:" + id + "][value:" + value + "]";
		}
	}

	private final List<Parameter> parameters;

	public ParameterCollectorService(String id, RTXManager manager, Element descr)
			throws RTXException {
		super(id, manager, descr);

		List<Parameter> tempParameters = new ArrayList<Parameter>();
		for (Element parameterDescr : DescriptorHelper.getChildren(descr,
				"Parameter", false, this)) {
			tempParameters.add(new Parameter(parameterDescr));
		}
		parameters = Collections.unmodifiableList(tempParameters);
	}

	public Object execute(NavigationContext context) throws RTXException {
		return isBackwardJump(context) ? restorePreviousContext(context)
				: executeAsCollector(context);
	}

	private Object executeAsCollector(NavigationContext context)
			throws RTXException {
		DefaultOperationBean bean = new DefaultOperationBean();
		for (Parameter parameter : this.parameters) {
			String parameterId = parameter.id;
			String defaultValue = parameter.value;
			Object value = context.get(parameterId, Scope.REQUEST);
			// The default applies only when the request has no entry at all; a present but empty
			// value passes through unchanged.
			if (value == null && !StringUtils.isBlank(defaultValue)) {
				value = defaultValue;
			}
			bean.put(parameterId, value);
			if (getLog().isDebugEnabled()) {
				logDebug(parameterId + "="
						+ ArrayUtils.toString(BeanHelper.asString(value)));
			}
		}
		return bean;
	}

	private boolean isBackwardJump(NavigationContext context) {
		// remove both reads and consumes the flag, so only the first execute in a request takes
		// the restore path and later calls collect normally.
		return Boolean.TRUE.equals(context.getRequestContext().remove(
				JumpHistory.BACKWARD_JUMP));
	}

	private Object restorePreviousContext(NavigationContext context)
			throws RTXException {
		// Read first, before setAll below copies the saved request context over the current one.
		Map<?, ?> backwardParamValues = (Map<?, ?>) context.get(
					JumpHistory.BACKWARD_PARAMETERS, Scope.REQUEST);

		DefaultOperationBean bean = new DefaultOperationBean();
		bean.setResultCode("success");
		((ModifiableNavigationStatus) context.getStatus())
				.setModuleContext(null);

		String redInfoId = context.getString("orig", Scope.REQUEST);
		if (!StringUtils.isBlank(redInfoId)) {
			RedirectController.RedirectInfo info = (RedirectController.RedirectInfo) context
					.get(redInfoId, Scope.SESSION);
			// The origin is restored only when this collector is the redirect target, compared as
			// "modelId.serviceId"; any other RedirectInfo is left untouched.
			if (info != null
					&& info.getTo().equals(getManager().getModelService().getModelId() + "." + getId())) {
				try {
					info.restoreOriginNavigation(context);
				} catch (Exception e) {
					throw new RTXException("Unable to restore the original request context", e);
				}
			}
		}
		
		JumpHistory jumpHistory = JumpHistory.locate(context, false);
		if (jumpHistory != null) {
			NavigationStatus status = jumpHistory.getLastNavigationStatus();
			// Taken before closing, because the saved module context decides which open
			// sub-contexts stay.
			ModuleContext moduleContext = status != null ? status
					.getModuleContext() : null;
			closeSubContexts(moduleContext, context);

			Map<String, Object> oldParameters = new HashMap<String, Object>();
			// The current Ajax flag is kept across the status replacement, so the saved status
			// never changes it.
			boolean isAjax = context.getStatus().isAjax();
			ScopedContext lastContext = jumpHistory.getLastContext();
			if (lastContext != null) {
				context.getRequestContext().setAll(lastContext);
			}
			context.getRequestContext().setAll(oldParameters);
			((ModifiableNavigationStatus) context.getStatus()).set(status);
			((ModifiableNavigationStatus) context.getStatus()).setAjax(isAjax);
			// Pops the return id, context and status pushed by the matching forward jump.
			jumpHistory.backwardJumpDone();
		}
		// Once the last return point is used up, the history id leaves the request and its context
		// entry is removed, as JumpEventService does for an empty history.
		if (jumpHistory == null || jumpHistory.isEmpty()) {
			context.remove(context.getRequestContext().remove(
					JumpHistory.JUMP_HISTORY_PARAMETER));
		}
		if(parameters != null && backwardParamValues != null) {
			for (Parameter p : parameters) {
				// Each parameter is published under its id with the value JumpEventService stored
				// under its name; a name missing from the map yields null.
				bean.put(p.id, backwardParamValues.get(p.name));
			}
		}
		return bean;
	}

	private void closeSubContexts(ModuleContext moduleContext,
			NavigationContext context) throws RTXException {
		// The "smc" request value lists the open modules; without it no sub-context is closed and
		// the rollbacks are not cleared either.
		final String smc = context.getString("smc", Scope.REQUEST);
		if (StringUtils.isBlank(smc)) {
			return; // no top context, nothing to do...
		}
		ModuleContext previousContext = ModuleContext.provideNew(smc,
				getManager());
		SubContextManagerService scm = getManager().getService(
				"_subContextManager", SubContextManagerService.class);
		List<String> contextToClose = new ArrayList<String>(Arrays
				.asList(previousContext.getModuleIds()));

		String[] targetModuleIds = (moduleContext != null) ? moduleContext
				.getModuleIds() : null;

		// keep the modules shared with the target context
		if (targetModuleIds != null && !contextToClose.isEmpty()) {
			// Drops the common leading run: with open modules [a, b, c] and target [a, x], only a
			// matches, leaving [b, c] to close.
			for (int i = 0; i < targetModuleIds.length; i++) {
				if (!(!contextToClose.isEmpty() && targetModuleIds[i]
						.equals(contextToClose.get(0)))) {
					break;
				}
				contextToClose.remove(0);
			}
		}
		if (!contextToClose.isEmpty()) {
			// Closes in reverse of the listed order, so [b, c] closes c and then b.
			for (int i = contextToClose.size(); i > 0; i--) {
				String moduleId = contextToClose.get(i - 1);
				scm.closeSubContext(ScopedId.of(moduleId), context);
			}
		}
		scm.clearRollbacks(context);
	}
}
