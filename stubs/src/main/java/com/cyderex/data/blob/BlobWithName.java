// Stand-in for the platform class com.cyderex.data.blob.BlobWithName.
package com.cyderex.data.blob;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

public class BlobWithName implements Blob, Serializable {
	private static final long serialVersionUID = 1L;
	private final String name;
	private final Blob blob;

	public BlobWithName(String name, Blob blob) {
		this.name = name;
		this.blob = blob;
	}

	public Blob getBlob() {
		return blob;
	}

	public InputStream getInputStream() throws IOException {
		return blob.getInputStream();
	}

	public long getLength() {
		return blob.getLength();
	}

	public String getName() {
		return name;
	}

	public String getContentType() {
		String ct = java.net.URLConnection.guessContentTypeFromName(name);
		return ct != null ? ct : blob.getContentType();
	}

	@Override
	public String toString() {
		return name;
	}
}
