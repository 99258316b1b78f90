// Stand-in for the platform class com.cyderex.web.mvc.form.UploadedBlob.
package com.cyderex.web.mvc.form;

import com.cyderex.data.blob.Blob;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.ModuleContext;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.web.multipart.MultipartFile;

/** A file uploaded through a form field ("page.field" path), read from the multipart upload. */
public class UploadedBlob implements Blob {

	private final MultipartFile file;

	private final String fieldPath;

	public UploadedBlob(MultipartFile file, String fieldPath, ModuleContext moduleContext, RTXManager manager) {
		this.file = file;
		this.fieldPath = fieldPath;
	}

	public InputStream getInputStream() throws IOException {
		return file.getInputStream();
	}

	public long getLength() {
		return file.getSize();
	}

	public String getName() {
		return file.getOriginalFilename();
	}

	public String getContentType() {
		return file.getContentType();
	}

	@Override
	public String toString() {
		return fieldPath + ": " + getName();
	}
}
