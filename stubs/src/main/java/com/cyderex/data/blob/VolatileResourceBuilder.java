// Stand-in for the platform class com.cyderex.data.blob.VolatileResourceBuilder.
package com.cyderex.data.blob;

import com.cyderex.data.model.Duration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/** Writes a resource into a file of a blob repository. */
public class VolatileResourceBuilder {
	private final BlobRepository repository;
	private String path;

	private VolatileResourceBuilder(BlobRepository repository) {
		this.repository = repository;
	}

	public static VolatileResourceBuilder on(BlobRepository repository) {
		return new VolatileResourceBuilder(repository);
	}

	/** Every resource lives as long as the session here. */
	public VolatileResourceBuilder duration(Duration duration) {
		return this;
	}

	public VolatileResourceBuilder path(String path) {
		this.path = path;
		return this;
	}

	public VolatileResource write(SerializableObject object) throws IOException {
		String name = path == null ? UUID.randomUUID().toString() : path;
		File file = new File(new File(repository.getDirectory(), UUID.randomUUID().toString()), name);
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			object.write(out);
		} finally {
			out.close();
		}
		return new VolatileResource(file);
	}
}
