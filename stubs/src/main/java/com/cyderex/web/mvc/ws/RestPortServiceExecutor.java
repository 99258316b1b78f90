// Stand-in for the platform class com.cyderex.web.mvc.ws.RestPortServiceExecutor.
package com.cyderex.web.mvc.ws;

import com.cyderex.data.blob.Blob;
import com.cyderex.data.blob.ByteArrayBlob;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.ws.ContentType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.io.SAXReader;

/** A REST request: the body is parsed as JSON or XML after its content type; form-data parts by name. */
public class RestPortServiceExecutor extends PortServiceExecutor {

	RestPortServiceExecutor(HttpServletRequest request, HttpServletResponse response, RTXManager manager) throws IOException {
		super(request, response, manager);
	}

	/** A JsonNode or a Document; null for an empty body or another content type. */
	public Object getInputRestDocument() throws RTXException {
		byte[] content = rootContent();
		ContentType type = ContentType.of(parts.isEmpty() ? request.getContentType() : parts.get(0).headers.get("content-type"));
		if (content.length == 0 || type == null) {
			return null;
		}
		try {
			if (type.isJson()) {
				return new ObjectMapper().readTree(content);
			}
			return type.isXml() ? new SAXReader().read(new ByteArrayInputStream(content)) : null;
		} catch (Exception e) {
			throw new RTXException("Unable to parse the request body", e);
		}
	}

	/** Parts with a file name. */
	public Map<String, Blob> getFormDataFileParts() {
		Map<String, Blob> result = new LinkedHashMap<String, Blob>();
		for (Multipart.Part part : parts) {
			String filename = part.param("filename");
			if (filename != null) {
				result.put(part.param("name"), new ByteArrayBlob(filename, part.content, part.headers.get("content-type")));
			}
		}
		return result;
	}

	/** Parts without a file name, as UTF-8 text. */
	public Map<String, String> getFormDataStringParts() {
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (Multipart.Part part : parts) {
			if (part.param("filename") == null && part.param("name") != null) {
				result.put(part.param("name"), new String(part.content, StandardCharsets.UTF_8));
			}
		}
		return result;
	}

	@Override
	protected String[] serializeResponse() {
		return new String[] { asText(responseDocument), responseContentType == null ? null : responseContentType.mediaType };
	}
}
