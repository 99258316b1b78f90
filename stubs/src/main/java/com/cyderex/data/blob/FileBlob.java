// Stand-in for the platform class com.cyderex.data.blob.FileBlob.
package com.cyderex.data.blob;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

public class FileBlob implements Blob, Serializable {
	private static final long serialVersionUID = 1L;
	private final File file;

	public FileBlob(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	public InputStream getInputStream() throws IOException {
		return new FileInputStream(file);
	}

	public long getLength() {
		return file.length();
	}

	public String getName() {
		return file.getName();
	}

	public String getContentType() {
		return java.net.URLConnection.guessContentTypeFromName(file.getName());
	}

	@Override
	public String toString() {
		return file.getName();
	}
}
