// Stand-in for the platform interface com.cyderex.xsd.objects.IBinaryObject.
package com.cyderex.xsd.objects;

import java.io.InputStream;

/** Binary content carried by an XSD base64Binary or hexBinary value. */
public interface IBinaryObject {

	String getName();

	InputStream getInputStream() throws Exception;
}
