// Stand-in for the platform class com.cyderex.data.blob.Blob.
package com.cyderex.data.blob;

import java.io.IOException;
import java.io.InputStream;

public interface Blob {
	InputStream getInputStream() throws IOException;

	long getLength();

	String getName();

	String getContentType();
}
