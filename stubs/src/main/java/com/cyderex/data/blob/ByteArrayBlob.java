// Stand-in for the platform class com.cyderex.data.blob.ByteArrayBlob.
package com.cyderex.data.blob;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ByteArrayBlob extends AbstractBlob {
	private static final long serialVersionUID = 1L;
	private final String name;
	private final byte[] data;
	private final String type;
	private final String reference;

	public ByteArrayBlob(String name, byte[] data) {
		this(name, data, null, null);
	}

	public ByteArrayBlob(String name, byte[] data, String type) {
		this(name, data, type, null);
	}

	/** A blob with a known MIME type (null: from the name) and reference (null: the name). */
	public ByteArrayBlob(String name, byte[] data, String type, String reference) {
		this.name = name;
		this.data = data == null ? new byte[0] : data;
		this.type = type;
		this.reference = reference;
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(data);
	}

	public long getLength() {
		return data.length;
	}

	public String getName() {
		return name;
	}

	@Override
	public String getType() {
		return type != null ? type : super.getType();
	}

	@Override
	public String getReference() {
		return reference != null ? reference : name;
	}
}
