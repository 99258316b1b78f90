// Stand-in for the platform class com.cyderex.rtx.beans.HybridComponentBean.
package com.cyderex.rtx.beans;

/** The bean of a component that serves as view component and as operation. */
public class HybridComponentBean extends DefaultOperationBean implements ViewComponentBean {

	private static final long serialVersionUID = 1L;

	public Object getData() {
		return get("data");
	}

	public void setData(Object data) {
		put("data", data);
	}

	/** 0 when unset. */
	public int getDataSize() {
		return getInt("dataSize", 0);
	}

	public void setDataSize(int size) {
		put("dataSize", Integer.valueOf(size));
	}
}
