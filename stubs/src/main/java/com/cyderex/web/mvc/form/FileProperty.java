// Stand-in for the platform class com.cyderex.web.mvc.form.FileProperty.
package com.cyderex.web.mvc.form;

import com.cyderex.data.blob.Blob;

import org.springframework.web.multipart.MultipartFile;

/** A blob field of a form bean: the uploaded file, the blob shown before (preload) and the clear flag. */
public class FileProperty {

	private MultipartFile file;

	private Blob preload;

	private boolean clear;

	public MultipartFile getFile() {
		return file;
	}

	public void setFile(MultipartFile file) {
		this.file = file;
	}

	public Blob getPreload() {
		return preload;
	}

	public void setPreload(Blob preload) {
		this.preload = preload;
	}

	public boolean isClear() {
		return clear;
	}

	public void setClear(boolean clear) {
		this.clear = clear;
	}

	/** Empties the field: no file, no preload, not cleared. */
	public void reset() {
		file = null;
		preload = null;
		clear = false;
	}

	/** The uploaded file's name, else the preload's name; "" when the field is empty. */
	@Override
	public String toString() {
		if (file != null && !file.isEmpty()) {
			return file.getOriginalFilename();
		}
		return preload == null || preload.getName() == null ? "" : preload.getName();
	}
}
