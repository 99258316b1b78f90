/*
 * Keeps the state of a list's current item. The index is stored under "currentIndex", and the key
 * values of the current item are stored under one "current_" entry per key attribute.
 */
package com.cyderex.components.web.content.beans;

import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.query.ClassKey;
import com.cyderex.rtx.beans.DefaultViewComponentBean;

/**
 * <p>A ViewComponentBean implementation used with the 'List' component.</p>
 * 
 */
public class SimpleListBean extends DefaultViewComponentBean  {

    private static final long serialVersionUID = 1L;
    
    /**
     * -1 marks "no current item". getCurrentIndex also falls back to -1 when the entry is missing.
     */
    public SimpleListBean() {
        setCurrentIndex(-1);
    }
  
    public int getCurrentIndex() {
        return this.getInt("currentIndex", -1);
    }

    public void setCurrentIndex(int currentIndex) {
        this.put("currentIndex", currentIndex);
    }
    
    /**
     * For a key attribute with id "id" and value 7, this stores "current_id" = 7. A null classKey
     * updates only the index and leaves earlier current_ entries in place.
     */
    public void setCurrent(int index, ClassKey classKey) {
        this.put("currentIndex", index);
        if(classKey != null) {
            for(AttributeModel attribute : classKey.getKeyAttributes()) {
                this.put("current_" + attribute.getId(), classKey.get(attribute));
            }
        }
    }
   
}
