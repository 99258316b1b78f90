// Stand-in for the platform class com.cyderex.data.blob.RemoteBlob.
package com.cyderex.data.blob;

import com.cyderex.data.DataException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** A blob held at a URL; toString and getReference give the URL. */
public class RemoteBlob extends AbstractBlob {
	private static final long serialVersionUID = 1L;
	private final String url;

	public RemoteBlob(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public InputStream getInputStream() throws DataException {
		try {
			return new URL(url).openStream();
		} catch (IOException e) {
			throw new DataException("Cannot read " + url, e);
		}
	}

	public long getLength() {
		return -1;
	}

	public String getName() {
		return url.substring(url.lastIndexOf('/') + 1);
	}

	@Override
	public String getReference() {
		return url;
	}

	@Override
	public String toString() {
		return url;
	}
}
