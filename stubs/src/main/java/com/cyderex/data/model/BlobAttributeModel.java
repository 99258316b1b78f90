// Stand-in for the platform class com.cyderex.data.model.BlobAttributeModel.
package com.cyderex.data.model;

public class BlobAttributeModel extends AttributeModel {

	public BlobAttributeModel(String id, String name, String propertyName, String contentType) {
		super(id, name, propertyName, Type.BLOB, false, false, false, null, contentType);
	}

	/** Blobs are mapped as a String reference into the blob table. */
	@Override
	public String getMappedPropertyName() {
		return getPropertyName() + "Ref";
	}
}
