// Stand-in for the platform interface com.cyderex.data.blob.Blob.
package com.cyderex.data.blob;

import com.cyderex.data.DataException;

import java.io.InputStream;
import java.io.Serializable;

/** Binary content with a name, a MIME type and a reference. */
public interface Blob extends Serializable {
	InputStream getInputStream() throws DataException;

	String getName();

	/** The MIME type, or null. */
	String getType();

	long getLength() throws DataException;

	/** The MD5 of the content, in hex. */
	String getChecksum() throws DataException;

	/** Where the content is kept (a stored-blob reference, a file path or a URL), or the name. */
	String getReference();

	default String getContentType() {
		return getType();
	}
}
