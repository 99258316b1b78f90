/*
 * Carries only the model element for a logout, stored as a String under "modelElement" in the
 * inherited bean map.
 */
package com.cyderex.components.web.session.beans;

import com.cyderex.rtx.beans.DefaultOperationBean;

public class LogoutBean extends DefaultOperationBean {
  
  private static final long serialVersionUID = 1L;

  public String getModelElement() {
    return (String) safeGet("modelElement");
  }

  public void setModelElement(String _value) {
    put("modelElement", _value);
  }
}
