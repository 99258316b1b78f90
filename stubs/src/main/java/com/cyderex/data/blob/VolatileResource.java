// Stand-in for the platform class com.cyderex.data.blob.VolatileResource.
package com.cyderex.data.blob;

import java.io.File;

public class VolatileResource {
	private final File file;

	public VolatileResource(File file) {
		this.file = file;
	}

	public Blob getBlob() {
		return new FileBlob(file);
	}

	public File getFile() {
		return file;
	}
}
