/*
 * Wraps a Blob as an IBinaryObject, taking its name from the blob's toString and its content from
 * the blob's own input stream.
 */
package com.cyderex.components.web.ws.xsd.objects;

import com.cyderex.data.blob.Blob;
import com.cyderex.xsd.objects.IBinaryObject;

import java.io.InputStream;

public class XsdBinaryObject implements IBinaryObject {

    private final Blob blob;

    public XsdBinaryObject(Blob blob) {
        this.blob = blob;
    }

    @Override
    public String getName() {
        return blob.toString();
    }

    @Override
    public InputStream getInputStream() throws Exception {
        return blob.getInputStream();
    }

}
