// Stand-in for the platform class com.cyderex.rtx.blob.Blobs.
package com.cyderex.rtx.blob;

import com.cyderex.data.DataException;
import com.cyderex.data.blob.Blob;
import com.cyderex.data.blob.BlobFactory;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.lang.reflect.Array;

public final class Blobs {
	private Blobs() {
	}

	/** The value as a Blob (see BlobFactory.newBlob; an array gives its first element), null for null. */
	public static Blob of(Object value, RTXManager manager) throws RTXException {
		if (!(value instanceof byte[])) {
			value = first(value);
		}
		return (Blob) BlobFactory.newBlob(value, manager == null ? null : manager.getModelService().getDomainModel());
	}

	/** A blob name from a request value: text (the first of an array), or a Blob's name; null for null. */
	public static String getBlobName(Object name) {
		name = first(name);
		if (name instanceof Blob) {
			return ((Blob) name).getName();
		}
		return name == null ? null : name.toString();
	}

	/** The first element of an array (null when empty), else the value itself. */
	private static Object first(Object value) {
		if (value != null && value.getClass().isArray()) {
			return Array.getLength(value) == 0 ? null : Array.get(value, 0);
		}
		return value;
	}

	/** The given name, or the attribute id when the name is blank (owner may be null). */
	public static String getDefaultBlobNameIfEmpty(String name, String attributeId, com.cyderex.rtx.Service owner) {
		return name == null || name.trim().length() == 0 ? attributeId : name;
	}

	public static boolean isEmpty(Blob blob) throws DataException {
		return blob == null || blob.getLength() == 0;
	}
}
