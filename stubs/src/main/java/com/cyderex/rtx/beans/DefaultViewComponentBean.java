// Stand-in for the platform class com.cyderex.rtx.beans.DefaultViewComponentBean.
package com.cyderex.rtx.beans;

/** A map-backed view bean; data and dataSize are the entries "data" and "dataSize". */
public class DefaultViewComponentBean extends ComponentBean implements ViewComponentBean {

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
