/*
 * Authenticates a user from request parameters named after the service id, using username and
 * password or, when the username is blank, an authorization token. The session's user and role
 * parameters are captured first so a rejected login can restore them. The identity's default
 * module decides the outcome: none gives an error, and the marker "___nodefault___" gives success
 * with no target. A dotted id gives a cross-model target, and a plain id gives a local module
 * whose page becomes the link. Exceptions become an error result rather than propagating.
 */
package com.cyderex.components.web.session;

import com.cyderex.components.web.session.beans.LoginBean;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.components.OperationDecoratorService;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.context.ModifiableNavigationStatus;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.model.ModelService;
import com.cyderex.rtx.security.AuthenticationService;
import com.cyderex.rtx.security.UserIdentity;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Service class = 'com.cyderex.components.web.session.LoginService',
 * defined in component = 'com.cyderex.components.web.session'.
 */
public class LoginService extends AbstractService implements OperationService {
	protected final AuthenticationService authService;
	protected final ModelService modelService;
	
    public LoginService(String id, RTXManager rtx,
                        Element properties) throws RTXException {
        super(id, rtx, properties);
        authService = rtx.getAuthenticationService();
        // Used only to resolve the home or default page of a local module.
        modelService = (ModelService)rtx.getService("_model");
    }
    public Object execute(NavigationContext context) throws RTXException {
    	LoginBean loginBean = new LoginBean();
    	try {
            // Captured before authentication so the wrong-credentials branch can write them back.
            Object oldUid = context.get("UserCtxParam", Scope.SESSION);
            Object oldGid = context.get("RoleCtxParam", Scope.SESSION);
            String username = context.getString(getId()
                    + ".username", Scope.REQUEST);
            String password = context.getString(getId()
                    + ".password", Scope.REQUEST);
            String rememberCredentials = context.getString(getId() + ".rememberCredentials", Scope.REQUEST);
            
            String token = context.getString(getId() + ".token", Scope.REQUEST);
            
            // With neither credential present, the authentication service is not called and an
            // empty role list is returned.
            if (StringUtils.isBlank(username) && StringUtils.isBlank(token)) {
                loginBean.setUsername(username);
                loginBean.setPassword(password);
                loginBean.setAuthorizationToken(token);
                loginBean.setRoleNames(new String[0]);
                loginBean.setResultCode("error");
                loginBean.setErrorMessage("Authentication failed due to missing credentials");
                return loginBean;
            }
            
            UserIdentity userIdentity = null;
            // A username takes precedence when both a username and a token are sent.
            if (!StringUtils.isBlank(username)) {
            	userIdentity = authService.performLogin(username, password, context);
            } else {
            	userIdentity = authService.performLoginWithAuthorizationToken(token, context);
            }
            
			// A null identity and an identity with no default module both take the
			// wrong-credentials branch.
			String protectedModuleId = userIdentity != null ? userIdentity.getDefaultModule() : null;
            
            if (protectedModuleId == null) {
                loginBean.setResultCode("error");
                loginBean.setErrorMessage("Authentication failed due to wrong credentials");
                context.set("UserCtxParam", oldUid, Scope.SESSION);
                context.set("RoleCtxParam", oldGid, Scope.SESSION);
            } else if ("___nodefault___".equals(protectedModuleId)) {
                loginBean.setResultCode("success");
                if (!StringUtils.isBlank(rememberCredentials)) {
                	// Boolean.valueOf gives true only for "true" in any case; any other non-blank
                	// value stores false.
                	context.set("com.cyderex.rtx.REMEMBER_CREDENTIAL", Boolean.valueOf(rememberCredentials), Scope.REQUEST);
                }
            } else {
            	// A dot at index 0 does not count. For example, "m2.sv1" becomes model element
            	// "m2:sv1" with no link set.
            	if (protectedModuleId.indexOf(".") > 0) {
            		loginBean.setResultCode("success");
            		loginBean.setModelElement(protectedModuleId.replace('.', ':'));
            		if (!StringUtils.isBlank(rememberCredentials)) {
            			context.set("com.cyderex.rtx.REMEMBER_CREDENTIAL", Boolean.valueOf(rememberCredentials), Scope.REQUEST);
            		}
            	} else {
            		loginBean.setResultCode("success");
            		loginBean.setModelElement(protectedModuleId);
                    String page = modelService.getHomePageBySiteView(protectedModuleId);
                    if (page == null) {
                    	page = modelService.getDefaultPageByArea(protectedModuleId);
                    }
                    if (page != null) {
                         ((ModifiableNavigationStatus) context.getStatus()).setLinkId(page + ".link");
                    }
                    if (!StringUtils.isBlank(rememberCredentials)) {
                    	context.set("com.cyderex.rtx.REMEMBER_CREDENTIAL", Boolean.valueOf(rememberCredentials), Scope.REQUEST);
                    }
                    // Only the module context is reset here; sub-contexts are left as they are.
                    ModuleContext mc = context.getStatus().getModuleContext();
        			if (mc != null && !StringUtils.isBlank(page) && !StringUtils.isBlank(page)  && 
        				mc.contextChanged(getManager().getService(page))) {
        				((ModifiableNavigationStatus)context.getStatus()).setModuleContext(ModuleContext.provideEmpty()); 
        			}
            	}
            }
            
            // Identity details are copied whenever an identity exists, including one that had no
            // default module.
            if (userIdentity != null) {
            	loginBean.setUsername(userIdentity.getUsername());
            	loginBean.setAuthorizationToken(userIdentity.getToken());
            	loginBean.setRoleNames(userIdentity.getRoleNames());
            	
                loginBean.setUserIdentity(userIdentity);
                loginBean.setRoleNames(userIdentity.getRoleNames());
            	
			}
        } catch (Exception e) {
			logError("Could not execute service", e);
			// "error.Internal Error" is used only if the decorator defines an outgoing link for
			// it; otherwise the plain "error" code is used.
			String code = "error.Internal Error";
			if(StringUtils.isBlank(getAdapter(OperationDecoratorService.class).getPrimaryOutgoingLink(code))) {
				code = "error";
			} 
			loginBean.setResultCode(code);
			loginBean.setErrorMessage(e.getMessage());
			loginBean.setException(e);
        }
        return loginBean;
    }
}
