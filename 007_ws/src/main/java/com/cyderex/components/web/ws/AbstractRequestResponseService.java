/*
 * Base for operations that send one request message to a remote endpoint and return the outcome as
 * a RequestResponseBean. The constructor fixes the connection settings from the descriptor and the
 * manager configuration: endpoint, one-way mode, timeouts, HTTP authentication, extra headers,
 * compression and SSL protocol. execute runs initOperation once, then builds the request with
 * computeRequestMessage, hands it to the dispatcher from createMessageDispatcher, sends it and
 * passes the reply to processResponse. Every failure is caught and written into the bean as an
 * error result, so callers check the result code rather than catching exceptions.
 */
package com.cyderex.components.web.ws;

import com.fasterxml.jackson.databind.JsonNode;
import com.cyderex.components.web.ws.beans.RequestResponseBean;
import com.cyderex.components.web.ws.xsd.objects.XsdBinaryObject;
import com.cyderex.data.blob.Blob;
import com.cyderex.data.blob.ByteArrayBlob;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.blob.Blobs;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.net.HttpClientConfiguration.HttpAuthMethod;
import com.cyderex.rtx.security.PasswordHelper;
import com.cyderex.rtx.ws.Header;
import com.cyderex.rtx.ws.MessageDispatcher;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.xsd.json.JsonDocumentUtils;
import com.cyderex.xsd.objects.ByteArrayBinaryObject;
import com.cyderex.xsd.objects.IBinaryObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Branch;
import org.dom4j.Element;

public abstract class AbstractRequestResponseService extends AbstractService implements OperationService {

	protected final String endpointURL;
	protected final boolean oneWay;
	protected final HttpAuthMethod httpAuthentication;
	protected final String httpUsername;
	protected final String httpPassword;
	protected final String httpHost;
	protected final String httpDomain;
	protected final boolean signRequestMsg;
	/**
	 * Connection timeout comes from the Timeout child, or from the
	 * RequestResponse.connection.timeout property when that child is blank; a missing or
	 * unparsable value such as "30s" gives 0. soTimeout follows the same rule with SOTimeout.
	 */
	protected final int timeout;
	protected final int soTimeout;
	/**
	 * Filled in the constructor with the configured global headers first and the descriptor's
	 * RequestHeaders/Header entries after them; execute sets them on the dispatcher in that order.
	 */
	protected final List<Header> requestHeaders = new ArrayList<Header>();
	protected final boolean compressRequest;
	protected final String sslProtocol;
	/**
	 * Becomes true only after initOperation returns normally, so a failed initialisation is
	 * attempted again on the next call.
	 */
	private boolean operationInitialized = false;

	public AbstractRequestResponseService(String id, RTXManager mgr,
			Element descr) throws RTXException {
		super(id, mgr, descr);
		endpointURL = descr.valueOf("Endpoint");
		// Only the exact text "true" enables one-way mode; any other value, including "TRUE",
		// leaves it off.
		oneWay = "true".equals(DescriptorHelper.getChildValue(descr, "OneWay",
				false, this));
		String _timeout = descr.valueOf("Timeout");
		if (StringUtils.isBlank(_timeout)) {
			_timeout = mgr.getConfiguration().getStringProperty(
					"RequestResponse.connection.timeout");
		}
		timeout = NumberUtils.toInt(_timeout, 0);
		String _soTimeout = descr.valueOf("SOTimeout");
		if (StringUtils.isBlank(_soTimeout)) {
			_soTimeout = mgr.getConfiguration().getStringProperty(
					"RequestResponse.connection.soTimeout");
		}
		soTimeout = NumberUtils.toInt(_soTimeout, 0);
		signRequestMsg = "true".equals(descr
				.valueOf("Authentication/@signRequestMsg"));
		// An empty attribute falls back to NONE; an unknown name makes the enum valueOf throw
		// IllegalArgumentException, which the constructor does not catch.
		httpAuthentication = HttpAuthMethod.valueOf(StringUtils.defaultIfEmpty(
				descr.valueOf("Authentication/@httpAuthentication"),
				HttpAuthMethod.NONE.name()));
		String tempHttpUsername = null;
		String tempHttpPassword = null;
		String tempHttpHost = null;
		String tempHttpDomain = null;
		// Username and password are read for BASIC and NTLM, and host and domain only for NTLM;
		// with any other method all four stay null.
		if (HttpAuthMethod.BASIC == httpAuthentication) {
			tempHttpUsername = descr.valueOf("Authentication/@httpUsername");
			tempHttpPassword = descr.valueOf("Authentication/@httpPassword");
			// The password is decrypted through PasswordHelper only when it is non-blank and
			// cryptedHttpPassword is exactly "true"; otherwise the attribute text is used as it
			// is.
			if (!StringUtils.isBlank(tempHttpPassword) && "true".equals(descr.valueOf("Authentication/@cryptedHttpPassword"))) {
				tempHttpPassword = PasswordHelper.decrypt(tempHttpPassword, this);
			}
		} else if (HttpAuthMethod.NTLM == httpAuthentication) {
			tempHttpUsername = descr.valueOf("Authentication/@httpUsername");
			tempHttpPassword = descr.valueOf("Authentication/@httpPassword");
			if (!StringUtils.isBlank(tempHttpPassword) && "true".equals(descr.valueOf("Authentication/@cryptedHttpPassword"))) {
				tempHttpPassword = PasswordHelper.decrypt(tempHttpPassword, this);
			}			
			tempHttpHost = descr.valueOf("Authentication/@httpHost");
			tempHttpDomain = descr.valueOf("Authentication/@httpDomain");
		}
		this.httpUsername = tempHttpUsername;
		this.httpPassword = tempHttpPassword;
		this.httpHost = tempHttpHost;
		this.httpDomain = tempHttpDomain;
		// The property lists header names separated by "|", so "X-A|X-B" gives two headers whose
		// values come from the properties http.header.X-A and http.header.X-B. A missing property
		// yields no array, which the isEmpty check covers.
		String[] headers = StringUtils.split(getManager().getConfiguration()
				.getStringProperty("RequestResponse.httpHeaderNames"),
				"|");
		if (!ArrayUtils.isEmpty(headers)) {
			for (int i = 0; i < headers.length; i++) {
				requestHeaders
						.add(new Header(
								headers[i],
								getManager()
										.getConfiguration()
										.getStringProperty(
												new StringBuilder("http.header.")
														.append(headers[i])
														.toString())));
			}
		}
		for (Iterator<?> iterator = descr.selectNodes("RequestHeaders/Header")
				.iterator(); iterator.hasNext();)
			requestHeaders.add(new Header((Element) iterator.next()));
		compressRequest = "true".equals(descr.valueOf("CompressRequest"));
		// Turns an empty SSLProtocol into null, so an empty string and an absent element are
		// treated alike.
		sslProtocol = StringUtils.defaultIfEmpty(descr.valueOf("SSLProtocol"),
				null);
	}

	public Object execute(NavigationContext context) throws RTXException {
		if (!operationInitialized) {
			try {
				// The descriptor is read once, before the first request is built; the finally
				// clears the stored descriptor whether initialisation succeeds or throws.
				initOperation(getDescriptor());
				operationInitialized = true;
			} finally {
				clearDescriptorField();
			}
		}
		RequestResponseBean resultBean = new RequestResponseBean();
		MessageDispatcher dispatcher = null;
		try {
			// The bean is passed in so the subclass can record values in it while it builds the
			// request.
			Object requestMessage = computeRequestMessage(context, resultBean);
			if (getLog().isTraceEnabled()) {
				logTrace(new StringBuilder().append("Request message: ")
						.append(SystemUtils.LINE_SEPARATOR)
						.append(serializeMessage(requestMessage)).toString());
			}
			dispatcher = createMessageDispatcher(requestMessage, context);
			for (Header header : this.requestHeaders) {
				// Each header's value is looked up in request scope under the header id; a null or
				// empty value falls back to the header's default.
				String value = StringUtils.defaultIfEmpty(
						context.getString(header.getId(), Scope.REQUEST),
						header.getDefaultValue());
				dispatcher.setHttpHeader(header.getName(), value);
			}
			dispatcher.setGzipRequest(compressRequest);
			dispatcher.setIgnoreResponse(oneWay);
			// The measured time covers only dispatch, not building the request or processing the
			// reply.
			long startTime = System.currentTimeMillis();
			dispatcher.dispatch();
			if (getLog().isInfoEnabled()) {
				logInfo(new StringBuilder().append("Web service executed in ")
						.append(System.currentTimeMillis() - startTime)
						.append(" ms").toString());
			}
			// In one-way mode the dispatcher was told to ignore the response, so success is
			// reported without reading or processing any reply.
			if (oneWay) {
				resultBean.setResultCode("success");
				return resultBean;
			}
			if (getLog().isTraceEnabled()) {
				logTrace(new StringBuilder()
						.append("Response message: ")
						.append(SystemUtils.LINE_SEPARATOR)
						.append(dispatcher.getResponseMessage()).toString());
			}
			processResponse(dispatcher, context, resultBean);
			return resultBean;
		} catch (Throwable e) {
			String message = "Unable to execute service";
			// If a SocketTimeoutException appears anywhere in the cause chain, its message is
			// appended, e.g. "Unable to execute service: Read timed out".
			int index = ExceptionUtils.indexOfThrowable(e, SocketTimeoutException.class);
			if (index > -1) {
				message += ": " + ExceptionUtils.getThrowables(e)[index].getMessage();
			}
			logError(message, e);
			// When the dispatcher reports an unexpected response code, processResponse still runs
			// so the bean can carry whatever the reply holds; anything it throws is ignored, and
			// the error fields set just after override its result code.
			if (dispatcher != null && dispatcher.unexpectedResponseCode()) {
				try {
					processResponse(dispatcher, context, resultBean);
				} catch (Exception e1) {
					// do nothing
				}
			}
			resultBean.setErrorMessage(message);
			resultBean.setException(e);
			resultBean.setResultCode("error");
		}
		return resultBean;
	}

	/**
	 * Receives the descriptor once, before the first request, and must prepare everything the
	 * three hooks below need.
	 */
	protected abstract void initOperation(Element element) throws RTXException;

	/**
	 * Builds the message to send, e.g. an XML branch or a JSON node; serializeMessage formats it
	 * for the trace log.
	 */
	protected abstract Object computeRequestMessage(
			NavigationContext context, RequestResponseBean resultBean)
			throws Exception;

	/**
	 * Must return a dispatcher ready to send the given message; execute then adds headers,
	 * compression and one-way settings and calls dispatch.
	 */
	protected abstract MessageDispatcher createMessageDispatcher(
			Object object, NavigationContext context) throws Exception;

	/**
	 * Reads the reply from the dispatcher into the bean; also called after a failure when the
	 * response code was unexpected.
	 */
	protected abstract void processResponse(MessageDispatcher dispatcher,
			NavigationContext context, RequestResponseBean resultBean)
			throws Exception;

	/**
	 * Writes a trace entry only when trace is on. A Branch is printed as XML; an object array
	 * whose first element is a Branch is printed one element per line; other values go through
	 * ArrayUtils.toString. A primitive array fails the Object[] cast and the catch logs it with
	 * ArrayUtils.toString instead.
	 */
	protected void logParameter(String msg, String name, Object value) {
		if (getLog().isTraceEnabled()) {
			try {
				if (value instanceof Branch) {
					logTrace(new StringBuilder().append(msg).append(name)
							.append("=")
							.append(((Branch) value).asXML()).toString());
				} else if (value != null && value.getClass().isArray()) {
					Object[] values = (Object[]) value;
					if (!ArrayUtils.isEmpty(values)
							&& values[0] instanceof Branch) {
						StringBuffer sb = new StringBuffer();
						for (int i = 0; i < values.length; i++) {
							if (values[i] instanceof Branch) {
								sb.append(((Branch) values[i]).asXML());
							} else {
								sb.append(values[i]);
							}
							sb.append('\n');
						}
						logTrace(new StringBuilder().append(msg).append(name)
								.append("=\n").append(sb.toString()).toString());
					} else {
						logTrace(new StringBuilder().append(msg).append(name)
								.append("=")
								.append(ArrayUtils.toString(value)).toString());
					}
				} else {
					logTrace(new StringBuilder().append(msg).append(name)
							.append("=")
							.append(ArrayUtils.toString(value)).toString());
				}
			} catch (Exception e) {
				logTrace(new StringBuilder().append(msg).append(name)
						.append("=")
						.append(ArrayUtils.toString(value)).toString());
			}
		}
	}
	
	/**
	 * Null gives null. An object array keeps its length, and elements that Blobs.of cannot turn
	 * into a Blob become null. Any other value, a byte array too, gives one binary object.
	 */
	protected Object convertToBinaryObject(Object value) throws RTXException {
		if(value == null) {
			return null;
		}
		if(value instanceof Object[]) {
			Object[] values = (Object[])value;
			Object[] result = new Object[values.length];
			for (int i = 0; i < result.length; i++) {
				result[i] = Blobs.of(values[i], getManager());
				result[i] = result[i] != null ? new XsdBinaryObject((Blob)result[i]) : null;
			}
			return result;
		}
		return new XsdBinaryObject(Blobs.of(value, getManager()));
	}

	/**
	 * Reverse of convertToBinaryObject. Null gives null, a single IBinaryObject gives a
	 * ByteArrayBlob with the same name, and any other single value gives null. An array gives an
	 * array of the same length in which each non-binary element is null.
	 */
	protected Object convertToBlobData(Object value) throws IOException, Exception {
		if(value == null) {
			return null;
		}
		if(value.getClass().isArray()) {
			Object[] values = (Object[])value;
			Object[] result = new Object[values.length];
			for (int i = 0; i < result.length; i++) {
				if(values[i] instanceof IBinaryObject) {
					IBinaryObject binaryObject = (IBinaryObject)values[i];
					// A ByteArrayBinaryObject hands over its bytes directly; any other binary
					// object is read fully into memory from its stream.
					if(binaryObject instanceof ByteArrayBinaryObject) {
						result[i] = new ByteArrayBlob(binaryObject.getName(), ((ByteArrayBinaryObject)binaryObject).getBytes());
					} else {
						InputStream input = binaryObject.getInputStream();
						try {
							result[i] = new ByteArrayBlob(binaryObject.getName(), IOUtils.toByteArray(input));
						} finally {
							// The stream is closed quietly even if reading fails, so a read error
							// still propagates.
							IOUtils.closeQuietly(input);
						}
					}
				}
			}
			return result;			
		}
		if(value instanceof IBinaryObject) {
			IBinaryObject binaryObject = (IBinaryObject)value;
			if(binaryObject instanceof ByteArrayBinaryObject) {
				return new ByteArrayBlob(binaryObject.getName(), ((ByteArrayBinaryObject)binaryObject).getBytes());
			}
			InputStream input = binaryObject.getInputStream();
			try {
				return new ByteArrayBlob(binaryObject.getName(), IOUtils.toByteArray(input));
			} finally {
				IOUtils.closeQuietly(input);
			}
		}
		return null;

	}

	/**
	 * Picks the text form by type: XML for a dom4j Branch, JSON text for a Jackson JsonNode, and
	 * BeanHelper.asString for anything else.
	 */
	protected static String serializeMessage(Object message) {
		String result;
		if (message instanceof Branch) {
			result = XMLUtils.toString((Branch) message);
		} else if (message instanceof JsonNode) {
			result = JsonDocumentUtils.toString((JsonNode)message);
		} else {
			result = BeanHelper.asString(message);
		}
		return result;
	}

}
