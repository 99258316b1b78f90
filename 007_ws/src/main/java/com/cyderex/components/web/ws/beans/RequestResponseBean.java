/*
 * Operation bean holding a request/response parameter map. The map is put under the "map" key when
 * constructed, and setParameterValue adds name/value pairs to that field map.
 */
package com.cyderex.components.web.ws.beans;

import com.cyderex.rtx.beans.DefaultOperationBean;

import java.util.HashMap;
import java.util.Map;

public class RequestResponseBean extends DefaultOperationBean {

	/**
	 * The serialVersionUID
	 */
	private static final long serialVersionUID = 1L;
	
	private Map<Object, Object> parameterMap = new HashMap<Object, Object>();

	/**
	 * Class constructor.
	 */
	public RequestResponseBean() {
		put("map", parameterMap);
	}

	public Map<Object, Object> getMap() {
		return parameterMap;
	}
	
	public void setParameterValue(String name, Object value) {
		parameterMap.put(name, value);
	}

}
