// Stand-in for the platform class com.cyderex.data.blob.FileBlob.
package com.cyderex.data.blob;

import com.cyderex.data.DataException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileBlob extends AbstractBlob {
	private static final long serialVersionUID = 1L;
	private final File file;

	public FileBlob(File file) {
		this.file = file;
	}

	public InputStream getInputStream() throws DataException {
		try {
			return new FileInputStream(file);
		} catch (IOException e) {
			throw new DataException("Cannot read " + file, e);
		}
	}

	public long getLength() {
		return file.length();
	}

	public String getName() {
		return file.getName();
	}

	@Override
	public String getReference() {
		return file.getPath();
	}
}
