// Stand-in for the platform class com.cyderex.web.mvc.controllers.data.BlobIdentifier.
package com.cyderex.web.mvc.controllers.data;

import com.cyderex.data.blob.Blob;

import java.io.InputStream;
import java.security.MessageDigest;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;

/** The download id of a blob: its name and the SHA-1 of its content, "name:sha1". */
public class BlobIdentifier {

	private final String id;

	private BlobIdentifier(String id) {
		this.id = id;
	}

	public static BlobIdentifier of(Blob blob) throws Exception {
		InputStream in = blob.getInputStream();
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			return new BlobIdentifier(blob.getName() + ":" + Hex.encodeHexString(digest.digest(IOUtils.toByteArray(in))));
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	public String getId() {
		return id;
	}
}
