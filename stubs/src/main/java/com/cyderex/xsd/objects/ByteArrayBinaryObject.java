// Stand-in for the platform class com.cyderex.xsd.objects.ByteArrayBinaryObject.
package com.cyderex.xsd.objects;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** Binary content held in memory. */
public class ByteArrayBinaryObject implements IBinaryObject {

	private final String name;
	private final byte[] bytes;

	public ByteArrayBinaryObject(String name, byte[] bytes) {
		this.name = name;
		this.bytes = bytes;
	}

	public String getName() {
		return name;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(bytes);
	}

	@Override
	public String toString() {
		return name;
	}
}
