/*
 * Switches the active role of a user in the session. It reads a user OID and a role OID from
 * request parameters named after the service id, and runs the configured query to confirm the pair
 * matches. The matching row gives the protected module id and, optionally, the module's domain
 * name. If the module belongs to another model, it registers the module and a redirect to that
 * model. Otherwise it registers the module locally and points navigation at the module's home or
 * default page. Every failure is reported through the bean's result code "error", not thrown.
 */
package com.cyderex.components.web.session;

import com.cyderex.components.web.session.beans.ChangeRoleBean;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.DomainModel;
import com.cyderex.data.model.query.Query;
import com.cyderex.data.query.DefaultQueryContext;
import com.cyderex.data.query.ResultAdapter;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.context.ModifiableNavigationStatus;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.core.SubContextManagerService;
import com.cyderex.rtx.datasource.OperationDataSourceService;
import com.cyderex.rtx.model.ModelService;
import com.cyderex.rtx.security.AccessibleModules;
import com.cyderex.web.mvc.controllers.RedirectController;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class ChangeRoleService extends OperationDataSourceService {

    /**
     * Appended to the service id to form request parameter names; for example, id "chg1" reads
     * "chg1.userOid" and "chg1.roleOid".
     */
    private static final String USER_OID_SUFFIX = ".userOid";
    private static final String ROLE_OID_SUFFIX = ".roleOid";
    
    /**
     * Parsed once from the descriptor's Query child. It is run with the user and role OIDs bound
     * under their key attribute ids.
     */
    private final Query query;
    private final AttributeModel userOIDAttribute;
    private final AttributeModel roleOIDAttribute;
    private final AttributeModel moduleElementIdAttribute;
    private final AttributeModel modelElementDomainNameAttribute;

    public ChangeRoleService(String id, RTXManager rtx,
                             Element descr) throws RTXException {
        super(id, rtx, descr);
        query = createQuery((Element) descr.selectSingleNode("Query"));
        DomainModel domainModel = getModelService().getDomainModel();
        // Only the first key attribute of User and of Role is used; its id is the query context
        // key for the OID.
        userOIDAttribute = domainModel.getClassModel("User")
                .getKeyAttributes().get(0);
        roleOIDAttribute = domainModel.getClassModel("Role")
                .getKeyAttributes().get(0);
        // Its id is the key under which the query result map holds the protected module id.
        moduleElementIdAttribute = domainModel
                .getAttributeModel("modelElementID");
        // Can be null; execute checks it before use, so the cross-model branch is skipped when the
        // domain model has no such attribute.
        modelElementDomainNameAttribute = domainModel.getAttributeModel("modelElementName");
    }
    
    public Object execute(NavigationContext context) throws RTXException {
        ChangeRoleBean bean = new ChangeRoleBean();
        try {
            String userOidParamName = getId() + USER_OID_SUFFIX;
            String roleOidParamName = getId() + ROLE_OID_SUFFIX;
            String userOid = context
                    .getString(userOidParamName, Scope.REQUEST);
            String roleOid = context
                    .getString(roleOidParamName, Scope.REQUEST);
            bean.setUserOid(userOid);
            bean.setRoleOid(roleOid);
            // Missing parameters fail before any data source session is opened.
            if (userOid == null) {
                RTXException e = new RTXException(
                        "Could not find the user OID input parameter ("+userOidParamName+")");
                logError("Could not change group", e);
                bean.setResultCode("error");
                return bean;
            }
            if (roleOid == null) {
                RTXException e = new RTXException(
                        "Could not find the group OID input parameter ("+roleOidParamName+")");
                logError("Could not change group", e);
                bean.setResultCode("error");
                return bean;
            }

            // Execute query
            Map<Object, Object> queryResult = null;
            DataSourceSession dataSourceSession = null;
            // The session is committed in finally whether or not the query succeeded. Any failure
            // is wrapped in RTXException, which the outer catch turns into an "error" result.
            try {
                dataSourceSession = getDataSource().openSession(
                        getTransactionHandler(context));
                DefaultQueryContext queryContext = DefaultQueryContext
                        .createNew();
                queryContext.set(userOIDAttribute.getId(), userOid);
                queryContext.set(roleOIDAttribute.getId(), roleOid);
                // The iterated result is turned into one map; the lookups below read it by
                // attribute id.
                queryResult = ResultAdapter.toMap(dataSourceSession.iterate(
                        query, queryContext));
            } catch (Throwable e) {
                throw new RTXException(e);
            } finally {
                commitSession(dataSourceSession);
            }

            // Validate query outcome
            if (queryResult == null || queryResult.isEmpty()) {
                logError(
                        "Could not change group because user and group don't match",
                        null);
                bean.setResultCode("error");
                return bean;
            }
            // A row without a module id is rejected, because no target module can be registered or
            // navigated to.
            String protectedModuleId = BeanHelper
                    .asString(queryResult.get(moduleElementIdAttribute.getId()));
            if (StringUtils.isBlank(protectedModuleId)) {
                logError(
                        "Could not change group because the matching user/group is not associated with a protected module",
                        null);
                bean.setResultCode("error");
                return bean;
            }
            
            // Success is set before the session is updated. If a later step throws, the outer
            // catch overwrites the code with "error", but the role stored below stays in the
            // session.
            bean.setResultCode("success");
            bean.setModelElement(protectedModuleId);
            
            // Store the selected role ID in the session
            context.set("RoleCtxParam", roleOid, Scope.SESSION);
            
            // Each registry entry records a domain name, the module id and the role OID.
            AccessibleModules accessibleModules = AccessibleModules.locate(context);
            ModelService ms = getManager().getModelService();
            // The redirect path is taken only when this model is a sub-model and the domain-name
            // attribute exists.
            if (ms.isSubModel() && modelElementDomainNameAttribute != null) {
                // Protected module in another model: register it and redirect there
                String moduleDomainName = BeanHelper.asString(queryResult.get(modelElementDomainNameAttribute.getId()));
                if (!StringUtils.isBlank(moduleDomainName)) {
                    // If the resolved model id equals the current one, control falls through to
                    // local handling. For example, with current model "m1" and target "m2", the
                    // result is model element "m2:mod3".
                    String modelId = getManager().getApplication().getModelId(moduleDomainName);
                    if (!ms.getModelId().equals(modelId)) {
                        accessibleModules.registerAccessibleModule(moduleDomainName, protectedModuleId, roleOid);
                        // The redirect goes from "currentModel.serviceId" to
                        // "targetModel.moduleId".
                        String from =  ms.getModelId() + "." + getId();
                        RedirectController.RedirectInfo redirectInfo = new RedirectController.RedirectInfo(from, modelId + "." + protectedModuleId, null, context);
                        redirectInfo.register(context);
                        bean.setResultCode("success");
                        bean.setModelElement(modelId + ":" + protectedModuleId);
                        return bean;
                    }
                }
            }
            // Local modules are registered under the access service's domain name instead of the
            // queried one.
            String moduleDomainName =  getManager().getAccessService().getModelElementDomainName();
            accessibleModules.registerAccessibleModule(moduleDomainName, protectedModuleId, roleOid);
            
            // Set the link id if the target protected module is in the current model
            String page = ms.getHomePageBySiteView(protectedModuleId);
            // The site view home page is tried first, then the area default page. A found page
            // "p5" sets the link id to "p5.link".
            if (page == null) {
            	page = ms.getDefaultPageByArea(protectedModuleId);
            }
            if (page != null) {
                 ((ModifiableNavigationStatus) context.getStatus()).setLinkId(page + ".link");
            }
        	// If the target page needs a different module context, the context is replaced with an
        	// empty one and all sub-contexts are discarded, so the next page starts without them.
        	ModuleContext mc = context.getStatus().getModuleContext();
			if (mc != null && !StringUtils.isBlank(page) && !StringUtils.isBlank(page)  && 
				mc.contextChanged(getManager().getService(page))) {
				((ModifiableNavigationStatus)context.getStatus()).setModuleContext(ModuleContext.provideEmpty()); 
				SubContextManagerService subContextManager = getManager().getService("_subContextManager", SubContextManagerService.class);
				subContextManager.discardAllSubContexts(context);
			}
        } catch (Throwable e) {
            // Any error, including the wrapped query failure, ends here; the bean is returned with
            // "error" instead of propagating.
            logError("Could not execute service", e);
            bean.setResultCode("error");
        }
        return bean;
    }
}
