// Stand-in for the platform class com.cyderex.data.model.ClassModel.
package com.cyderex.data.model;

import java.util.ArrayList;
import java.util.List;

public class ClassModel extends NamedElement {
	private final String table;
	final List<AttributeModel> attributes = new ArrayList<AttributeModel>();
	final List<AssociationRoleModel> outgoingRoles = new ArrayList<AssociationRoleModel>();
	DataSourceModel dataSourceModel;

	public ClassModel(String id, String name, String table) {
		super(id, name);
		this.table = table;
	}

	/** The HQL entity name. */
	public String getLogicClassName() {
		return getName();
	}

	public String getTableName() {
		return table;
	}

	public List<AttributeModel> getAttributes() {
		return attributes;
	}

	public AttributeModel getAttributeModel(String attributeId) {
		for (AttributeModel a : attributes) {
			if (a.getId().equals(attributeId)) {
				return a;
			}
		}
		return null;
	}

	public List<AttributeModel> getKeyAttributes() {
		List<AttributeModel> keys = new ArrayList<AttributeModel>();
		for (AttributeModel a : attributes) {
			if (a.isKey()) {
				keys.add(a);
			}
		}
		return keys;
	}

	public List<String> getKeyAttributeIds() {
		List<String> ids = new ArrayList<String>();
		for (AttributeModel a : getKeyAttributes()) {
			ids.add(a.getId());
		}
		return ids;
	}

	public List<String> getKeyAttributePropertyNames() {
		List<String> names = new ArrayList<String>();
		for (AttributeModel a : getKeyAttributes()) {
			names.add(a.getPropertyName());
		}
		return names;
	}

	public List<BlobAttributeModel> getBlobAttributes() {
		List<BlobAttributeModel> blobs = new ArrayList<BlobAttributeModel>();
		for (AttributeModel a : attributes) {
			if (a instanceof BlobAttributeModel) {
				blobs.add((BlobAttributeModel) a);
			}
		}
		return blobs;
	}

	public List<AssociationRoleModel> getOutgoingRoles() {
		return outgoingRoles;
	}

	/** Entities are maps (Hibernate dynamic-map mode), so the bean class is HashMap. */
	public Class<?> getBeanClass() {
		return java.util.HashMap.class;
	}

	public DataSourceModel getDataSourceModel() {
		return dataSourceModel;
	}
}
