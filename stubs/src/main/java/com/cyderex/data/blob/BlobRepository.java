// Stand-in for the platform class com.cyderex.data.blob.BlobRepository.
package com.cyderex.data.blob;

import java.io.File;

/** A named store of blob files in a directory. */
public class BlobRepository {
	private final String name;
	private final File directory;

	public BlobRepository(String name, File directory) {
		this.name = name;
		this.directory = directory;
	}

	public File getDirectory() {
		return directory;
	}
}
