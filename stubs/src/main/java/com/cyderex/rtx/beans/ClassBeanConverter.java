// Stand-in for the platform class com.cyderex.rtx.beans.ClassBeanConverter.
package com.cyderex.rtx.beans;

import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.Cardinality;
import com.cyderex.data.model.ClassModel;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Makes the beans of domain classes that forms fill from their fields, and writes a class bean's values as request
 * parameters {@code <svcId>.<attrId>} and {@code <svcId>.<roleId>.<targetKeyAttrId>} (a role property holds the
 * target bean, or a collection or array of them).
 */
public class ClassBeanConverter {
	private final ClassModel classModel;
	private final Service owner;
	private boolean convertEmptyRelKeyToNullParameter;
	private boolean convertKeyAttributes = true;
	private boolean forceReadableFlag;

	public ClassBeanConverter(ClassModel classModel, Service owner) {
		this.classModel = classModel;
		this.owner = owner;
	}

	/**
	 * A new, empty bean of the class (an instance of its bean class); the handled property names
	 * are those the form will set on it: a map bean gets an empty list for each handled to-many role.
	 */
	@SuppressWarnings("unchecked")
	public static Object createConvertibleClassBean(ClassModel classModel, Collection<String> propertyNames,
			RTXManager manager) throws Exception {
		Object bean = classModel.getBeanClass().newInstance();
		for (AssociationRoleModel role : classModel.getOutgoingRoles()) {
			if (bean instanceof Map && role.getMaxCard() == Cardinality.MULTIPLE && propertyNames.contains(role.getPropertyName())) {
				((Map<String, Object>) bean).put(role.getPropertyName(), new ArrayList<Object>());
			}
		}
		return bean;
	}

	public void setConvertEmptyRelKeyToNullParameter(boolean value) {
		this.convertEmptyRelKeyToNullParameter = value;
	}

	/** Whether key attributes are written too. */
	public void setConvertKeyAttributes(boolean value) {
		this.convertKeyAttributes = value;
	}

	/** Whether properties of a non-Map bean are written even when they have no getter (then read as null). */
	public void setForceReadableFlag(boolean value) {
		this.forceReadableFlag = value;
	}

	public void convertToContextParameters(Object classBean, NavigationContext context, Scope scope) throws RTXException {
		if (classBean == null) {
			return;
		}
		String prefix = owner.getId() + '.';
		for (AttributeModel a : classModel.getAttributes()) {
			if ((a.isKey() && !convertKeyAttributes) || (!a.isKey() && !a.isModifiable()) || !has(classBean, a.getPropertyName())) {
				continue;
			}
			context.set(prefix + a.getId(), BeanHelper.getBeanProperty(classBean, a.getPropertyName(), owner), scope);
		}
		for (AssociationRoleModel role : classModel.getOutgoingRoles()) {
			if (!has(classBean, role.getPropertyName())) {
				continue;
			}
			Object target = BeanHelper.getBeanProperty(classBean, role.getPropertyName(), owner);
			boolean many = target instanceof Collection || (target != null && target.getClass().isArray());
			Object[] targets = BeanHelper.asObjectArray(target);
			for (AttributeModel k : role.getTargetClassModel().getKeyAttributes()) {
				Object[] values = new Object[targets.length];
				for (int i = 0; i < values.length; i++) {
					values[i] = BeanHelper.getBeanProperty(targets[i], k.getPropertyName(), owner);
				}
				Object value = values.length == 0 ? (convertEmptyRelKeyToNullParameter ? null : "") : many ? values : values[0];
				context.set(prefix + role.getId() + '.' + k.getId(), value, scope);
			}
		}
	}

	/** A class bean that tells which of its properties hold values (only those are read). */
	public interface ClassBeanProxy {
		boolean isPropertyReadable(String propertyName);
	}

	private boolean has(Object bean, String property) {
		if (bean instanceof Map) {
			return ((Map<?, ?>) bean).containsKey(property);
		}
		return forceReadableFlag || org.apache.commons.beanutils.PropertyUtils.isReadable(bean, property);
	}
}
