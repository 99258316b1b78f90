/*
 * Picks an operation result code from a switch value: either a role found by its id, or a request
 * value matched against the configured codes. execute chooses the path from the SwitchOnRoles
 * setting. Each path fills a SwitchBean that starts with the default code. The role path turns the
 * id into a name by querying the Role class through its model's data source.
 */
package com.cyderex.components.web.controlflow;

import com.cyderex.components.web.controlflow.beans.SwitchBean;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.query.QueryBuilder;
import com.cyderex.data.query.DefaultQueryContext;
import com.cyderex.data.query.QueryContext;
import com.cyderex.data.query.ResultIterator;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.components.OperationDecoratorService;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.datasource.DataSourceService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class SwitchService extends AbstractService implements OperationService {
    /**
     * Result code of the case path when no codes are configured and the input is null, an empty
     * string, or an array holding only nulls or empty strings.
     */
    private static final String EMPTY_CODE = "success.<EMPTY>";
    private final boolean switchOnRoles, defaultCase;
    private final Set<String> codes;

    public SwitchService(String id, RTXManager rtx, Element descr)
            throws RTXException {
        super(id, rtx, descr);
        // valueOf evaluates DefaultCase as an XPath on the descriptor; only the exact text "true"
        // makes "success" the fallback code, and anything else, including absence, gives "error".
        defaultCase = "true".equals(descr.valueOf("DefaultCase"));
        switchOnRoles = "true"
                .equals(DescriptorHelper.getChildValue(descr, "SwitchOnRoles",
                        false, this));
        // Each Code child's text becomes a case; duplicates collapse, and the set cannot change
        // after construction.
        Set<String> tempCodes = new HashSet<String>();
        for (Element caseElement : DescriptorHelper.getChildren(descr, "Code",
                false, this))
            tempCodes.add(caseElement.getText());
        codes = Collections.unmodifiableSet(tempCodes);
    }

    public Object execute(NavigationContext context) throws RTXException {
        if (switchOnRoles) {
            return executeRoleBasedSwitch(context);
        } else {
            return executeCaseBasedSwitch(context);
        }
    }

    private Object executeRoleBasedSwitch(NavigationContext context)
            throws RTXException {
        SwitchBean bean = new SwitchBean();
        bean.setResultCode(defaultCase ? "success" : "error");
        // The request value under "<id>.switch" wins; the session value under RoleCtxParam is only
        // a fallback, and with neither an exception is thrown.
        String roleId = context.getString(getId() + ".switch", Scope.REQUEST);
        if (roleId == null) {
            roleId = context.getString("RoleCtxParam", Scope.SESSION);
        }
        if (roleId == null) {
            throw new RTXException("Unable to retrieve the role id");
        }
        String roleName = retrieveRoleName(roleId, context);
        // The bean keeps the role id, not the name, as its switch value.
        bean.setSwitch(roleId);
        OperationDecoratorService decorator = getAdapter(OperationDecoratorService.class);
        // Role name "admin" gives "success.admin" only if the decorator has a primary outgoing
        // link for that code, otherwise the default stays; an unmatched role id gives a null name
        // and the candidate "success.null".
        if (!StringUtils.isBlank(decorator
                .getPrimaryOutgoingLink("success." + roleName))) {
            bean.setResultCode("success." + roleName);
        }
        return bean;
    }

    private Object executeCaseBasedSwitch(NavigationContext context)
            throws RTXException {
        SwitchBean bean = new SwitchBean();
        bean.setResultCode(defaultCase ? "success" : "error");
        Object switchValue = context.get(getId() + ".switch", Scope.REQUEST);

        // check if the switch value is null or is an empty array
        if (codes.isEmpty()) {
        	if (switchValue instanceof Object[]) {
                if (getLog().isDebugEnabled()) {
                    logDebug("Input: " + Arrays.asList((Object[])switchValue));
                }
                Object[] array = (Object[])switchValue;
                // an array with no elements, or only null or empty ones, counts as empty
                if (array.length == 0){
                    bean.setSwitch(switchValue);                    
                    bean.setResultCode(EMPTY_CODE);
                    return bean;
                }
                if (allEmptyStringsOrNulls(array)){
                    bean.setSwitch(switchValue);
                    bean.setResultCode(EMPTY_CODE);
                    return bean;
                }
            }                                    
        	if (switchValue == null || "".equals(switchValue.toString())) {
                logDebug("Input: " + switchValue);
                bean.setSwitch(switchValue);
                bean.setResultCode(EMPTY_CODE);
                return bean;        		
        	}
        }
        // Matching is by string: with codes {"A","B"}, input "B" gives "success.B" and "C" keeps
        // the default; with no codes, non-empty input always keeps the default.
        switchValue = BeanHelper.asString(switchValue);
        bean.setSwitch(switchValue);
        if (codes.contains(switchValue)) {
            bean.setResultCode("success." + switchValue);
        }
        return bean;
    }
    
    /**
     * True when every element is null or prints as an empty string; an empty array also returns
     * true.
     */
    private boolean allEmptyStringsOrNulls(Object[] array){
        for(int i=0; i<array.length; i++){
            if(array[i]!=null && !"".equals(array[i].toString())){
                return false;
            }
        }
        return true;
    }

    private String retrieveRoleName(String roleId, NavigationContext context)
            throws RTXException {
        // Selects roleName from Role where the roleOID attribute equals parameter acond1, which is
        // bound to the role id below.
        QueryBuilder builder = QueryBuilder.from("Role").select("roleName");
        builder.selector().attributeCondition("acond1", "roleOidAttribute")
                .attribute("roleOID");
        QueryContext queryContext = DefaultQueryContext.createNew();
        queryContext.set("acond1", roleId);
        RTXManager rtx = getManager();
        ClassModel roleClassModel = rtx.getModelService().getDomainModel()
                .getClassModel("Role");
        DataSourceService dataSourceService = DataSourceService.get(
                roleClassModel.getDataSourceModel().getId(), rtx);
        DataSourceSession dataSourceSession = null;
        try {
            dataSourceSession = dataSourceService.getDataSource().openSession();
            ResultIterator<Object[]> iterator = dataSourceSession.iterate(
                    builder.build(), queryContext);
            // A missing role yields null rather than an error; only the first row is read.
            if (!iterator.hasNext())
                return null;
            Object[] result = iterator.next();
            return BeanHelper.asString(result[1]);
        } catch (Exception e) {
            throw new RTXException(
                    "Unable to retrieve the role names fore role oid " + roleId,
                    e);
        } finally {
            if (dataSourceSession != null)
                dataSourceSession.close();
        }
    }

}
