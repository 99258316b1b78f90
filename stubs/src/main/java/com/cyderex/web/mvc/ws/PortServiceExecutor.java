// Stand-in for the platform class com.cyderex.web.mvc.ws.PortServiceExecutor.
package com.cyderex.web.mvc.ws;

import com.cyderex.data.blob.Blob;
import com.cyderex.data.blob.ByteArrayBlob;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.resource.BlobWithCid;
import com.cyderex.rtx.security.UserIdentity;
import com.cyderex.rtx.ws.WSService;
import com.cyderex.rtx.ws.WebServicesModel;
import com.cyderex.ws.ContentType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;

/**
 * The host's handling of one web-service HTTP request: it reads the request (body, multipart parts,
 * attachments), collects what the operation chain sets for the response, and writes the response
 * when the chain has ended ({@link #writeResponse()}). Kept in request scope under {@link #KEY}.
 */
public abstract class PortServiceExecutor {

	/** A typed request-scope key. */
	public static class Key<T> {
		private final String name;
		private final Class<T> type;

		Key(String name, Class<T> type) {
			this.name = name;
			this.type = type;
		}

		public T get(NavigationContext context) throws RTXException {
			Object value = context.get(name, Scope.REQUEST);
			if (value == null) {
				throw new RTXException("No web-service request in the context (" + name + ")");
			}
			return type.cast(value);
		}

		public void set(NavigationContext context, T value) {
			context.set(name, value, Scope.REQUEST);
		}
	}

	public static final Key<PortServiceExecutor> KEY = new Key<PortServiceExecutor>(PortServiceExecutor.class.getName(), PortServiceExecutor.class);

	protected final HttpServletRequest request;
	protected final HttpServletResponse response;
	protected final RTXManager manager;
	protected final byte[] body;
	protected final List<Multipart.Part> parts;
	protected Object responseDocument;
	protected ContentType responseContentType;
	protected int responseStatusCode = 200;
	protected final Map<String, Blob> responseAttachments = new LinkedHashMap<String, Blob>();

	protected PortServiceExecutor(HttpServletRequest request, HttpServletResponse response, RTXManager manager) throws IOException {
		this.request = request;
		this.response = response;
		this.manager = manager;
		this.body = IOUtils.toByteArray(request.getInputStream());
		String boundary = StringUtils.startsWithIgnoreCase(request.getContentType(), "multipart/") ? Multipart.param(request.getContentType(), "boundary") : null;
		this.parts = boundary == null ? new ArrayList<Multipart.Part>() : Multipart.parse(body, boundary);
	}

	/**
	 * The executor for a request: SOAP when it has a SOAPAction header or a SOAP 1.2 content type,
	 * REST otherwise. Puts it, the servlet request and the response in request scope.
	 */
	public static PortServiceExecutor bind(NavigationContext context, HttpServletRequest request, HttpServletResponse response) throws RTXException {
		try {
			PortServiceExecutor executor = request.getHeader("SOAPAction") != null || StringUtils.containsIgnoreCase(request.getContentType(), "application/soap+xml")
					? new SoapPortServiceExecutor(request, response, context.getManager())
					: new RestPortServiceExecutor(request, response, context.getManager());
			KEY.set(context, executor);
			context.set("HTTP_SERVLET_REQUEST", request, Scope.REQUEST);
			context.set("HTTP_SERVLET_RESPONSE", response, Scope.REQUEST);
			return executor;
		} catch (IOException e) {
			throw new RTXException("Unable to read the web-service request", e);
		}
	}

	/** The body of the request, or of its first part when it is multipart/related. */
	protected byte[] rootContent() {
		if (!parts.isEmpty() && StringUtils.startsWithIgnoreCase(request.getContentType(), "multipart/related")) {
			return parts.get(0).content;
		}
		return body;
	}

	public void setResponseContentType(ContentType contentType) throws RTXException {
		this.responseContentType = contentType;
	}

	public void setResponseDocument(Object document) throws RTXException {
		this.responseDocument = document;
	}

	public void setResponseStatusCode(int statusCode) throws RTXException {
		this.responseStatusCode = statusCode;
	}

	public void addResponseAttachment(String cid, Blob blob) throws RTXException {
		responseAttachments.put(cid, blob);
	}

	public WebServicesModel.OperationModel getOperationModel() throws RTXException {
		return WSService.get(manager).getWebServicesModel().getOperationModel(request.getRequestURI());
	}

	/** The stand-in host signs nobody in before the chain runs: the Solicit checks the credentials. */
	public UserIdentity getUserIdentity() throws RTXException {
		return null;
	}

	/** The parts of a multipart/related request after the root, by Content-ID. */
	public List<BlobWithCid> getRequestAttachments() throws RTXException {
		List<BlobWithCid> result = new ArrayList<BlobWithCid>();
		if (StringUtils.startsWithIgnoreCase(request.getContentType(), "multipart/related")) {
			for (int i = 1; i < parts.size(); i++) {
				Multipart.Part part = parts.get(i);
				result.add(new BlobWithCid(part.contentId(), new ByteArrayBlob(part.contentId(), part.content, part.headers.get("content-type"))));
			}
		}
		return result;
	}

	/** The response document as text and its media type. */
	protected abstract String[] serializeResponse();

	/** Writes status, content type and body (multipart/related with the attachments) to the servlet response. */
	public void writeResponse() throws Exception {
		response.setStatus(responseStatusCode);
		String[] document = serializeResponse();
		byte[] root = document[0] == null ? null : document[0].getBytes(StandardCharsets.UTF_8);
		String type = document[1] == null ? null : document[1] + ";charset=UTF-8";
		if (!responseAttachments.isEmpty()) {
			String boundary = "part-" + Integer.toHexString(System.identityHashCode(this));
			root = Multipart.write(boundary, type, root, responseAttachments);
			type = "multipart/related; boundary=\"" + boundary + "\"";
		}
		if (root != null) {
			response.setContentType(type);
			response.getOutputStream().write(root);
		}
	}

	protected static String asText(Object document) {
		if (document instanceof Document) {
			return ((Document) document).asXML();
		}
		return document == null ? null : document.toString();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + request.getMethod() + " " + request.getRequestURI() + "]";
	}
}
