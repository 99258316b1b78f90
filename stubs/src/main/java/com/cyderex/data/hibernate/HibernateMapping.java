// Stand-in helper of the platform data layer (com.cyderex.data.hibernate.HibernateMapping): hbm mapping of a model.
package com.cyderex.data.hibernate;

import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.BlobAttributeModel;
import com.cyderex.data.model.Cardinality;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;

/**
 * The Hibernate mapping (dynamic-map entities) of a domain model: entity name = class name, table = class table,
 * column = attribute id; a blob attribute is the String property {@code <property>Ref} into table rtx_blob; the
 * column (FK) or join-table column holding a role's target key is named after the role id.
 */
public final class HibernateMapping {
	public static final String BLOB_ENTITY = "RtxBlob";

	private HibernateMapping() {
	}

	public static String toXml(DomainModel dm) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>\n<!DOCTYPE hibernate-mapping PUBLIC "
				+ "\"-//Hibernate/Hibernate Mapping DTD 3.0//EN\" \"http://www.hibernate.org/dtd/hibernate-mapping-3.0.dtd\">\n"
				+ "<hibernate-mapping>\n");
		sb.append("<class entity-name=\"" + BLOB_ENTITY + "\" table=\"rtx_blob\"><id name=\"ref\" column=\"ref\" type=\"string\" length=\"64\">"
				+ "<generator class=\"assigned\"/></id><property name=\"name\" type=\"string\"/>"
				+ "<property name=\"contentType\" column=\"content_type\" type=\"string\"/>"
				+ "<property name=\"content\" type=\"binary\" length=\"100000000\"/></class>\n");
		for (ClassModel cm : dm.getClassModels()) {
			sb.append("<class entity-name=\"").append(cm.getLogicClassName()).append("\" table=\"").append(cm.getTableName()).append("\">\n");
			AttributeModel key = cm.getKeyAttributes().get(0);
			sb.append(" <id name=\"").append(key.getPropertyName()).append("\" column=\"").append(key.getId())
					.append("\" type=\"").append(key.getType().hibernateType).append("\"><generator class=\"")
					.append(key.isGenerated() ? "identity" : "assigned").append("\"/></id>\n");
			for (AttributeModel a : cm.getAttributes()) {
				if (a.isKey() || a.isDerived()) {
					continue;
				}
				sb.append(" <property name=\"").append(a.getMappedPropertyName()).append("\" column=\"").append(a.getId())
						.append("\" type=\"").append(a.getType().hibernateType).append('"')
						.append(a instanceof BlobAttributeModel ? " length=\"64\"" : "").append("/>\n");
			}
			for (AssociationRoleModel r : cm.getOutgoingRoles()) {
				String target = r.getTargetClassModel().getLogicClassName();
				if (r.isManyToMany()) {
					sb.append(" <bag name=\"").append(r.getPropertyName()).append("\" table=\"").append(r.getAssociationId())
							.append("\" inverse=\"").append(!r.isDirect()).append("\" lazy=\"true\"><key column=\"")
							.append(r.getInverseRole().getId()).append("\"/><many-to-many entity-name=\"").append(target)
							.append("\" column=\"").append(r.getId()).append("\"/></bag>\n");
				} else if (r.isDirect()) {
					sb.append(" <many-to-one name=\"").append(r.getPropertyName()).append("\" entity-name=\"").append(target)
							.append("\" column=\"").append(r.getId()).append("\" lazy=\"false\"")
							.append(r.getInverseRole().getMaxCard() == Cardinality.SINGLE ? " unique=\"true\"" : "").append("/>\n");
				} else if (r.getMaxCard() == Cardinality.MULTIPLE) {
					sb.append(" <bag name=\"").append(r.getPropertyName()).append("\" inverse=\"true\" lazy=\"true\"><key column=\"")
							.append(r.getInverseRole().getId()).append("\"/><one-to-many entity-name=\"").append(target).append("\"/></bag>\n");
				} else {
					sb.append(" <one-to-one name=\"").append(r.getPropertyName()).append("\" entity-name=\"").append(target)
							.append("\" property-ref=\"").append(r.getInverseRole().getPropertyName()).append("\"/>\n");
				}
			}
			sb.append("</class>\n");
		}
		return sb.append("</hibernate-mapping>\n").toString();
	}
}
