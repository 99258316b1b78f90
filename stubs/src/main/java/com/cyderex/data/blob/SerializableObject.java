// Stand-in for the platform class com.cyderex.data.blob.SerializableObject.
package com.cyderex.data.blob;

import java.io.IOException;
import java.io.OutputStream;

public interface SerializableObject {
	void write(OutputStream out) throws IOException;
}
