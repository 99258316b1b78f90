// Stand-in helper of the platform blobs (com.cyderex.data.blob.AbstractBlob): type from the name, checksum of the content.
package com.cyderex.data.blob;

import com.cyderex.data.DataException;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

public abstract class AbstractBlob implements Blob {
	private static final long serialVersionUID = 1L;

	public String getType() {
		return getName() == null ? null : java.net.URLConnection.guessContentTypeFromName(getName());
	}

	public String getChecksum() throws DataException {
		InputStream in = getInputStream();
		try {
			return DigestUtils.md5Hex(in);
		} catch (IOException e) {
			throw new DataException("Cannot read blob " + getName(), e);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	public String getReference() {
		return getName();
	}

	@Override
	public String toString() {
		return getName();
	}
}
