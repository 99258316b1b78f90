// Stand-in for the platform class com.cyderex.data.model.AssociationRoleModel.
package com.cyderex.data.model;

public class AssociationRoleModel extends NamedElement {
	private final String propertyName;
	private final Cardinality maxCard;
	private final boolean direct;
	private final boolean cascadeDelete;
	private final String associationId;
	ClassModel sourceClass;
	ClassModel targetClass;
	AssociationRoleModel inverse;

	public AssociationRoleModel(String id, String name, String propertyName, Cardinality maxCard, boolean direct,
			boolean cascadeDelete, String associationId) {
		super(id, name);
		this.propertyName = propertyName;
		this.maxCard = maxCard;
		this.direct = direct;
		this.cascadeDelete = cascadeDelete;
		this.associationId = associationId;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public Cardinality getMaxCard() {
		return maxCard;
	}

	/** True on the side that holds the foreign key or owns the join table. */
	public boolean isDirect() {
		return direct;
	}

	public boolean isModifiable() {
		return true;
	}

	/** The model format has no derived roles: every role is stored (modifiable). */
	public boolean isDerived() {
		return !isModifiable();
	}

	public boolean isCascadeDelete() {
		return cascadeDelete;
	}

	public String getAssociationId() {
		return associationId;
	}

	public ClassModel getSourceClassModel() {
		return sourceClass;
	}

	public ClassModel getTargetClassModel() {
		return targetClass;
	}

	public AssociationRoleModel getInverseRole() {
		return inverse;
	}

	/** Many-to-many: both roles MULTIPLE (a join table). */
	public boolean isManyToMany() {
		return maxCard == Cardinality.MULTIPLE && inverse.maxCard == Cardinality.MULTIPLE;
	}
}
