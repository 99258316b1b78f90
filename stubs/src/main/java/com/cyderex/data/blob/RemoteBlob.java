// Stand-in for the platform class com.cyderex.data.blob.RemoteBlob.
package com.cyderex.data.blob;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;

/** A blob held at a URL; toString gives the URL. */
public class RemoteBlob implements Blob, Serializable {
	private static final long serialVersionUID = 1L;
	private final String url;

	public RemoteBlob(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public InputStream getInputStream() throws IOException {
		return new URL(url).openStream();
	}

	public long getLength() {
		return -1;
	}

	public String getName() {
		return url.substring(url.lastIndexOf('/') + 1);
	}

	public String getContentType() {
		return java.net.URLConnection.guessContentTypeFromName(getName());
	}

	@Override
	public String toString() {
		return url;
	}
}
