package com.cyderex.components.web.content.beans;

/**
 * <p>A ViewComponentBean implementation used with the 'List' component.</p>
 * 
 * 
 */
public class ListBean extends CheckableListBean {

    /**
     * Adds no state of its own; every property comes from CheckableListBean.
     */
    private static final long serialVersionUID = 1L;

  
}
