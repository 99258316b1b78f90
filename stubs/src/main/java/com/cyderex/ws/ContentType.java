// Stand-in for the platform class com.cyderex.ws.ContentType.
package com.cyderex.ws;

public enum ContentType {
	JSON("application/json"), XML("application/xml"), MULTIPART_FORM_DATA("multipart/form-data"),
	OCTET_STREAM("application/octet-stream"), NO_CONTENT(null);

	public final String mediaType;

	ContentType(String mediaType) {
		this.mediaType = mediaType;
	}

	/** Media type (parameters ignored, text/xml and +xml/+json suffixes included) or constant name; null if unknown. */
	public static ContentType of(String value) {
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		String v = value.split(";")[0].trim().toLowerCase();
		for (ContentType type : values()) {
			if (v.equals(type.mediaType) || v.equalsIgnoreCase(type.name())) {
				return type;
			}
		}
		if (v.equals("text/xml") || v.endsWith("+xml")) {
			return XML;
		}
		if (v.endsWith("+json")) {
			return JSON;
		}
		return null;
	}

	public boolean isXml() {
		return this == XML;
	}

	public boolean isJson() {
		return this == JSON;
	}

	public boolean isBinaryStream() {
		return this == OCTET_STREAM;
	}
}
