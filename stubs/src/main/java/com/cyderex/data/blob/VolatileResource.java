// Stand-in for the platform class com.cyderex.data.blob.VolatileResource.
package com.cyderex.data.blob;

import com.cyderex.data.model.Duration;

import java.io.File;

public class VolatileResource {
	private final File file;
	private final Duration duration;

	public VolatileResource(File file, Duration duration) {
		this.file = file;
		this.duration = duration;
	}

	public Blob getBlob() {
		return new FileBlob(file);
	}

	public File getFile() {
		return file;
	}

	public Duration getDuration() {
		return duration;
	}
}
