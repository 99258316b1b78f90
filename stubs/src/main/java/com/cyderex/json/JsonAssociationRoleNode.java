// Stand-in for the platform class com.cyderex.json.JsonAssociationRoleNode.
package com.cyderex.json;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** A JSON node that follows an association role: the node name, the role, the attributes shown, child nodes. */
public class JsonAssociationRoleNode {

	private final String nodeName;
	private final String roleId;
	private final Set<String> attributesToShow;
	private final Set<String> keyAttributes;
	private final List<JsonAssociationRoleNode> children = new ArrayList<JsonAssociationRoleNode>();

	public JsonAssociationRoleNode(String nodeName, String classId, String roleId, String rolePropertyName,
			Set<String> attributesToShow, Set<String> keyAttributes) {
		this.nodeName = nodeName;
		this.roleId = roleId;
		this.attributesToShow = attributesToShow;
		this.keyAttributes = keyAttributes;
	}

	public String getNodeName() {
		return nodeName;
	}

	public String getRoleId() {
		return roleId;
	}

	public Set<String> getAttributesToShow() {
		return attributesToShow;
	}

	public Set<String> getKeyAttributes() {
		return keyAttributes;
	}

	public List<JsonAssociationRoleNode> getChildren() {
		return children;
	}
}
