// Stand-in for the platform class com.cyderex.data.blob.EmptyBlob.
package com.cyderex.data.blob;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** No content (a cleared blob field). */
public class EmptyBlob extends AbstractBlob {
	private static final long serialVersionUID = 1L;
	public static final EmptyBlob INSTANCE = new EmptyBlob();

	public InputStream getInputStream() {
		return new ByteArrayInputStream(new byte[0]);
	}

	public long getLength() {
		return 0;
	}

	public String getName() {
		return "";
	}
}
