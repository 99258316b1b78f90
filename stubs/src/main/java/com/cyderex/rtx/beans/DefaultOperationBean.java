// Stand-in for the platform class com.cyderex.rtx.beans.DefaultOperationBean.
package com.cyderex.rtx.beans;

/**
 * A map-backed operation bean. The result code, error message and exception are the entries
 * "resultCode", "errorMessage" and "exception"; a new bean has the result code "success".
 */
public class DefaultOperationBean extends ComponentBean implements OperationBean {

	private static final long serialVersionUID = 1L;

	public DefaultOperationBean() {
		this(true);
	}

	public DefaultOperationBean(boolean success) {
		put("resultCode", success ? "success" : "error");
	}

	public String getResultCode() {
		return BeanHelper.asString(get("resultCode"));
	}

	public void setResultCode(String resultCode) {
		put("resultCode", resultCode);
	}

	public void setErrorMessage(String message) {
		put("errorMessage", message);
	}

	public Throwable getException() {
		return (Throwable) get("exception");
	}

	public void setException(Throwable exception) {
		put("exception", exception);
	}
}
