/*
 * Holds the checked item ids and the ids of every listed item of a checkable list as String arrays
 * under the bean entries "checked" and "key".
 */
package com.cyderex.components.web.content.beans;

/**
 * <p>A ViewComponentBean implementation used with the 'List' component.</p>
 *
 */
public class CheckableListBean extends SimpleListBean {
    
	private static final long serialVersionUID = 1L;
    
    public String[] getChecked() {
		return (String[]) safeGet("checked");
	}

	public void setChecked(String[] checked) {
		this.put("checked", checked);
	}
	
	public String[] getKey() {
	    return (String[]) this.get("key");
	}

	public void setKey(String[] key) {
	    this.put("key", key);
	}
}
