// Stand-in helper of the platform package com.cyderex.web.mvc.ws: reads and writes MIME multipart bodies.
package com.cyderex.web.mvc.ws;

import com.cyderex.data.blob.Blob;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

class Multipart {

	/** One part: its headers (lower-case names) and content. */
	static class Part {
		final Map<String, String> headers = new LinkedHashMap<String, String>();
		byte[] content;

		/** A parameter of its Content-Disposition: name or filename. */
		String param(String name) {
			return Multipart.param(headers.get("content-disposition"), name);
		}

		String contentId() {
			return StringUtils.strip(headers.get("content-id"), "<>");
		}
	}

	/** The parameter of a header value ("type; name=value"), its name matched without regard to case. */
	static String param(String headerValue, String name) {
		for (String p : StringUtils.split(StringUtils.defaultString(headerValue), ';')) {
			if (StringUtils.startsWithIgnoreCase(p.trim(), name + "=")) {
				return StringUtils.strip(p.trim().substring(name.length() + 1), "\"");
			}
		}
		return null;
	}

	static List<Part> parse(byte[] body, String boundary) {
		List<Part> parts = new ArrayList<Part>();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		int pos = text.indexOf(delimiter);
		while (pos >= 0) {
			int start = pos + delimiter.length();
			if (text.startsWith("--", start)) {
				break;
			}
			int next = text.indexOf("\r\n" + delimiter, start);
			if (next < 0) {
				break;
			}
			String raw = text.substring(start, next);
			raw = StringUtils.removeStart(raw, "\r\n");
			int headerEnd = raw.indexOf("\r\n\r\n");
			Part part = new Part();
			for (String line : StringUtils.split(headerEnd < 0 ? "" : raw.substring(0, headerEnd), "\r\n")) {
				part.headers.put(StringUtils.substringBefore(line, ":").trim().toLowerCase(), StringUtils.substringAfter(line, ":").trim());
			}
			part.content = (headerEnd < 0 ? raw : raw.substring(headerEnd + 4)).getBytes(StandardCharsets.ISO_8859_1);
			parts.add(part);
			pos = next + 2;
		}
		return parts;
	}

	/** Writes the root part, then each blob with its Content-ID. */
	static byte[] write(String boundary, String rootType, byte[] root, Map<String, Blob> attachments) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (root != null) {
			head(out, boundary, "Content-Type: " + rootType);
			out.write(root);
		}
		for (Map.Entry<String, Blob> e : attachments.entrySet()) {
			Blob blob = e.getValue();
			head(out, boundary, "Content-Type: " + StringUtils.defaultIfEmpty(blob == null ? null : blob.getContentType(), "application/octet-stream")
					+ "\r\nContent-ID: <" + e.getKey() + ">");
			if (blob != null) {
				InputStream in;
				try {
					in = blob.getInputStream();
				} catch (com.cyderex.data.DataException ex) {
					throw new IOException(ex);
				}
				try {
					IOUtils.copy(in, out);
				} finally {
					IOUtils.closeQuietly(in);
				}
			}
		}
		out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
		return out.toByteArray();
	}

	private static void head(ByteArrayOutputStream out, String boundary, String headers) throws IOException {
		out.write(("\r\n--" + boundary + "\r\n" + headers + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
	}
}
