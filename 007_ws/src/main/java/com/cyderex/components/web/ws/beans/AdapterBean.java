/*
 * Operation bean that keeps a parameter map of its own. The map is put under the "map" key at
 * construction, and setParameterValue writes name/value pairs into that field.
 */
package com.cyderex.components.web.ws.beans;

import com.cyderex.rtx.beans.DefaultOperationBean;

import java.util.HashMap;
import java.util.Map;

public class AdapterBean extends DefaultOperationBean {

	/**
	 * The serialVersionUID
	 */
	private static final long serialVersionUID = 1L;
	private final  Map<Object, Object> parameterMap = new HashMap<Object, Object>();

	/**
	 * Class constructor.
	 */
	public AdapterBean() {
		put("map", parameterMap);
	}

	public Map<Object, Object> getMap() {
		return parameterMap;
	}

	public void setParameterValue(String name, Object value) {
		getMap().put(name, value);
	}


}
