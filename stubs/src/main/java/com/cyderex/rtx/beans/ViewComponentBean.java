// Stand-in for the platform interface com.cyderex.rtx.beans.ViewComponentBean.
package com.cyderex.rtx.beans;

/** The bean a view component computes for its page. */
public interface ViewComponentBean {

	Object get(Object key);

	Object put(String key, Object value);
}
