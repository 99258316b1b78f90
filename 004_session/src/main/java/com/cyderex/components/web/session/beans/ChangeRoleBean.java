/*
 * Holds the user oid, role oid and model element for a role change as String entries in the
 * inherited bean map, with each getter reading the key its setter writes.
 */
package com.cyderex.components.web.session.beans;

import com.cyderex.rtx.beans.DefaultOperationBean;

public class ChangeRoleBean extends DefaultOperationBean {
  
  private static final long serialVersionUID = 1L;

  public String getUserOid() {
    return (String) safeGet("userOid");
  }

  public void setUserOid(String _oid) {
    put("userOid",_oid);
  }
  
  public String getRoleOid() {
    return (String) safeGet("roleOid");
  }

  public void setRoleOid(String _value) {
    put("roleOid",_value);
  }
  
  public String getModelElement() {
    return (String) safeGet("modelElement");
  }
  
  public void setModelElement(String _value) {
    put("modelElement",_value);
  }
}
