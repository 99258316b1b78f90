// Stand-in for the platform class com.cyderex.xsd.Binaries.
package com.cyderex.xsd;

import com.cyderex.xsd.objects.IBinaryObject;

import java.io.InputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;

/** Text forms of the XSD binary types (base64Binary, hexBinary). */
public final class Binaries {

	private Binaries() {
	}

	public static boolean isBinaryType(XsdBaseType type) {
		return type == XsdBaseType.BASE64BINARY || type == XsdBaseType.HEXBINARY;
	}

	public static byte[] getBytes(String text, XsdBaseType type) throws Exception {
		if (text == null) {
			return null;
		}
		String trimmed = text.replaceAll("\\s+", "");
		return type == XsdBaseType.HEXBINARY ? Hex.decodeHex(trimmed.toCharArray()) : Base64.decodeBase64(trimmed);
	}

	public static String toString(byte[] bytes, XsdBaseType type) {
		return type == XsdBaseType.HEXBINARY ? new String(Hex.encodeHex(bytes)).toUpperCase()
				: Base64.encodeBase64String(bytes);
	}

	public static String toString(IBinaryObject binary, XsdBaseType type) throws Exception {
		InputStream in = binary.getInputStream();
		try {
			return toString(IOUtils.toByteArray(in), type);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}
}
