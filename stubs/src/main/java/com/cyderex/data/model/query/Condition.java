// Stand-in for the platform class com.cyderex.data.model.query.Condition.
package com.cyderex.data.model.query;

import com.cyderex.data.model.AssociationRoleModel;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.DomainModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * One condition of a query: KEY (inputs id.keyAttrId), ATTRIBUTE (input @input, default the id, or a fixed @value),
 * ROLE (inputs id.targetKeyAttrId over a role path).
 */
public class Condition {
	public enum Kind {
		KEY, ATTRIBUTE, ROLE
	}

	private final String id;
	private final Kind kind;
	String attribute;
	String predicate = "eq";
	String input;
	String path;
	String value;
	boolean ignoreCase;

	public Condition(String id, Kind kind) {
		this.id = id;
		this.kind = kind;
	}

	public String getId() {
		return id;
	}

	public Kind getKind() {
		return kind;
	}

	public String getAttribute() {
		return attribute;
	}

	public String getPredicate() {
		return predicate;
	}

	public String getPath() {
		return path;
	}

	public String getValue() {
		return value;
	}

	public boolean isIgnoreCase() {
		return ignoreCase;
	}

	public String getInput() {
		return StringUtils.defaultIfEmpty(input, id);
	}

	public Condition attribute(String attributeId) {
		this.attribute = attributeId;
		return this;
	}

	/** The names of the inputs this condition reads. */
	public List<String> getParameterNames(Query query, DomainModel dm) {
		List<String> names = new ArrayList<String>();
		if (kind == Kind.ATTRIBUTE) {
			if (value == null && !"isNull".equals(predicate) && !"isNotNull".equals(predicate)) {
				names.add(getInput());
			}
			return names;
		}
		ClassModel cm = kind == Kind.KEY ? dm.getClassModel(query.getDataBinding()) : getPathTarget(dm);
		for (AttributeModel a : cm.getKeyAttributes()) {
			names.add(id + "." + a.getId());
		}
		return names;
	}

	/** The class at the end of the role path. */
	public ClassModel getPathTarget(DomainModel dm) {
		ClassModel cm = null;
		for (String roleId : StringUtils.split(path, '.')) {
			AssociationRoleModel role = dm.getAssociationRoleModel(roleId);
			cm = role.getTargetClassModel();
		}
		return cm;
	}
}
