// Stand-in helper of the platform data layer (com.cyderex.data.hibernate.BlobStore): blob contents in table rtx_blob.
package com.cyderex.data.hibernate;

import com.cyderex.data.DataException;
import com.cyderex.data.blob.Blob;
import com.cyderex.data.blob.ByteArrayBlob;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.hibernate.Session;

public final class BlobStore {
	private BlobStore() {
	}

	/** Stores the blob's content in the session's transaction and returns its reference. */
	public static String save(Session session, Blob blob) throws IOException, DataException {
		InputStream in = blob.getInputStream();
		Map<String, Object> row = new HashMap<String, Object>();
		try {
			row.put("content", IOUtils.toByteArray(in));
		} finally {
			IOUtils.closeQuietly(in);
		}
		String ref = UUID.randomUUID().toString();
		row.put("ref", ref);
		row.put("name", blob.getName());
		row.put("contentType", blob.getType());
		session.save(HibernateMapping.BLOB_ENTITY, row);
		return ref;
	}

	/** The stored blob, or null for a null or unknown reference. */
	public static Blob load(Session session, String ref) {
		if (ref == null) {
			return null;
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> row = (Map<String, Object>) session.get(HibernateMapping.BLOB_ENTITY, ref);
		return row == null ? null : new ByteArrayBlob((String) row.get("name"), (byte[]) row.get("content"), (String) row.get("contentType"), ref);
	}
}
