/*
 * Carries login input (username, password, model element) and login results (token, role names,
 * user identity) as entries in the inherited bean map under fixed keys. Each getter casts the
 * stored value back, so a value of another type under a key makes its getter throw
 * ClassCastException.
 */
package com.cyderex.components.web.session.beans;

import com.cyderex.rtx.beans.DefaultOperationBean;
import com.cyderex.rtx.security.UserIdentity;

public class LoginBean extends DefaultOperationBean {
  
  private static final long serialVersionUID = 1L;

  public LoginBean() {}
  
  public String getUsername() {
    return (String) safeGet("username");
  }

  public void setUsername(String username) {
    put("username",username);
  }
  
  public String getPassword() {
    return (String) safeGet("password");
  }

  public void setPassword(String password) {
    put("password",password);
  }
  
  public String getModelElement() {
    return (String) safeGet("modelElement");
  }
  
  public void setModelElement(String _value) {
    put("modelElement",_value);
  }

  public String getToken() {
    return (String)safeGet("token");
  }

  /**
   * Stores under "token", the same key getToken reads, so the setter and getter pair up despite
   * their different names.
   */
  public void setAuthorizationToken(String _token) {
    put("token",_token);
  }


  /**
   * Reads with get rather than safeGet, unlike the String getters above.
   */
  public String[] getRoleNames() {
    return (String[]) get("roleNames");
  }

  public void setRoleNames(String[] _values) {
    put("roleNames",_values);
  }

  public UserIdentity getUserIdentity() {
    return (UserIdentity) get("userIdentity");
  }

  public void setUserIdentity(UserIdentity identity) {
    put("userIdentity",identity);
  }
}
