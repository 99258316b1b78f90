/*
 * Copies request values into session scope for configured names. For each name from the "|"-split
 * ContextParameters value, it reads request parameter "<serviceId>.<name>", treating "$$NULL$$" as
 * null. A non-null value is stored in session; a null value removes the entry only when Reset is
 * "true". The result bean lists each stored or reset name with dots turned into underscores, and
 * the result code is always "success".
 */
package com.cyderex.components.web.session;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.beans.DefaultOperationBean;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.DescriptorHelper;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Service class = 'com.cyderex.components.web.session.SetContextService', defined in component = 'com.cyderex.components.web.session'.
 */
public class SetContextService extends AbstractService implements OperationService {

    /**
     * True only when the Reset descriptor value is exactly "true".
     */
    protected boolean reset;
    protected String[] contextParameters;

    public SetContextService(String id, RTXManager rtx, Element properties)
            throws RTXException {
        super(id, rtx, properties);
        reset = "true".equals(DescriptorHelper.getChildValue(properties,
                "Reset", false, this));
        contextParameters = StringUtils.split(DescriptorHelper.getChildValue(
                properties, "ContextParameters", true, this), "|");
    }

    public Object execute(NavigationContext context) throws RTXException {
        DefaultOperationBean result = new DefaultOperationBean();
        for (int i = 0; i < contextParameters.length; i++) {
            String paramName = contextParameters[i];
            Object value = context.get(getId() + "." + paramName,
                    Scope.REQUEST);
            // Lets a client ask explicitly for a null, which removes the entry when reset is
            // enabled.
            if ("$$NULL$$".equals(BeanHelper.asString(value))) {
                value = null;
            }
            if (value != null) {
                context.set(paramName, value, Scope.SESSION);
            } else if (reset) {
                context.remove(paramName);
            }
            // Names left untouched are omitted from the result; removed ones appear with a null
            // value.
            if (value != null || reset) {
                result.put(StringUtils.replace(paramName, ".", "_"), value);
            }
        }
        result.setResultCode("success");
        return result;
    }
}
