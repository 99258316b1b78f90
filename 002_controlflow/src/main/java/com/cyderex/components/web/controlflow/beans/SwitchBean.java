/*
 * Operation bean holding the value a switch decided on, stored under the "switch" key and read
 * back as a string.
 */
package com.cyderex.components.web.controlflow.beans;

import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.beans.DefaultOperationBean;

public class SwitchBean extends DefaultOperationBean {
    private static final long serialVersionUID = 1L;

    public String getSwitch() {
        return BeanHelper.asString(safeGet("switch"));
    }

    public void setSwitch(Object value) {
        put("switch", value);
    }

}
