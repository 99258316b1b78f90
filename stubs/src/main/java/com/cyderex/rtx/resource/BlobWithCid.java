// Stand-in for the platform class com.cyderex.rtx.resource.BlobWithCid.
package com.cyderex.rtx.resource;

import com.cyderex.data.blob.Blob;

/** A request attachment: its content id and its content. */
public class BlobWithCid {
	public final String cid;
	public final Blob blob;

	public BlobWithCid(String cid, Blob blob) {
		this.cid = cid;
		this.blob = blob;
	}
}
