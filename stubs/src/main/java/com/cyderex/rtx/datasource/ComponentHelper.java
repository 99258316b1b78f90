// Stand-in for the platform helper of data-source view components (com.cyderex.rtx.datasource.ComponentHelper).
package com.cyderex.rtx.datasource;

import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.dom4j.Element;

/**
 * The current row of a list: request {@code <id>.current.<keyAttrId>}; the first row is the default current one
 * unless the descriptor says {@code useFirstRowAsDefaultCurrent="false"}.
 */
public class ComponentHelper {
	private final Service owner;
	private final boolean firstRowAsDefault;
	private final ClassModel classModel;

	public ComponentHelper(Service owner, Element descr, ClassModel classModel) {
		this.owner = owner;
		this.firstRowAsDefault = descr == null || !"false".equals(descr.attributeValue("useFirstRowAsDefaultCurrent"));
		this.classModel = classModel;
	}

	public boolean useFirstRowAsDefaultCurrent() {
		return firstRowAsDefault;
	}

	/** The index of the row matching the current key, else 0 (first row default) or -1. */
	public int getCurrentIndex(List<Map<Object, Object>> data, NavigationContext context) {
		if (data == null || data.isEmpty()) {
			return -1;
		}
		if (classModel != null) {
			boolean given = false;
			for (AttributeModel a : classModel.getKeyAttributes()) {
				given |= context.getString(owner.getId() + ".current." + a.getId(), Scope.REQUEST) != null;
			}
			if (given) {
				for (int i = 0; i < data.size(); i++) {
					boolean match = true;
					for (AttributeModel a : classModel.getKeyAttributes()) {
						String v = context.getString(owner.getId() + ".current." + a.getId(), Scope.REQUEST);
						match &= ObjectUtils.equals(v, ObjectUtils.toString(data.get(i).get(a.getId()), null));
					}
					if (match) {
						return i;
					}
				}
				return -1;
			}
		}
		return firstRowAsDefault ? 0 : -1;
	}
}
