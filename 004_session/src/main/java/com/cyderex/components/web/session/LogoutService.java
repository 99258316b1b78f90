/*
 * Logs the current user out. It notifies the job manager, resets the session user and role
 * parameters to "0", and drops the accessible-module registry. It then asks for the session to be
 * invalidated or cleared; renewal follows the "enableSessionRenewal" setting, which defaults to
 * false. A dotted target site view sets these flags as one batch on the request context and
 * returns a ':'-separated model element. A plain id sets them in request scope and resets the
 * module context if the site view's home page needs a different one.
 */
package com.cyderex.components.web.session;

import com.cyderex.components.web.session.beans.LogoutBean;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.context.ModifiableNavigationStatus;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.jobs.JobManagerService;
import com.cyderex.rtx.security.AccessibleModules;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class LogoutService extends AbstractService implements OperationService {
    
	private final String targetSiteView;
	private final boolean invalidateSession;
	
	/**
	 * SiteView is required and must be non-blank, or construction fails. InvalidateSession is true
	 * only for the exact string "true".
	 */
	public LogoutService(String id, RTXManager rtx, Element descriptor) throws RTXException {
		super(id, rtx, descriptor);
		targetSiteView = DescriptorHelper.getChildValue(descriptor, "SiteView", true, this);
		if (StringUtils.isBlank(targetSiteView)) {
			throw new RTXException("Invalid target siteview id specified '" + targetSiteView + "'");
		}
		invalidateSession = "true".equals(DescriptorHelper.getChildValue(descriptor, "InvalidateSession", false, this));
	}

	public Object execute(NavigationContext context) throws RTXException {
	    LogoutBean bean = new LogoutBean();
	    ((JobManagerService)getManager().getService("_job.manager")).userAboutToLogout(context.getSessionContext());
        // Reset to "0" rather than removed, after the job manager has been told about the logout.
        context.set("UserCtxParam", "0", Scope.SESSION);
		context.set("RoleCtxParam", "0", Scope.SESSION);
		
		// Invalidate the map of accessible modules
		AccessibleModules.invalidate(context);

		// Same dotted-id test as LoginService; "m2.sv1" yields "m2:sv1".
		if (targetSiteView.indexOf(".") > 0) {
			Map<String, Object> requestParameters = new HashMap<String, Object>();
			// Invalidation and clearing are exclusive; with invalidation, no renew or clear flag
			// is set.
			if (invalidateSession) {
	            requestParameters.put("INVALIDATE_SESSION", Boolean.TRUE);
			} else {
	            requestParameters.put("RENEW_SESSION",  getManager().getConfiguration().getBooleanProperty("enableSessionRenewal" , false));
				requestParameters.put("CLEAR_SESSION",  Boolean.TRUE);
			}
			context.getRequestContext().setAll(requestParameters);
			bean.setResultCode("success");
			bean.setModelElement(targetSiteView.replace('.', ':'));
			return bean;
		} else {
			if (invalidateSession) {
				context.set("INVALIDATE_SESSION",  Boolean.TRUE, Scope.REQUEST);
			} else {
				context.set("RENEW_SESSION",  getManager().getConfiguration().getBooleanProperty("enableSessionRenewal", false), Scope.REQUEST);
				context.set("CLEAR_SESSION",  Boolean.TRUE, Scope.REQUEST);
			}
			ModuleContext mc = context.getStatus().getModuleContext();
			if (mc != null && !StringUtils.isBlank(targetSiteView)) {
				// The module context is reset only when the site view has a home page and that
				// page's service needs a different context.
				String targetPageId = getManager().getModelService().getHomePageBySiteView(targetSiteView);
				if (!StringUtils.isBlank(targetPageId) && mc.contextChanged(getManager().getService(targetPageId))) {
					((ModifiableNavigationStatus)context.getStatus()).setModuleContext(ModuleContext.provideEmpty()); 
				}
			}
			bean.setResultCode("success");
			bean.setModelElement(targetSiteView);
			return bean;
		}
	}
}
