// Stand-in for the platform class com.cyderex.web.mvc.form.UploadedBlob.
package com.cyderex.web.mvc.form;

import com.cyderex.data.DataException;
import com.cyderex.data.blob.AbstractBlob;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.ModuleContext;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.web.multipart.MultipartFile;

/** A file uploaded through a form field ("page.field" path), read from the multipart upload. */
public class UploadedBlob extends AbstractBlob {

	private static final long serialVersionUID = 1L;

	private final transient MultipartFile file;

	private final String fieldPath;

	public UploadedBlob(MultipartFile file, String fieldPath, ModuleContext moduleContext, RTXManager manager) {
		this.file = file;
		this.fieldPath = fieldPath;
	}

	public InputStream getInputStream() throws DataException {
		try {
			return file.getInputStream();
		} catch (IOException e) {
			throw new DataException("Cannot read the upload " + fieldPath, e);
		}
	}

	public long getLength() {
		return file.getSize();
	}

	public String getName() {
		return file.getOriginalFilename();
	}

	@Override
	public String getType() {
		return file.getContentType();
	}

	@Override
	public String toString() {
		return fieldPath + ": " + getName();
	}
}
