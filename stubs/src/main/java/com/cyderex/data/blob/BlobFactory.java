// Stand-in for the platform class com.cyderex.data.blob.BlobFactory.
package com.cyderex.data.blob;

import com.cyderex.data.ds.DataSourceRegistry;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.hibernate.BlobStore;
import com.cyderex.data.hibernate.HibernateSession;
import com.cyderex.data.model.DomainModel;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.apache.commons.io.IOUtils;

/** Turns an uploaded or given value into a Blob. */
public final class BlobFactory {
	private BlobFactory() {
	}

	/**
	 * A Blob as is; byte[]; a File or a file path that exists (relative: to the app folder, else the working directory); a stored blob reference (table rtx_blob); an object with
	 * getInputStream() (an upload). Anything else, and blank text, gives null.
	 */
	public static Object newBlob(Object value, DomainModel domainModel) {
		if (value == null || value instanceof Blob) {
			return value;
		}
		if (value instanceof byte[]) {
			return new ByteArrayBlob("blob", (byte[]) value);
		}
		if (value instanceof File) {
			return ((File) value).isFile() ? new FileBlob((File) value) : null;
		}
		if (value instanceof String) {
			String s = ((String) value).trim();
			if (s.length() == 0) {
				return null;
			}
			File folder = domainModel == null ? null : domainModel.getFolder();
			if (folder != null && new File(folder, s).isFile()) {
				return new FileBlob(new File(folder, s));
			}
			if (new File(s).isFile()) {
				return new FileBlob(new File(s));
			}
			return domainModel == null ? null : load(s, domainModel);
		}
		try {
			Method m = value.getClass().getMethod("getInputStream");
			InputStream in = (InputStream) m.invoke(value);
			String name = "blob";
			for (String getter : new String[] { "getName", "getOriginalFilename", "getFileName" }) {
				try {
					Object n = value.getClass().getMethod(getter).invoke(value);
					if (n != null) {
						name = n.toString();
						break;
					}
				} catch (NoSuchMethodException e) {
					// try the next getter
				}
			}
			try {
				return new ByteArrayBlob(name, IOUtils.toByteArray(in));
			} finally {
				IOUtils.closeQuietly(in);
			}
		} catch (Exception e) {
			return null;
		}
	}

	private static Blob load(String ref, DomainModel dm) {
		DataSourceSession s = DataSourceRegistry.getDataSource(dm).openSession();
		try {
			return BlobStore.load(((HibernateSession) s).getWrappedSession(), ref);
		} catch (RuntimeException e) {
			return null;
		} finally {
			s.close();
		}
	}
}
