/*
 * Builds the fault response of a web-service operation chain, in REST form (XML or JSON) or SOAP
 * form depending on which port executor the context carries. Request-scoped values keyed by the
 * service id supply the message, the exception and the status code. A prebuilt document under
 * "<id>.soapEnvelope" or "<id>.jsonDocument" is sent unchanged. Otherwise a fresh error document
 * is built, whose detail holds either the exception or message, or, when body parameters are
 * declared, one entry per parameter via fillDetails. The document, content type and status are
 * then handed to the executor.
 */
package com.cyderex.components.web.ws;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.beans.DefaultOperationBean;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.RequestContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.ws.BodyParameter;
import com.cyderex.rtx.ws.FormDataParameter;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.rtx.xsd.XsdService;
import com.cyderex.web.mvc.ws.PortServiceExecutor;
import com.cyderex.web.mvc.ws.RestPortServiceExecutor;
import com.cyderex.web.mvc.ws.SoapPortServiceExecutor;
import com.cyderex.ws.ContentType;
import com.cyderex.ws.rest.RestDocumentBuilder;
import com.cyderex.ws.soap.SoapDocumentBuilder;
import com.cyderex.ws.soap.SoapVersion;
import com.cyderex.xsd.documents.DocumentNode;
import com.cyderex.xsd.json.JsonDocumentBuilder;
import com.cyderex.xsd.xml.XmlDocumentBuilder;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.QName;

public class ErrorResponseService extends AbstractWebServiceOperationService {

	private final int statusCode;
	private final ContentType contentType;

	public ErrorResponseService(String id, RTXManager rtx, Element descr) throws RTXException {
		super(id, rtx, descr);

		// NumberUtils.toInt falls back to 500 when the StatusCode child is absent or not numeric,
		// e.g. "abc" gives 500; this value is only the default, since each request may override it
		// through "<id>.statusCode".
		this.statusCode = NumberUtils.toInt(DescriptorHelper.getChildValue(descr, "StatusCode", true, this), 500);
		this.contentType = ContentType.of(DescriptorHelper.getChildValue(descr, "ContentType", true, this));
	}

	public Object execute(final NavigationContext context) throws RTXException {
		// A null executor also ends in the exception below, because instanceof is false for null.
		PortServiceExecutor portExecutor = PortServiceExecutor.KEY.get(context);

		if (portExecutor instanceof RestPortServiceExecutor) {
			return executeREST(context, (RestPortServiceExecutor) portExecutor);
		} else if (portExecutor instanceof SoapPortServiceExecutor) {
			return executeSOAP(context, (SoapPortServiceExecutor) portExecutor);
		} else {
			throw new RTXException("Unsupported operation chain binding " + portExecutor);
		}
	}
	
	private Object executeREST(NavigationContext context, RestPortServiceExecutor portExecutor) throws RTXException {
		DefaultOperationBean bean = new DefaultOperationBean();
		String     msg        = (String)context.get(getId() + ".faultMessage", Scope.REQUEST);
		Object     exception  = context.get(getId() + ".faultException", Scope.REQUEST);
		// Only an Exception is passed as the cause; any other non-null object, an Error included,
		// still reaches the detail through the raw exception variable below.
		Exception  exc        = exception instanceof Exception ? (Exception)exception : null;
		
		// A missing or non-XML content type sends the request down the JSON branch.
		if (contentType != null && contentType.isXml()) {
			// The REST XML form reads the same "<id>.soapEnvelope" key as the SOAP form, so one
			// prebuilt document serves both bindings.
			Document xmlDoc = (Document)context.get(getId() + ".soapEnvelope", Scope.REQUEST);
			if (xmlDoc == null) {

				xmlDoc = DocumentFactory.getInstance().createDocument();
				
				Element error = RestDocumentBuilder.addError(xmlDoc);
				
				RestDocumentBuilder.addErrorCause(error, msg,exc);
				// Without declared body parameters the detail is the exception if there is one,
				// else the message; with parameters, an empty detail is created and filled per
				// parameter.
				if (bodyParameters.isEmpty()) {
					RestDocumentBuilder.addErrorDetail(error, exception != null ? exception : msg);
				} else {
					fillDetails(RestDocumentBuilder.addErrorDetail(error, null), context);
				}
			}
			if (getLog().isTraceEnabled()) {
				logTrace("Fault document: " + SystemUtils.LINE_SEPARATOR + XMLUtils.toString(xmlDoc));
			}
			portExecutor.setResponseDocument(xmlDoc);
		} else {
			JsonNode jsonNode = (JsonNode)context.get(getId() + ".jsonDocument", Scope.REQUEST);
			if (jsonNode == null) {
				ObjectNode jsonDoc = RestDocumentBuilder.createJsonError();
				
				RestDocumentBuilder.addErrorCause(jsonDoc, msg, exc);
				if (bodyParameters.isEmpty()) {
					RestDocumentBuilder.addErrorDetail(jsonDoc, exception != null ? exception : msg);
				} else {
					fillDetails(RestDocumentBuilder.addErrorDetail(jsonDoc, null), context);
				}
				
				jsonNode = jsonDoc;
			}
			if (getLog().isTraceEnabled()) {
				logTrace("Fault document: " + SystemUtils.LINE_SEPARATOR + jsonNode);
			}
			portExecutor.setResponseDocument(jsonNode);
		}

		portExecutor.setResponseContentType(contentType);
		// A per-request "<id>.statusCode" wins over the configured status; e.g. "404" gives 404,
		// while a non-numeric value such as "x" falls back to statusCode.
		portExecutor.setResponseStatusCode(NumberUtils.toInt(
			BeanHelper.asString(context.get(getId() + ".statusCode", 
				Scope.REQUEST)), statusCode));
		
		// The bean reports "success" because the fault response was produced; the error itself is
		// carried by the response document and status code.
		bean.setResultCode("success");
		return bean;
	}

	
	private Object executeSOAP(NavigationContext context, SoapPortServiceExecutor portExecutor) throws RTXException {
		// The executor's SOAP version decides which envelope form the builder emits.
		SoapVersion soapVersion = portExecutor.getSoapVersion();

		DefaultOperationBean bean = new DefaultOperationBean();

		// Load or create Soap fault document
		Document xmlDoc = (Document) context.get(getId() + ".soapEnvelope", Scope.REQUEST);
		if (xmlDoc == null) {
			xmlDoc = DocumentFactory.getInstance().createDocument();
			Element soapEnv = SoapDocumentBuilder.addSOAPEnvelope(xmlDoc, soapVersion);
			Element soapBody = SoapDocumentBuilder.addSOAPBody(soapEnv);

			String msg = (String)context.get(getId() + ".faultMessage", Scope.REQUEST);
			Object exception = context.get(getId() + ".faultException", Scope.REQUEST);
			// Unlike the REST form, only the message goes into the fault; the exception reaches
			// the response only through the detail.
			Element soapFault = SoapDocumentBuilder.addSOAPFault(soapBody, msg);
			if (bodyParameters.isEmpty()) {
				SoapDocumentBuilder.addSOAPFaultDetail(soapFault, exception != null ? exception : msg);
			} else {
				fillDetails(SoapDocumentBuilder.addSOAPFaultDetail(soapFault, null), context);
			}
		}
		if (getLog().isTraceEnabled()) {
			logTrace("Fault document: " + SystemUtils.LINE_SEPARATOR + XMLUtils.toString(xmlDoc));
		}
		portExecutor.setResponseDocument(xmlDoc);
		portExecutor.setResponseContentType(contentType);
		portExecutor.setResponseStatusCode(NumberUtils.toInt(
			BeanHelper.asString(context.get(getId() + ".statusCode", 
				Scope.REQUEST)), statusCode));
		
		bean.setResultCode("success");
		return bean;
	}

	/**
	 * Appends one XML fragment per body parameter, read from request scope by the parameter id. A
	 * Throwable becomes an element holding its full stack trace. A Document contributes a copy of
	 * its root, and is skipped when it has no root. Any other value becomes one element per string
	 * value. A parameter with no value but with an XSD provider is built from the schema instead.
	 * A parameter with neither adds nothing.
	 */
	private void fillDetails(Element detail, NavigationContext context) throws RTXException {
		for (BodyParameter bodyParameter : bodyParameters) {
			QName qName = bodyParameter.getQName();
			Object parValue = context.get(bodyParameter.getId(), Scope.REQUEST);
			if (parValue != null) {
				if (parValue instanceof Throwable) {
					detail.addElement(qName)
						.addText(ExceptionUtils.getFullStackTrace((Throwable)parValue));
				} else if (parValue instanceof Document) {
					if (((Document)parValue).getRootElement() != null) {
						// The root is copied because dom4j refuses to add an element that still
						// belongs to another document.
						detail.add(((Document)parValue).getRootElement().createCopy());
					}
				} else {
					String[] values = BeanHelper.asStringArray(parValue);
					for (int j = 0; j < values.length; j++) {
						// Each value yields its own element with the parameter name, e.g. {"a",
						// null} gives two elements, the second with empty text.
						detail.addElement(qName)
							.setText(StringUtils.defaultIfEmpty(values[j], ""));
					}
				}
			} else if (bodyParameter.getXsdProvider() != null) {
				try {
					XmlDocumentBuilder docBuilder = XsdService.createXmlDocumentBuilder(bodyParameter.getXsdProvider(), 
						bodyParameter.getQName(),
						bodyParameter.getXsdMapping());
					
					RequestContext requestContext = context.getRequestContext();
					for (DocumentNode node : docBuilder.getNodes()) {
						// Schema node values come from request keys "<paramId>.<nodeId>"; nodes
						// without such a key are left to the builder, and nodes allowing many
						// occurrences receive an array.
						String ctxParamId = bodyParameter.getId() + "." + node.getId();
						if (requestContext.containsKey(ctxParamId)) {
							if (node.isMaxCardMany()) {
								docBuilder.setNodeValue(node, BeanHelper.asObjectArray(requestContext.get(ctxParamId)));
							} else {
								docBuilder.setNodeValue(node, BeanHelper.asObject(requestContext.get(ctxParamId)));
							}
						}
					}
					
					Element parValueElement = docBuilder.build().getRootElement().createCopy();
					// The built root is renamed to the parameter's QName so that the detail
					// element matches the declared body parameter.
					parValueElement.setQName(qName);
					detail.add(parValueElement);
				} catch (Exception ex) {
					throw new RTXException("Unable to compute XML fragment for parameter " + bodyParameter, ex);
				}
			}
		}
	}
	
	/**
	 * JSON counterpart of the XML fillDetails, keyed by the local part of each parameter's QName,
	 * so two parameters with the same local name overwrite each other.
	 */
	private void fillDetails(ObjectNode detail, NavigationContext context) throws RTXException {
		for (BodyParameter bodyParameter : bodyParameters) {
			QName qName = bodyParameter.getQName();
			Object parValue = context.get(bodyParameter.getId(), Scope.REQUEST);
			if (parValue != null) {
				if (parValue instanceof Throwable) {
					detail.put(qName.getName(), ExceptionUtils.getFullStackTrace((Throwable)parValue));
				} else if (parValue instanceof JsonNode) {
					detail.set(qName.getName(), (JsonNode)parValue);
				} else {
					// Plain values always become an array, even a single one, e.g. "x" gives ["x"]
					// and null entries become "".
					ArrayNode arrayNode = JsonNodeFactory.instance.arrayNode();
					String[] values = BeanHelper.asStringArray(parValue);
					for (int j = 0; j < values.length; j++) {
						arrayNode.add(StringUtils.defaultIfEmpty(values[j], ""));
					}
					detail.set(qName.getName(), arrayNode);
				}
			} else if (bodyParameter.getXsdProvider() != null) {
				try {
					JsonDocumentBuilder docBuilder = XsdService.createJsonDocumentBuilder(bodyParameter.getXsdProvider(), 
						bodyParameter.getQName(),
						bodyParameter.getXsdMapping(), false, 1);
					
					RequestContext requestContext = context.getRequestContext();
					for (DocumentNode node : docBuilder.getNodes()) {
						String ctxParamId = bodyParameter.getId() + "." + node.getId();
						if (requestContext.containsKey(ctxParamId)) {
							if (node.isMaxCardMany()) {
								docBuilder.setNodeValue(node, BeanHelper.asObjectArray(requestContext.get(ctxParamId)));
							} else {
								docBuilder.setNodeValue(node, BeanHelper.asObject(requestContext.get(ctxParamId)));
							}
						}
					}
					
					detail.set(qName.getName(), docBuilder.build());
				} catch (Exception ex) {
					throw new RTXException("Unable to compute JSON fragment for parameter " + bodyParameter, ex);
				}
			}
		}
	}
	
	@Override
	public List<FormDataParameter> getFormDataParameters() {
		// No form-data parameters are exposed for this service.
		return Collections.emptyList();
	}

}
