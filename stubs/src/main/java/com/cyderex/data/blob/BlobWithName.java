// Stand-in for the platform class com.cyderex.data.blob.BlobWithName.
package com.cyderex.data.blob;

import com.cyderex.data.DataException;

import java.io.InputStream;

/** Another blob's content under a name of its own. */
public class BlobWithName extends AbstractBlob {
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

	public InputStream getInputStream() throws DataException {
		return blob.getInputStream();
	}

	public long getLength() throws DataException {
		return blob.getLength();
	}

	public String getName() {
		return name;
	}

	@Override
	public String getType() {
		String type = super.getType();
		return type != null ? type : blob.getType();
	}

	@Override
	public String getReference() {
		return blob.getReference();
	}
}
