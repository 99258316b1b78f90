package com.cyderex.components.web.ws.xsd.objects;

import com.cyderex.data.model.ClassModel;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;

public final class BeanComparator implements Comparator<Object> {

    private List<?> propertyNames;

    /**
     * Constructor that take the ClassModel of the bean which has to be ordered
     * and use its key-attributes for ordering beans
     */
    public BeanComparator(ClassModel classModel) {
        this.propertyNames = classModel.getKeyAttributePropertyNames();
    }

    /**
     * Constructor that take as input a list of property names that represent a
     * complex comparation key made up by some properties of the bean
     */
    public BeanComparator(List<?> propertyNames) {
        this.propertyNames = propertyNames;
    }

    /**
     * Compare the simple bean key
     */
    @Override
    public int compare(Object bean1, Object bean2) {
        // Keys are compared as text ignoring case, so "10" sorts before "9", and "ab" equals "AB".
        return getKey(bean1).compareToIgnoreCase(getKey(bean2));
    }

    /**
     * Joins the property values with '_'. For example, 12 and "Ab" give "12_Ab". A null bean gives
     * "" and sorts before any non-empty key. If any read fails, including a name that is not a
     * String, the hashCode as decimal text is used instead.
     */
    private String getKey(Object bean) {
        if (bean == null) {
            return "";
        }
        try {
            StringBuilder buffer = new StringBuilder();
            Iterator<?> iterator = propertyNames.iterator();
            while (iterator.hasNext()) {
                buffer.append(PropertyUtils.getProperty(bean, (String) iterator
                        .next()));
                if (iterator.hasNext()) {
                    buffer.append('_');
                }
            }
            return buffer.toString();
        } catch (Exception e) {
            return Integer.toString(bean.hashCode());
        }
    }

}
