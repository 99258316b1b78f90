// Stand-in for the platform interface com.cyderex.rtx.beans.OperationBean.
package com.cyderex.rtx.beans;

/** The bean an operation returns; its result code picks the next step. */
public interface OperationBean {

	String getResultCode();
}
