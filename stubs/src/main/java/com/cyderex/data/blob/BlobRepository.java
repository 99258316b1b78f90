// Stand-in for the platform class com.cyderex.data.blob.BlobRepository.
package com.cyderex.data.blob;

import java.io.File;

/** A store of blob files in a directory. */
public class BlobRepository {
	private final File directory;

	public BlobRepository(File directory) {
		this.directory = directory;
	}

	public File getDirectory() {
		return directory;
	}
}
