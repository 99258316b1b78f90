// Stand-in for the platform class com.cyderex.data.ds.persisters.ClassData.
package com.cyderex.data.ds.persisters;

import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.query.ClassKey;

import java.util.LinkedHashMap;
import java.util.Map;

/** The attribute values and role keys to write to an instance. */
public class ClassData {
	private final Map<AttributeModel, Object> attributes = new LinkedHashMap<AttributeModel, Object>();
	private final Map<AssociationRoleModel, ClassKey> roles = new LinkedHashMap<AssociationRoleModel, ClassKey>();

	public void set(AttributeModel attribute, Object value) {
		attributes.put(attribute, value);
	}

	public void set(AssociationRoleModel role, ClassKey key) {
		roles.put(role, key);
	}

	public boolean containsPart(AttributeModel attribute) {
		return attributes.containsKey(attribute);
	}

	public boolean containsPart(AssociationRoleModel role) {
		return roles.containsKey(role);
	}

	public Object get(AttributeModel attribute) {
		return attributes.get(attribute);
	}

	public ClassKey get(AssociationRoleModel role) {
		return roles.get(role);
	}

	public Map<AttributeModel, Object> getAttributeValues() {
		return attributes;
	}

	public Map<AssociationRoleModel, ClassKey> getRoleKeys() {
		return roles;
	}
}
