/*
 * Performs control-flow jumps; the descriptor fixes the direction at construction and execute
 * picks the forward or backward branch. A forward jump with a back collector pushes a return point
 * onto the session-held JumpHistory, then resets navigation state and yields a redirect result or
 * a "forward." code. A backward jump either names the history's top collector or, when the history
 * is empty, resumes a cross-project RedirectInfo kept in the session. The backward branch only
 * marks the request; ParameterCollectorService pops the history once it sees the jumpBack flag.
 */
package com.cyderex.components.web.controlflow;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.DefaultOperationBean;
import com.cyderex.rtx.beans.OperationBean;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.context.ModifiableNavigationStatus;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.core.SubContextManagerService;
import com.cyderex.web.mvc.controllers.RedirectController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * This service executes a forward or backward jump.
 * 
 * A forward jump targets either the collector given by the
 * <code>id.target</code> request value (optionally prefixed by a project id
 * and ':') or the configured landing collector. A target in another project is
 * reached through a redirect (<code>forward.wr_redirect</code>), otherwise the
 * result code is <code>forward.</code> followed by the collector id.
 * 
 * A backward jump returns to the last collector recorded in the jump history,
 * or to the origin of a cross-project redirect. Without either, the result
 * code is <code>success</code>.
 * 
 * The result code <code>error</code> is used when no target can be resolved.
 */
public class JumpEventService extends AbstractService implements
		OperationService {
	
	/**
	 * Forward parameters use only id, both to read the request and as the key of the redirect
	 * values; backward parameters read the request under id and publish the value under name.
	 */
	private static class Parameter {
		public final String id;
		public final String name;

		public Parameter(Element descr) {
			this.id = descr.valueOf("@id");
			this.name = descr.valueOf("@name");
		}
		
	}

	private final boolean forward;

	/**
	 * Set only when LandingCollector has a project prefix; when it stays null a landing jump
	 * remains inside the current project.
	 */
	private String collectorProjectId;

	private String landingCollectorId;

	/**
	 * When set, a forward jump records this collector as the return point; when null, no history
	 * is written and a cross-project redirect gets a null origin.
	 */
	private String backCollectorId;
	

	private List<Parameter> forwardParameters;
	
	private List<Parameter> backwardParameters;

	public JumpEventService(String id, RTXManager manager, Element descr)
			throws RTXException {
		super(id, manager, descr);
		// Registers the history request parameter through addLinkPreservedParameter; locate finds
		// the session-held history only through that parameter.
		manager.getModelService().addLinkPreservedParameter(
				JumpHistory.JUMP_HISTORY_PARAMETER,
				false);
		// Any Direction other than exactly "backward" makes the service forward; only a forward
		// service reads the landing collector, back collector and forward parameters, so those
		// fields stay null on a backward service.
		forward = !"backward".equals(DescriptorHelper.getChildValue(descr,
				"Direction", true, this));
		if (forward) {
			landingCollectorId = StringUtils.defaultIfEmpty(DescriptorHelper.getChildValue(descr,
					"LandingCollector", false, this), null);
			// indexOf > 0 requires a non-empty prefix: "p1:start" splits into project "p1" and
			// collector "start", while ":start" is kept whole as the collector id.
			if (landingCollectorId != null && landingCollectorId.indexOf(":") > 0) {
				collectorProjectId = StringUtils.substringBefore(landingCollectorId, ":");
				landingCollectorId = StringUtils.substringAfter(landingCollectorId, ":");
			}
			forwardParameters = new ArrayList<Parameter>();
			for (final Iterator<?> it = descr.elementIterator("ForwardParameter"); it.hasNext();) {
				forwardParameters.add(new Parameter((Element) it.next()));
			}
			backCollectorId = StringUtils.defaultIfEmpty(DescriptorHelper.getChildValue(descr,
				"BackCollector", false, this), null);
		}
		backwardParameters = new ArrayList<Parameter>();
		for (final Iterator<?> it = descr.elementIterator("BackwardParameter"); it.hasNext();) {
			backwardParameters.add(new Parameter((Element) it.next()));
		}
	}

	public Object execute(NavigationContext context) throws RTXException {
		return forward ? jumpForward(context) : jumpBackward(context);
	}

	private OperationBean jumpForward(NavigationContext context)
			throws RTXException {
		DefaultOperationBean bean = new DefaultOperationBean();
		// The history is written before the request state below is cleared, because jumpForward
		// snapshots the current request context and navigation status.
		if (backCollectorId != null) {
			JumpHistory jumpHistory = JumpHistory.locate(context, true);
			jumpHistory.jumpForward(backCollectorId, context);
			// drop the reference to the original redirect before jumping
			context.remove("orig");
			// The servlet request may be missing or of another type; any exception here only means
			// the "orig" attribute is left in place.
			try {
				HttpServletRequest request = (HttpServletRequest) context.get(
						"HTTP_SERVLET_REQUEST", Scope.REQUEST);
				if (request.getAttribute("orig") != null) {
					request.removeAttribute("orig");
				}
			} catch (Exception e) {
				// no servlet request available, skipping attribute
			}
		}

		// Clears "so", marks the chain as broken and installs an empty module context, so the
		// target starts without the current module state.
		context.remove("so");
		((ModifiableNavigationStatus) context.getStatus()).setBrokenChain(true);
		((ModifiableNavigationStatus) context.getStatus())
				.setModuleContext(ModuleContext.provideEmpty());
		String dynamicTarget = context.getString(getId() + ".target",
				Scope.REQUEST);
		String finalCollectorProjectId;
		String finalCollectorId;
		// A non-blank "<id>.target" request value takes precedence over the landing collector;
		// with neither, the jump ends with "error" before any redirect is registered.
		if (!StringUtils.isBlank(dynamicTarget)) {
			if (dynamicTarget.indexOf(":") > 0) {
				finalCollectorProjectId = StringUtils.substringBefore(dynamicTarget, ":");
				finalCollectorId = StringUtils.substringAfter(dynamicTarget, ":");
			} else {
				finalCollectorProjectId = null;
				finalCollectorId = dynamicTarget;
			}
		} else if (landingCollectorId != null) {
			finalCollectorProjectId = collectorProjectId;
			finalCollectorId = landingCollectorId;
		} else {
			logError("No dynamic target specified", null);
			bean.setResultCode("error");
			return bean;
		}
		// A project prefix means a cross-project target: forward values are copied from the
		// request by id and handed to a RedirectInfo running from "modelId.backCollector" to
		// "project.collector".
		if (!StringUtils.isBlank(finalCollectorProjectId)) {
			try {
				Map<String, Object> forwardValues = new HashMap<String, Object>();
				for (Parameter parameter: forwardParameters) {
					forwardValues.put(parameter.id, context.get(parameter.id, Scope.REQUEST));
				}
				String from = (backCollectorId == null ? null : getManager().getModelService().getModelId() + "." + backCollectorId);
				String to = finalCollectorProjectId + "." + finalCollectorId;
				RedirectController.RedirectInfo info = new RedirectController.RedirectInfo(from, to, forwardValues, context);
				info.register(context);
				bean.setResultCode("forward.wr_redirect");
			} catch(Exception e) {
				logError("Unable to compute the redirect URL for collector '" + finalCollectorProjectId + "." + finalCollectorId + "'", e);
				bean.setResultCode("error");
			}
		} else {
			// Within the project all sub-contexts are discarded first; for example the target
			// "start" gives the result code "forward.start".
			final SubContextManagerService scm = getManager().getService("_subContextManager", SubContextManagerService.class);
			scm.discardAllSubContexts(context);

			bean.setResultCode("forward." + finalCollectorId);
		}
		return bean;
	}

	private OperationBean jumpBackward(NavigationContext context)
			throws RTXException {
		DefaultOperationBean bean = new DefaultOperationBean();
		// Looks up without creating, so a backward jump never starts a new history.
		JumpHistory jumpHistory = JumpHistory.locate(context, false);
		if (jumpHistory == null || jumpHistory.isEmpty()) {
			// With no usable history, the history id is taken out of the request and the context
			// entry named by that id, where locate stores the history, is removed too.
			context.remove(context.getRequestContext().remove(
					JumpHistory.JUMP_HISTORY_PARAMETER));
			// An "orig" request value names a RedirectInfo in the session: a missing session entry
			// gives "error", while no "orig" at all gives plain "success".
			String origRequestId = context.getString("orig", Scope.REQUEST);
			if (!StringUtils.isBlank(origRequestId)) {
				RedirectController.RedirectInfo info = (RedirectController.RedirectInfo) context.get(origRequestId, Scope.SESSION);
				if (info != null) {
					// The origin of the return is this jump service as "modelId.serviceId", and
					// the backward values travel with the jumpBack flag inside the jump-back
					// parameter map.
					String jumpFromId = getManager().getModelService().getModelId() + "." + this.getId(); 
					Map<String, Object> backwardValues = new HashMap<String, Object>();
					for (Parameter parameter: backwardParameters) {
						backwardValues.put(parameter.name, context.get(parameter.id, Scope.REQUEST));
					}
					Map<String, Object> jumpBackParameters = new HashMap<String, Object>();
					jumpBackParameters.put(JumpHistory.BACKWARD_PARAMETERS, backwardValues);
					jumpBackParameters.put(JumpHistory.BACKWARD_JUMP, Boolean.TRUE);
					info.jumpBack(jumpFromId, jumpBackParameters);
					RedirectController.RedirectInfo.CONTEXT_KEY.set(context, info);
					bean.setResultCode("forward.wr_redirect");
					return bean;
				} else {
					bean.setResultCode("error");
				}
			} else {
				bean.setResultCode("success");
			}
			return bean;
		}
		// The flag and the backward values stay in the request for the receiving collector; the
		// history is not popped here, so getLastJumpReturnId names the most recently pushed
		// collector.
		context.set(JumpHistory.BACKWARD_JUMP, Boolean.TRUE, Scope.REQUEST);
		bean.setResultCode("forward." + jumpHistory.getLastJumpReturnId());
		Map<String, Object> backwardValues = new HashMap<String, Object>();
		for (Parameter p: backwardParameters) {
			backwardValues.put(p.name, context.get(p.id, Scope.REQUEST));
		}
		context.set(JumpHistory.BACKWARD_PARAMETERS, backwardValues, Scope.REQUEST);
		return bean;
	}
}
