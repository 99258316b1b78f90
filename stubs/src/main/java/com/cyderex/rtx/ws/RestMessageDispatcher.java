// Stand-in for the platform class com.cyderex.rtx.ws.RestMessageDispatcher.
package com.cyderex.rtx.ws;

import com.cyderex.data.blob.Blob;
import com.cyderex.data.blob.ByteArrayBlob;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.blob.Blobs;
import com.cyderex.rtx.net.HttpClientConfiguration;
import com.cyderex.rtx.net.HttpClientService;
import com.cyderex.ws.ContentType;
import com.cyderex.ws.rest.Method;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * A REST call over HttpClient 4: query parameters in the URL (for multipart/form-data, form
 * fields and attachments as parts), a text or binary body with its content type, the headers and
 * Accept. A JSON, XML or text response is kept as text; any other body as a response blob.
 * Response header names are matched without regard to case.
 */
public class RestMessageDispatcher extends MessageDispatcher {

	private final String endpoint;
	private final Method method;
	private final Map<String, Object> queryParameters;
	private final Map<String, Object> formData;
	private final HttpClientService service;
	private final ContentType contentType;
	private final HttpClientConfiguration configuration;
	private final Object body;
	private final Object[] attachments;
	private final RTXManager manager;
	private ContentType acceptedContentType;
	private int statusCode;
	private ContentType responseContentType;
	private final Map<String, String> responseHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

	public RestMessageDispatcher(String endpoint, Method method, Map<String, Object> queryParameters, Map<String, Object> formData,
			HttpClientService service, ContentType contentType, HttpClientConfiguration configuration, String body,
			Object[] attachments, RTXManager manager) {
		this(endpoint, method, queryParameters, formData, service, contentType, configuration, (Object) body, attachments, manager);
	}

	public RestMessageDispatcher(String endpoint, Method method, Map<String, Object> queryParameters, HttpClientService service,
			ContentType contentType, HttpClientConfiguration configuration, Blob body, Object[] attachments, RTXManager manager) {
		this(endpoint, method, queryParameters, null, service, contentType, configuration, (Object) body, attachments, manager);
	}

	public RestMessageDispatcher(String endpoint, Method method, Map<String, Object> queryParameters, HttpClientService service,
			ContentType contentType, HttpClientConfiguration configuration, String body, Object[] attachments, RTXManager manager) {
		this(endpoint, method, queryParameters, null, service, contentType, configuration, (Object) body, attachments, manager);
	}

	private RestMessageDispatcher(String endpoint, Method method, Map<String, Object> queryParameters, Map<String, Object> formData,
			HttpClientService service, ContentType contentType, HttpClientConfiguration configuration, Object body,
			Object[] attachments, RTXManager manager) {
		this.endpoint = endpoint;
		this.method = method;
		this.queryParameters = queryParameters;
		this.formData = formData;
		this.service = service;
		this.contentType = contentType;
		this.configuration = configuration;
		this.body = body;
		this.attachments = attachments;
		this.manager = manager;
	}

	public void setAcceptedContentType(ContentType contentType) {
		this.acceptedContentType = contentType;
	}

	@Override
	public void dispatch() throws Exception {
		RequestBuilder builder = RequestBuilder.create(method.name()).setUri(endpoint);
		if (queryParameters != null) {
			for (Map.Entry<String, Object> e : queryParameters.entrySet()) {
				for (String value : BeanHelper.asStringArray(e.getValue())) {
					builder.addParameter(e.getKey(), value);
				}
			}
		}
		for (Map.Entry<String, String> e : httpHeaders.entrySet()) {
			builder.addHeader(e.getKey(), e.getValue());
		}
		if (acceptedContentType != null && acceptedContentType.mediaType != null) {
			builder.setHeader("Accept", acceptedContentType.mediaType);
		}
		byte[] content = requestContent();
		if (content != null && method.allowRequestBody()) {
			String type = ContentType.MULTIPART_FORM_DATA == contentType ? "multipart/form-data; boundary=" + BOUNDARY
					: contentType == null || contentType.mediaType == null ? null : contentType.mediaType + (contentType.isBinaryStream() ? "" : ";charset=UTF-8");
			if (gzipRequest) {
				ByteArrayOutputStream zipped = new ByteArrayOutputStream();
				GZIPOutputStream gz = new GZIPOutputStream(zipped);
				gz.write(content);
				gz.close();
				content = zipped.toByteArray();
				builder.addHeader("Content-Encoding", "gzip");
			}
			ByteArrayEntity entity = new ByteArrayEntity(content);
			entity.setContentType(type);
			builder.setEntity(entity);
		}
		CloseableHttpClient client = service.getHttpClient(configuration);
		try {
			CloseableHttpResponse response = client.execute(builder.build());
			try {
				statusCode = response.getStatusLine().getStatusCode();
				for (Header h : response.getAllHeaders()) {
					if (!responseHeaders.containsKey(h.getName())) {
						responseHeaders.put(h.getName(), h.getValue());
					}
				}
				Header type = response.getFirstHeader("Content-Type");
				responseContentType = type == null ? null : ContentType.of(type.getValue());
				if (!ignoreResponse && response.getEntity() != null) {
					byte[] bytes = EntityUtils.toByteArray(response.getEntity());
					String mediaType = type == null ? "" : type.getValue().toLowerCase();
					if (responseContentType != null && (responseContentType.isJson() || responseContentType.isXml()) || mediaType.startsWith("text/")) {
						org.apache.http.entity.ContentType parsed = org.apache.http.entity.ContentType.parse(type.getValue());
						Charset charset = parsed.getCharset() == null ? StandardCharsets.UTF_8 : parsed.getCharset();
						responseMessage = new String(bytes, charset);
					} else if (bytes.length > 0) {
						responseBlobs.add(new ByteArrayBlob("response", bytes, type == null ? null : type.getValue()));
					}
				}
			} finally {
				response.close();
			}
		} finally {
			client.close();
		}
		if (statusCode < 200 || statusCode > 299) {
			unexpectedResponseCode = true;
			throw new RTXException("Unexpected response code " + statusCode + " from " + endpoint);
		}
	}

	private static final String BOUNDARY = "rtx-form-data-boundary";

	private byte[] requestContent() throws Exception {
		if (ContentType.MULTIPART_FORM_DATA == contentType) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (formData != null) {
				for (Map.Entry<String, Object> e : formData.entrySet()) {
					Object value = e.getValue();
					if (value == null) {
						continue;
					}
					Blob blob = value instanceof String ? null : Blobs.of(value, manager);
					part(out, e.getKey(), blob, blob == null ? BeanHelper.asString(value).getBytes(StandardCharsets.UTF_8) : null);
				}
			}
			if (attachments != null) {
				for (Object attachment : attachments) {
					Blob blob = Blobs.of(attachment, manager);
					if (blob != null) {
						part(out, StringUtils.defaultIfEmpty(blob.getName(), "attachment"), blob, null);
					}
				}
			}
			out.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
			return out.toByteArray();
		}
		if (body instanceof Blob) {
			InputStream in = ((Blob) body).getInputStream();
			try {
				return IOUtils.toByteArray(in);
			} finally {
				IOUtils.closeQuietly(in);
			}
		}
		return body == null ? null : ((String) body).getBytes(StandardCharsets.UTF_8);
	}

	private static void part(ByteArrayOutputStream out, String name, Blob blob, byte[] text) throws Exception {
		StringBuilder head = new StringBuilder("--").append(BOUNDARY).append("\r\nContent-Disposition: form-data; name=\"").append(name).append('"');
		if (blob != null) {
			head.append("; filename=\"").append(StringUtils.defaultIfEmpty(blob.getName(), name)).append("\"\r\nContent-Type: ")
					.append(StringUtils.defaultIfEmpty(blob.getContentType(), "application/octet-stream"));
		}
		out.write(head.append("\r\n\r\n").toString().getBytes(StandardCharsets.UTF_8));
		if (blob != null) {
			InputStream in = blob.getInputStream();
			try {
				IOUtils.copy(in, out);
			} finally {
				IOUtils.closeQuietly(in);
			}
		} else {
			out.write(text);
		}
		out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
	}

	public int getStatusCode() {
		return statusCode;
	}

	public ContentType getResponseContentType() {
		return responseContentType;
	}

	public Map<String, String> getResponseHeaders() {
		return responseHeaders;
	}
}
