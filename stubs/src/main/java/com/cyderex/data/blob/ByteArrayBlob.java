// Stand-in for the platform class com.cyderex.data.blob.ByteArrayBlob.
package com.cyderex.data.blob;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;

public class ByteArrayBlob implements Blob, Serializable {
	private static final long serialVersionUID = 1L;
	private final String name;
	private final byte[] data;
	private final String contentType;

	public ByteArrayBlob(String name, byte[] data) {
		this(name, data, null);
	}

	public ByteArrayBlob(String name, byte[] data, String contentType) {
		this.name = name;
		this.data = data == null ? new byte[0] : data;
		this.contentType = contentType;
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(data);
	}

	public byte[] getBytes() {
		return data;
	}

	public long getLength() {
		return data.length;
	}

	public String getName() {
		return name;
	}

	public String getContentType() {
		return contentType;
	}

	@Override
	public String toString() {
		return name;
	}
}
