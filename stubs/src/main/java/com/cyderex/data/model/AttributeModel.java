// Stand-in for the platform class com.cyderex.data.model.AttributeModel.
package com.cyderex.data.model;

public class AttributeModel extends NamedElement {
	private final String propertyName;
	private final Type type;
	private final boolean key;
	private final boolean generated;
	private final boolean derived;
	private final String subType;
	private final String contentType;
	ClassModel parentClass;
	com.cyderex.data.crypto.CryptAlgorithm cryptAlgorithm;

	public AttributeModel(String id, String name, String propertyName, Type type, boolean key, boolean generated,
			boolean derived, String subType, String contentType) {
		super(id, name);
		this.propertyName = propertyName;
		this.type = type;
		this.key = key;
		this.generated = generated;
		this.derived = derived;
		this.subType = subType;
		this.contentType = contentType;
	}

	public String getPropertyName() {
		return propertyName;
	}

	/** The property the Hibernate mapping holds for this attribute. */
	public String getMappedPropertyName() {
		return propertyName;
	}

	public Type getType() {
		return type;
	}

	public Class<?> getJavaType() {
		return type.javaType;
	}

	public boolean isKey() {
		return key;
	}

	public boolean isGenerated() {
		return generated;
	}

	public boolean isDerived() {
		return derived;
	}

	/** Generated keys and derived attributes are not written by operations. */
	public boolean isModifiable() {
		return !generated && !derived;
	}

	public String getSubType() {
		return subType;
	}

	public String getContentType() {
		return contentType;
	}

	public String getImportPath() {
		return getId();
	}

	/** The algorithm the value is stored with (model attribute crypt="SHA256"), null for clear text. */
	public com.cyderex.data.crypto.CryptAlgorithm getCryptAlgorithm() {
		return cryptAlgorithm;
	}

	public ClassModel getParentClass() {
		return parentClass;
	}
}
