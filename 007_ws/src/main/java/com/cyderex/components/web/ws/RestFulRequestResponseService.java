/*
 * Calls a REST endpoint for a navigation step: it builds a request body from request-context
 * values, sends it through a RestMessageDispatcher and copies the parsed response into the result
 * bean. initOperation picks one of two set-ups. In the first, the descriptor spells out content
 * types, the HTTP method and the parameter lists. In the second, it names a provider and operation
 * whose WADL method drives URL templates, headers and document shapes. Whether the method field is
 * null selects the branch in nearly every later method. The result of computeRequestMessage is
 * what createMessageDispatcher casts back, to a Blob for binary streams and to a String otherwise.
 */
package com.cyderex.components.web.ws;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.ValueNode;
import com.cyderex.components.web.ws.beans.RequestResponseBean;
import com.cyderex.data.blob.Blob;
import com.cyderex.data.blob.BlobFactory;
import com.cyderex.data.blob.ByteArrayBlob;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.RequestContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.net.DefaultHttpClientService;
import com.cyderex.rtx.net.HttpClientConfiguration;
import com.cyderex.rtx.ws.BodyParameter;
import com.cyderex.rtx.ws.FormDataParameter;
import com.cyderex.rtx.ws.MessageDispatcher;
import com.cyderex.rtx.ws.QueryStringParameter;
import com.cyderex.rtx.ws.RestMessageDispatcher;
import com.cyderex.rtx.ws.WSService;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.rtx.xsd.XsdProvider;
import com.cyderex.rtx.xsd.XsdService;
import com.cyderex.web.mvc.controllers.ChainHelper;
import com.cyderex.ws.ContentType;
import com.cyderex.ws.rest.Method;
import com.cyderex.ws.wadl.ParameterStyle;
import com.cyderex.ws.wadl.WadlMethod;
import com.cyderex.ws.wadl.WadlParameter;
import com.cyderex.ws.wadl.WadlRepresentation;
import com.cyderex.xsd.Binaries;
import com.cyderex.xsd.Utils;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdBaseTypeConverters;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.documents.DocumentNode;
import com.cyderex.xsd.json.JsonDocumentBuilder;
import com.cyderex.xsd.json.JsonDocumentReader;
import com.cyderex.xsd.json.JsonDocumentUtils;
import com.cyderex.xsd.objects.IBinaryObject;
import com.cyderex.xsd.xml.XmlDocumentBuilder;
import com.cyderex.xsd.xml.XmlDocumentReader;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Holds the configuration read once by initOperation. Afterwards the parameter lists are either
 * unmodifiable wrappers or the lists created at construction, and later calls only read them.
 */
public class RestFulRequestResponseService extends AbstractRequestResponseService {
	/**
	 * Set in both branches. In the WADL branch it is copied from the looked-up method, so it is
	 * never left null after initOperation succeeds.
	 */
	private Method requestMethod;
	/**
	 * Null in the WADL branch, where getRequestContentType derives an effective type instead.
	 * createMessageDispatcher may also set it to octet-stream there, and from then on that value
	 * acts as if it were configured.
	 */
	private ContentType requestContentType;
	/**
	 * Null in the WADL branch. In that case processResponse falls back to the dispatcher's
	 * reported type, and getAcceptContentType derives one from the WADL.
	 */
	private ContentType responseContentType;
	/**
	 * Assigned only in the descriptor branch. createMessageDispatcher reads it only when method is
	 * null, so it never reads it while it is unset.
	 */
	protected List<QueryStringParameter> queryStringParameters;
	/**
	 * Starts empty and is replaced by an unmodifiable list only for POST/PUT requests that are not
	 * multipart.
	 */
	protected List<BodyParameter> requestBodyParameters = new ArrayList<BodyParameter>();
	/**
	 * Filled in place, not wrapped, and only for POST/PUT multipart requests. It stays empty in
	 * every other case.
	 */
	protected List<FormDataParameter> formDataParameters;
	/**
	 * Replaced only when the configured response type is JSON or XML. Otherwise it stays empty and
	 * the extract methods map nothing.
	 */
	protected List<BodyParameter> responseBodyParameters = new ArrayList<BodyParameter>();
	/**
	 * Non-null only when the descriptor names both a provider and an operation. Null selects the
	 * descriptor-configured branch throughout the class.
	 */
	private WadlMethod method;

	public RestFulRequestResponseService(String id, RTXManager mgr,
			Element descr) throws RTXException {
		super(id, mgr, descr);
		// Created here instead of at the declaration, and initOperation adds to it directly.
		this.formDataParameters = new ArrayList<FormDataParameter>();
	}

	/**
	 * The WADL branch is taken only when both provider and operation are non-blank. A blank value
	 * in either one falls back to the explicit configuration, whose content-type, method and
	 * QueryStringParameters children are all required.
	 */
	@Override
	protected void initOperation(Element descr) throws RTXException {
		String webServiceProvider = DescriptorHelper.getChildValue(descr,
				"WebServiceProvider", false, this);
		String webServiceOperation = DescriptorHelper.getChildValue(descr,
				"WebServiceOperation", false, this);
		if (StringUtils.isBlank(webServiceProvider)
				|| StringUtils.isBlank(webServiceOperation)) {
			requestContentType = ContentType.of(DescriptorHelper
					.getChildValue(descr, "RequestContentType", true, this));
			requestMethod = Method.valueOf(DescriptorHelper.getChildValue(
					descr, "RequestMethod", true, this));
			responseContentType = ContentType.of(DescriptorHelper
					.getChildValue(descr, "ResponseContentType", true, this));

			// The QueryStringParameters child is required even when it holds no entries. Each
			// child element becomes one parameter, kept in descriptor order.
			Element queryStringParams = DescriptorHelper.getChild(descr,
					"QueryStringParameters", true, this);
			List<QueryStringParameter> tempQueryStringParameters = new ArrayList<QueryStringParameter>();
			Iterator<?> iterator = queryStringParams.elementIterator();
			while (iterator.hasNext()) {
				tempQueryStringParameters.add(QueryStringParameter
						.createNew((Element) iterator.next(), this));
			}
			this.queryStringParameters = Collections
					.unmodifiableList(tempQueryStringParameters);

			// Only POST and PUT get a body definition. Multipart requests read form-data
			// parameters, and every other content type reads request body parameters. Other
			// methods leave both lists empty.
			if (Method.POST == requestMethod || Method.PUT == requestMethod) {
				if (ContentType.MULTIPART_FORM_DATA == requestContentType) {
					Element formDataParams = DescriptorHelper.getChild(descr,
							"FormDataParameters", true, this);
					Iterator<Element> formDataIterator = formDataParams
							.elementIterator();
					while (formDataIterator.hasNext()) {
						formDataParameters.add(FormDataParameter.createNew(
								formDataIterator.next(), this));
					}

				} else {
					Element reqBodyParams = DescriptorHelper.getChild(descr,
							"RequestBodyParameters", true, this);
					List<BodyParameter> tempParameters = new ArrayList<BodyParameter>();
					Iterator<?> requestBodyIterator = reqBodyParams.elementIterator();
					while (requestBodyIterator.hasNext()) {
						tempParameters.add(BodyParameter.createNew(
								(Element) requestBodyIterator.next(), this));
					}
					this.requestBodyParameters = Collections
							.unmodifiableList(tempParameters);
				}
			}
			// Response parameters are read only for JSON or XML response types. Any other type
			// keeps the empty list, so processResponse extracts nothing by parameter.
			if(null != responseContentType && (responseContentType.isJson()
					|| responseContentType.isXml())){
			Element responseBodyParams = DescriptorHelper.getChild(descr,
					"ResponseBodyParameters", true, this);
			List<BodyParameter> tempParameters = new ArrayList<BodyParameter>();
			Iterator<?> responseBodyIterator = responseBodyParams.elementIterator();
			while (responseBodyIterator.hasNext()) {
				BodyParameter parameter = BodyParameter.createNew(
						(Element) responseBodyIterator.next(), this);
				tempParameters.add(parameter);
			}
			this.responseBodyParameters = Collections
					.unmodifiableList(tempParameters);
			}
		} else {

			// The looked-up operation is cast to WadlMethod. An unknown operation yields null,
			// which is reported as an invalid resource method. Only the HTTP method is copied, and
			// the content types stay null so that they are derived from the WADL representations
			// later.
			WSService wsService = WSService.get(this.getManager());
			this.method = (WadlMethod) wsService.getWebServiceOperation(
					webServiceProvider, webServiceOperation);
			if (this.method == null) {
				throw new RTXException("Invalid resource method '"
						+ webServiceOperation + "'");
			}
			this.requestMethod = this.method.getMethod();
		}
	}

	/**
	 * Dispatches on the effective content type, which is derived from the WADL when none was
	 * configured. A type that is neither JSON, XML nor a binary stream yields null. Multipart form
	 * data is one such type: createMessageDispatcher reads its form fields itself and never uses
	 * this result.
	 */
	@Override
	protected Object computeRequestMessage(NavigationContext context,
			RequestResponseBean resultBean) throws Exception {
		ContentType contentType = getRequestContentType(context);
		if (contentType.isJson()) {
			return computeJsonRequestMessage(context, resultBean);
		}
		if (contentType.isXml()) {
			return computeXmlRequestMessage(context, resultBean);
		}

		if (contentType.isBinaryStream()) {
			return computeBinaryRequestMessage(context, resultBean);
		}

		return null;
	}

	/**
	 * Wraps whatever the context holds under '<id>.blob' in request scope as a Blob of the domain
	 * model. createMessageDispatcher later casts the message back to Blob for binary-stream types.
	 */
	private Object computeBinaryRequestMessage(NavigationContext context,
			RequestResponseBean resultBean) throws RTXException {
		return BlobFactory.newBlob(
				context.get(getId() + ".blob", Scope.REQUEST), this
						.getManager().getModelService().getDomainModel());
	}

	/**
	 * Returns a JSON string. It returns the empty string for methods other than POST/PUT, and in
	 * the WADL branch also when the request offers no JSON representation.
	 */
	private Object computeJsonRequestMessage(NavigationContext context,
			RequestResponseBean resultBean) throws RTXException {
		RequestContext requestContext = context.getRequestContext();
		if (this.method == null) {
			if (Method.POST == requestMethod || Method.PUT == requestMethod) {
				try {
					ObjectNode inputDoc = JsonNodeFactory.instance
							.objectNode();
					// Each parameter's value is looked up in the request context by parameter id,
					// falling back to the configured default. A value that is already a JsonNode
					// is embedded unchanged under the parameter's local name.
					for (BodyParameter bodyParameter : requestBodyParameters) {
						Object parValue = requestContext.get(bodyParameter
								.getId());
						if (parValue == null) {
							parValue = bodyParameter.getValue();
						}
						if (parValue != null) {
							QName qName = bodyParameter.getQName();
							XsdBaseType xsdBaseType = bodyParameter
									.getXsdBaseType();
							if (parValue instanceof JsonNode) {
								inputDoc.set(qName.getName(),
										(JsonNode) parValue);

							} else if (bodyParameter.getXsdProvider() == null) {
								// Plain values go out as a JSON array when there are several or none,
								// and as a single field otherwise.
								Object[] values = BeanHelper
										.asObjectArray(parValue);
								// Binary values are converted to binary objects before being
								// written, so that setValue can encode them for the parameter's
								// base type.
								if (Binaries.isBinaryType(xsdBaseType)) {
									values = (Object[]) convertToBinaryObject(values);
								}

								// A count other than one is written as an array. For example,
								// values {1,2} give "p":[1,2], an empty array gives "p":[], and a
								// single value 1 gives "p":1.
								if (values.length != 1) {
									ArrayNode array = JsonNodeFactory.instance
											.arrayNode();
									for (int j = 0; j < values.length; j++) {
										JsonDocumentUtils.setValue(array, "",
												xsdBaseType, values[j]);
									}
									inputDoc.set(qName.getName(), array);
								} else {
									JsonDocumentUtils.setValue(inputDoc,
											qName.getName(), xsdBaseType,
											values[0]);
								}
							}
						} else {
							// With no value and no default, a schema-backed parameter is assembled
							// node by node from context keys '<paramId>.<nodeId>'. Nodes without a
							// key are left unset.
							if (bodyParameter.getXsdProvider() != null) {

								// Max cardinality 0 or 1 builds one object under the parameter
								// name. Any other value builds an array under the QName's local
								// name, with one element per index.
								if (bodyParameter.getMaxCard() == 0
										|| bodyParameter.getMaxCard() == 1) {
									JsonDocumentBuilder docBuilder = XsdService
											.createJsonDocumentBuilder(
													bodyParameter
															.getXsdProvider(),
													bodyParameter.getQName(),
													bodyParameter
															.getXsdMapping(),
													false,
													bodyParameter.getMinCard());
									for (DocumentNode node : docBuilder
											.getNodes()) {
										String ctxParamId = bodyParameter
												.getId() + '.' + node.getId();
										if (requestContext
												.containsKey(ctxParamId)) {
											Object value = requestContext
													.get(ctxParamId);

											if (Binaries.isBinaryType(node
													.getType())) {
												value = convertToBinaryObject(value);
											}

											// Repeating nodes, and nodes inside an array, receive
											// the whole value array. Other nodes receive the value
											// reduced to a single object.
											if (node.isMaxCardMany()
													|| JsonDocumentUtils
															.isSonOfArray(node)) {
												docBuilder
														.setNodeValue(
																node,
																BeanHelper
																		.asObjectArray(value));
											} else {
												docBuilder
														.setNodeValue(
																node,
																BeanHelper
																		.asObject(value));
											}

										}

									}
									inputDoc.set(bodyParameter.getName(),
											docBuilder.build());
								} else {
									// Builds array element i from the i-th value of each
									// single-valued node. Stops after a round in which no present
									// node had any value, or after a round in which some present
									// node ran out at index i. Example: nodes a=[x,y] and b=[z]
									// stop after i=0, because b has length 1, so the result is one
									// element with a=x and b=z.
									boolean endReached = false;
									boolean atLeastOneProvided = true;
									int i = 0;
									while (!endReached && atLeastOneProvided) {
										atLeastOneProvided = false;

										// The array already under the parameter's name is reused,
										// so each round appends to it instead of replacing it.
										ArrayNode outputArray = (ArrayNode) inputDoc
												.get(bodyParameter.getQName()
														.getName());

										outputArray = outputArray == null ? JsonNodeFactory.instance
												.arrayNode() : outputArray;

										JsonDocumentBuilder docBuilder = XsdService
												.createJsonDocumentBuilder(
														bodyParameter
																.getXsdProvider(),
														bodyParameter
																.getQName(),
														bodyParameter
																.getXsdMapping(),
														true,
														bodyParameter
																.getMinCard());
										for (DocumentNode node : docBuilder
												.getNodes()) {

											String ctxParamId = bodyParameter
													.getId() + '.' + node.getId();
											if (requestContext
													.containsKey(ctxParamId)) {

												Object value = requestContext
														.get(ctxParamId);
												if (Binaries.isBinaryType(node
														.getType())) {
													value = convertToBinaryObject(value);

												}

												if (node.isMaxCardMany()
														|| JsonDocumentUtils
																.isSonOfArray(node)) {
													docBuilder
															.setNodeValue(
																	node,
																	BeanHelper
																			.asObjectArray(value));
												} else {
													Object[] values = BeanHelper
															.asObjectArray(value);
													// A node that has fewer than i+1 values is left
													// unset in this element rather than failing.
													if (values.length > i) {
														docBuilder
																.setNodeValue(
																		node,
																		values[i]);
													}

												}
												if (BeanHelper
														.asObjectArray(value).length != 0) {
													atLeastOneProvided = true;
												}

												if (i >= BeanHelper
														.asObjectArray(value).length - 1) {
													endReached = true;
												}

											}

										}

										// A null build adds nothing. The array, which may be
										// empty, is still set each round, so the field appears as
										// [] at worst.
										JsonNode builtNode = docBuilder.build();
										if (builtNode != null) {
											outputArray.add(builtNode);
										}

										inputDoc.set(
												bodyParameter.getQName()
														.getName(), outputArray);
										i++;

									}

								}
							} else {
								// A required parameter (min cardinality 1) with no value and no
								// default is sent as an explicit JSON null. Optional parameters
								// are omitted from the body.
								if (bodyParameter.getMinCard() == 1) {
									inputDoc.set(bodyParameter.getName(),
											JsonNodeFactory.instance
													.nullNode());
								}
							}
						}
					}
					// A lone anyType parameter is sent unwrapped, as its own JSON, unless it is a
					// scalar or absent. Then the enclosing object is kept so the body stays a JSON object.
					if (this.requestBodyParameters.size() == 1
							&& XsdBaseType.ANYTYPE == this.requestBodyParameters
									.get(0).getXsdBaseType()) {
						// Example: a lone anyType parameter p holding {"a":1} is sent as {"a":1}
						// instead of {"p":{"a":1}}.
						JsonNode childNode = inputDoc
								.get(this.requestBodyParameters.get(0)
										.getQName().getName());
						if (childNode == null || childNode instanceof ValueNode) {
							return inputDoc.toString();
						}
						return childNode.toString();
					}
					return inputDoc.toString();
				} catch (Throwable e) {
					throw new RTXException(
							"Unable to create the request JSON document", e);
				}
			}
		} else {
			// WADL branch: each schema node is filled from context key '<service id>.<nodeId>'. A
			// null value leaves the node unset for the builder.
			if (Method.POST == requestMethod || Method.PUT == requestMethod) {
				WadlRepresentation jsonRepresentation = method.getRequest()
						.getRepresentationByContentType(ContentType.JSON);
				if (jsonRepresentation != null) {
					JsonDocumentBuilder docBuilder = new JsonDocumentBuilder(
							jsonRepresentation.getElement(), method
									.getService().getDescription().getSchemas(),
							false, jsonRepresentation.getElement()
									.getMinOccurs());
					for (DocumentNode node : docBuilder.getNodes()) {
						Object value = requestContext.get(getId() + "."
								+ node.getId());
						if (value != null) {
							docBuilder.setNodeValue(node, value);
						}
					}
					JsonNode document = null;
					try {
						document = docBuilder.build();
					} catch (Exception e) {
						throw new RTXException(
								"Unable to compute the request message", e);
					}
					return document.toString();
				}
			}
		}
		return "";
	}

	/**
	 * Returns a serialized XML document whose root element is named after this service. Like the
	 * JSON variant, it returns the empty string for methods other than POST/PUT or when no XML
	 * representation exists.
	 */
	private Object computeXmlRequestMessage(NavigationContext context,
			RequestResponseBean resultBean) throws RTXException {
		if (this.method == null) {
			if (Method.POST == requestMethod || Method.PUT == requestMethod) {
				RequestContext requestContext = context.getRequestContext();
				// root is reassigned from the new document to its first element, so every
				// parameter is appended under that element, and the document is recovered later
				// through getDocument.
				Branch root = XMLUtils.newDocument();
				root = root.addElement(this.getName());
				for (BodyParameter bodyParameter : requestBodyParameters) {
					QName qName = bodyParameter.getQName();
					Object parValue = requestContext.get(bodyParameter.getId());
					XsdBaseType xsdBaseType = bodyParameter.getXsdBaseType();
					if (parValue != null) {
						// A Document is reduced to its root element. Elements are added as dom4j
						// copies renamed to the parameter QName, so the context's own tree is not
						// attached here and the tag always matches the parameter.
						if (parValue instanceof Document) {
							parValue = ((Document) parValue).getRootElement();
						}
						if (parValue instanceof Element) {
							Element parValueElement = ((Element) parValue)
									.createCopy();
							parValueElement.setQName(qName);
							root.add(parValueElement);
						} else {
							Object[] values = BeanHelper
									.asObjectArray(parValue);
							// Binary values are converted to binary objects and then encoded as
							// text for the base type. A failing index is reported together with
							// the parameter.
							if (Binaries.isBinaryType(xsdBaseType)) {
								values = (Object[]) convertToBinaryObject(values);
								// Encode binary data as text
								for (int i = 0; i < values.length; i++) {
									try {
										values[i] = Binaries.toString(
												(IBinaryObject) values[i],
												xsdBaseType);
									} catch (Exception e) {
										throw new RTXException(
												"Unable to encode binary data for parameter "
														+ bodyParameter
														+ " (index " + i + ")",
												e);
									}
								}
							}
							// Each value becomes one sibling element named after the parameter.
							// For example, values {a,b} for parameter p give <p>a</p><p>b</p>. A
							// null entry gives an empty element, because ObjectUtils.toString
							// returns "" for null.
							for (int i = 0; i < values.length; i++) {
								if (values[i] instanceof Document) {
									values[i] = ((Document) values[i])
											.getRootElement();
								}
								if (values[i] instanceof Element) {
									Element parValueElement = ((Element) values[i])
											.createCopy();
									parValueElement.setQName(qName);
									root.add(parValueElement);
								} else {
									root.addElement(qName).setText(
											ObjectUtils.toString(values[i]));
								}
							}

						}
					} else {
						if (bodyParameter.getXsdProvider() != null) {

							// As in the JSON branch, max cardinality 0 or 1 builds a single
							// fragment from context keys '<paramId>.<nodeId>'. Any other value
							// builds one fragment per index.
							if (bodyParameter.getMaxCard() == 0
									|| bodyParameter.getMaxCard() == 1) {
								try {
									XmlDocumentBuilder docBuilder = XsdService
											.createXmlDocumentBuilder(
													bodyParameter
															.getXsdProvider(),
													bodyParameter.getQName(),
													bodyParameter
															.getXsdMapping());
									for (DocumentNode node : docBuilder
											.getNodes()) {
										String ctxParamId = bodyParameter
												.getId() + '.' + node.getId();
										if (requestContext
												.containsKey(ctxParamId)) {
											Object value = requestContext
													.get(ctxParamId);

											if (Binaries.isBinaryType(node
													.getType())) {
												value = convertToBinaryObject(value);
											}

											if (node.isMaxCardMany()) {
												docBuilder
														.setNodeValue(
																node,
																BeanHelper
																		.asObjectArray(value));
											} else {
												docBuilder
														.setNodeValue(
																node,
																BeanHelper
																		.asObject(value));
											}
										}
									}
									// The built document's root is copied and renamed to the
									// parameter QName, so the fragment's tag follows the parameter
									// and not the schema element.
									Element parValueElement = docBuilder
											.build().getRootElement()
											.createCopy();
									parValueElement.setQName(qName);
									root.add(parValueElement);
								} catch (Exception e) {
									throw new RTXException(
											"Unable to compute XML fragment for parameter "
													+ bodyParameter, e);
								}
							} else {
								// This loop follows the same stop rules as the JSON array loop. In
								// addition, a node whose parent is indexed receives its whole
								// array. Each round appends one element to root, so at least one
								// element is added even when the context holds no values.
								boolean endReached = false;
								boolean atLeastOneProvided = true;
								int i = 0;
								try {
									while (!endReached && atLeastOneProvided) {
										atLeastOneProvided = false;
										XmlDocumentBuilder docBuilder = XsdService
												.createXmlDocumentBuilder(
														bodyParameter
																.getXsdProvider(),
														bodyParameter
																.getQName(),
														bodyParameter
																.getXsdMapping());
										for (DocumentNode node : docBuilder
												.getNodes()) {
											String ctxParamId = bodyParameter
													.getId() + '.' + node.getId();

											if (requestContext
													.containsKey(ctxParamId)) {
												Object value = requestContext
														.get(ctxParamId);
												if (Binaries.isBinaryType(node
														.getType())) {
													value = convertToBinaryObject(value);
												}

												if (node.isMaxCardMany()
														|| node.getInfo()
																.isParentIndexed()) {
													docBuilder
															.setNodeValue(
																	node,
																	BeanHelper
																			.asObjectArray(value));
												} else {
													Object[] values = BeanHelper
															.asObjectArray(value);
													if (values.length > i) {
														docBuilder
																.setNodeValue(
																		node,
																		values[i]);
													}

												}
												if (BeanHelper
														.asObjectArray(value).length != 0) {
													atLeastOneProvided = true;
												}

												if (i >= BeanHelper
														.asObjectArray(value).length - 1) {
													endReached = true;
												}
											}
										}
										root.add(Utils.createCopy(docBuilder
												.build().getRootElement(),
												qName));
										i++;
									}

								} catch (Exception e) {
									throw new RTXException(
											"Unable to compute XML fragment for parameter "
													+ bodyParameter, e);
								}
							}
						}
					}
				}
				// Serializes the whole document that owns root, not only the wrapper element.
				return XMLUtils.toString(root.getDocument());
			}
		} else {
			// WADL branch: nodes are filled from '<service id>.<nodeId>' keys, and only when the
			// request offers an XML representation.
			if (Method.POST == requestMethod || Method.PUT == requestMethod) {
				WadlRepresentation xmlRepresentation = method.getRequest()
						.getRepresentationByContentType(ContentType.XML);
				if (xmlRepresentation != null) {
					XmlDocumentBuilder docBuilder = new XmlDocumentBuilder(
							xmlRepresentation.getElement(), method
									.getService().getDescription().getSchemas());
					RequestContext requestContext = context.getRequestContext();
					for (DocumentNode node : docBuilder.getNodes()) {
						Object value = requestContext.get(getId() + "."
								+ node.getId());
						if (value != null) {
							docBuilder.setNodeValue(node, value);
						}
					}
					Document document = null;
					try {
						document = docBuilder.build();
					} catch (Exception e) {
						throw new RTXException(
								"Unable to compute the request message", e);
					}
					return XMLUtils.toString(document);
				}
			}
		}
		return "";
	}

	/**
	 * Fills resultBean. 'text' always holds the raw message, and 'statusCode' comes from a REST
	 * dispatcher. The body is parsed according to the configured response type, or the
	 * dispatcher's reported type when none was configured.
	 */
	@Override
	protected void processResponse(MessageDispatcher messageDispatcher,
			NavigationContext context, RequestResponseBean resultBean)
			throws Exception {
		Object responseMessage = messageDispatcher.getResponseMessage();
		ContentType _responseContentType = this.responseContentType;
		if (messageDispatcher instanceof RestMessageDispatcher) {
			resultBean.put("statusCode",
					((RestMessageDispatcher) messageDispatcher).getStatusCode());
			if (_responseContentType == null) {
				_responseContentType = ((RestMessageDispatcher) messageDispatcher)
						.getResponseContentType();
			}
		}
		resultBean.put("text", responseMessage);
		// In the WADL branch the raw message is also exposed as 'responseBody'.
		if (this.method != null) {
			resultBean.put("responseBody", responseMessage);
		}
		// A null message sets both 'json' and 'xml' to null and skips parsing. Headers, blobs and
		// the success code are still handled below.
		if (responseMessage == null) {
			resultBean.put("json", null);
			resultBean.put("xml", null);
		} else if (_responseContentType.isJson()) {
			try {
				JsonNode jsonDoc = null;
				// An already-parsed JsonNode is used directly. Anything else is turned into a
				// string and parsed.
				if (responseMessage instanceof JsonNode) {
					jsonDoc = (JsonNode) responseMessage;
				} else {
					jsonDoc = JsonDocumentUtils.parse(BeanHelper
							.asString(responseMessage));
				}
				// In the descriptor branch the order matters. Simple values are stored first under
				// each parameter id and name, and the complex pass then reads back those id
				// entries to flatten schema-backed parameters.
				if (this.method == null) {
					this.extractJsonParameterValues(jsonDoc, resultBean,
							context);
					this.extractJsonComplexParameterValues(resultBean, context);
					resultBean.put("json", responseMessage);
				} else {
					// In the WADL branch every node value the reader finds is merged directly into
					// the bean's map.
					WadlRepresentation representation = method.getResponse()
							.getRepresentationByContentType(ContentType.JSON);
					JsonDocumentReader reader = new JsonDocumentReader(
							representation.getElement(), method.getService()
									.getDescription().getSchemas());
					resultBean.getMap().putAll(reader.getNodeValues(jsonDoc));
				}
			} catch (Exception e) {
				throw new RTXException(
						"Unable to process the web-service JSON response", e);
			}
		} else if (_responseContentType.isXml()) {
			try {
				Document xmlDoc = null;
				// An already-parsed Document is used directly. Anything else is turned into a
				// string and parsed.
				if (responseMessage instanceof Document) {
					xmlDoc = (Document) responseMessage;
				} else {
					xmlDoc = XMLUtils.parse(BeanHelper
							.asString(responseMessage));
				}
				if (this.method != null) {
					WadlRepresentation representation = method.getResponse()
							.getRepresentationByContentType(ContentType.XML);
					XmlDocumentReader reader = new XmlDocumentReader(
							representation.getElement(), method.getService()
									.getDescription().getSchemas());
					for (Map.Entry<DocumentNode, Object> entry : reader
							.getNodeValues(xmlDoc).entrySet()) {
						// WADL XML values are set as parameter values keyed by node id, unlike the
						// JSON branch, which merges them into the raw map.
						resultBean.setParameterValue(entry.getKey().getId(),
								entry.getValue());
					}
				} else {
					this.extractXmlParameterValues(xmlDoc.getRootElement(),
							resultBean, context);
					this.extractXmlComplexParameterValues(resultBean, context);
					resultBean.put("xml", xmlDoc);
				}
			} catch (Exception e) {
				throw new RTXException(
						"Unable to process the web-service XML response", e);
			}
		}
		// Response parameters declared as headers in the WADL are copied by header name when the
		// server sent them. Absent headers leave the parameter unset.
		if (this.method != null) {
			Map<String, String> responseHeaders = ((RestMessageDispatcher) messageDispatcher)
					.getResponseHeaders();
			for (WadlParameter wadlParameter : method.getResponse()
					.getParameters()) {
				if (wadlParameter.getStyle() == ParameterStyle.HEADER) {
					if (responseHeaders.containsKey(wadlParameter.getName())) {
						resultBean.setParameterValue(wadlParameter.getId(),
								responseHeaders.get(wadlParameter.getName()));
					}
				}
			}
		}

		// Every blob goes into 'blobs' as an array. The WADL branch also exposes the first blob as
		// 'responseBlob'.
		List<Blob> responseBlobs = messageDispatcher.getResponseBlobs();
		if (!responseBlobs.isEmpty()) {
			resultBean.put("blobs", messageDispatcher.getResponseBlobs()
					.toArray());
			if (this.method != null) {
				resultBean.setParameterValue("responseBlob", messageDispatcher
						.getResponseBlobs().get(0));
			}
		}
		resultBean.setResultCode("success");
	}

	/**
	 * With exactly one response parameter, the whole document is its value. A top-level array
	 * gives all its values, and an object gives either the named field (no schema) or the whole
	 * object (schema-backed). With any other count, each parameter is read from the top-level
	 * field with its local name. Results are stored under both id and name.
	 */
	private void extractJsonParameterValues(JsonNode jsonDocument,
			RequestResponseBean resultBean, NavigationContext context)
			throws Exception {
		if (this.responseBodyParameters.size() != 1) {
			for (BodyParameter bodyParameter : this.responseBodyParameters) {
				JsonNode jsonNode = jsonDocument.get(bodyParameter.getQName()
						.getName());
				try {
					Object value = null;
					// An array field yields all its values. Otherwise the field is read from the
					// document when the document is an object. A non-object document stores null
					// for the parameter.
					if (jsonNode instanceof ArrayNode) {
						value = JsonDocumentUtils.getValues((ArrayNode) jsonNode,
								bodyParameter.getXsdBaseType());
					} else if (jsonDocument instanceof ObjectNode) {
						value = JsonDocumentUtils.getValue(
								(ObjectNode) jsonDocument, bodyParameter
										.getQName().getName(), bodyParameter
										.getXsdBaseType());
					}
					resultBean.put(bodyParameter.getId(), value);
					resultBean.put(bodyParameter.getName(), value);
				} catch (Exception e) {
					throw new RTXException(
							"Unable to read value for parameter "
									+ bodyParameter, e);
				}
			}
		} else {
			BodyParameter bodyParameter = this.responseBodyParameters.get(0);
			try {
				// A document that is neither an array nor an object stores nothing for the single
				// parameter.
				if (jsonDocument instanceof ArrayNode) {
					Object value = JsonDocumentUtils.getValues(
							(ArrayNode) jsonDocument, bodyParameter
									.getXsdBaseType());
					resultBean.put(bodyParameter.getId(), value);
					resultBean.put(bodyParameter.getName(), value);
				} else if (jsonDocument instanceof ObjectNode) {
					Object value = null;
					if (bodyParameter.getXsdProvider() == null) {
						value = JsonDocumentUtils.getValue(
								(ObjectNode) jsonDocument, bodyParameter
										.getQName().getName(), bodyParameter
										.getXsdBaseType());
					} else {
						value = jsonDocument;
					}

					resultBean.put(bodyParameter.getId(), value);
					resultBean.put(bodyParameter.getName(), value);
				}
			} catch (Exception e) {
				throw new RTXException("Unable to read value for parameter "
						+ bodyParameter, e);
			}
		}
	}

	/**
	 * Flattens schema-backed parameters into node-id keys. It skips parameters without a provider,
	 * those that extractJsonParameterValues left null, and those whose schema type is simple.
	 */
	private void extractJsonComplexParameterValues(
			RequestResponseBean resultBean, NavigationContext context)
			throws Exception {
		for (BodyParameter bodyParameter : this.responseBodyParameters) {
			XsdProvider xsdProvider = bodyParameter.getXsdProvider();
			if (bodyParameter.getXsdProvider() == null) {
				continue; // only for anyType or complexType
			}
			Object value = resultBean.get(bodyParameter.getId());
			if (value == null) {
				continue; // no result data
			}
			// skip simpleType
			XmlSchemaObject xmlSchemaObj = xsdProvider
					.getXmlSchemaObjectProvider().getXmlSchemaObject(
							bodyParameter.getXsdMapping());
			XmlSchemaType xmlSchemaType = XsdHelper.getSchemaType(xmlSchemaObj,
					xsdProvider.getXmlSchemas());
			if (xmlSchemaType instanceof XmlSchemaSimpleType) {
				continue;
			}
			try {
				JsonDocumentReader docReader = XsdService
						.createJsonDocumentReader(xsdProvider, bodyParameter
								.getQName(), bodyParameter.getXsdMapping());
				// An array value (from a top-level JSON array) produces one array per node id.
				// Every node value, null or not, is added once per element, so index i in each
				// array belongs to element i.
				if (value.getClass().isArray()) {
					Object[] values = (Object[]) value; // JsonNode[]
					MultiValueMap valuesByKey = new MultiValueMap();
					for (int i = 0; i < values.length; i++) {
						JsonNode jsonNode = (JsonNode) values[i];
						for (DocumentNode node : docReader.getNodes()) {
							Object nodeValue = docReader.getNodeValue(
									jsonNode, node);
							if (nodeValue instanceof IBinaryObject) {
								// Binary node values become in-memory blobs named after the node
								// label. The element index is carried so that a decode failure can
								// report it.
								nodeValue = convertToBlobData(node.getLabel(),
										(IBinaryObject) nodeValue, i);
							}
							valuesByKey.put(node.getId(), nodeValue);
						}
					}
					for (Iterator<?> i = valuesByKey.keySet().iterator(); i.hasNext();) {
						String key = (String) i.next();
						resultBean.put(key, valuesByKey.getCollection(key).toArray());
					}
				} else if (value instanceof ObjectNode) {
					for (DocumentNode node : docReader.getNodes()) {
						Object nodeValue = docReader.getNodeValue(
								(JsonNode) value, node);
						if (nodeValue instanceof IBinaryObject) {
							nodeValue = convertToBlobData(node.getLabel(),
									(IBinaryObject) nodeValue, -1);
						}
						if (nodeValue != null) {
							resultBean.put(node.getId(), nodeValue);
						}
					}
				}
			} catch (Exception e) {
				throw new RTXException(
						"Unable to read JSON fragment for parameter "
								+ bodyParameter, e);
			}
		}
	}

	/**
	 * The XML counterpart of the JSON flattening, with two differences: simple schema types are
	 * not skipped, and a single Branch stores its values under '<paramId>_<nodeId>' while array
	 * values use the bare node id.
	 */
	private void extractXmlComplexParameterValues(
			RequestResponseBean resultBean, NavigationContext context)
			throws RTXException {
		for (BodyParameter bodyParameter : this.responseBodyParameters) {
			XsdProvider xsdProvider = bodyParameter.getXsdProvider();
			if (xsdProvider == null) {
				continue; // only for anyType or complexType
			}
			Object value = resultBean.get(bodyParameter.getId());
			if (value == null) {
				continue; // no result data
			}
			try {
				XmlDocumentReader docReader = XsdService
						.createXmlDocumentReader(xsdProvider, bodyParameter
								.getQName(), bodyParameter.getXsdMapping());
				if (value.getClass().isArray()) {
					// Entries that are not Branch nodes are skipped, so the per-key arrays follow
					// only the Branch entries. An empty array stores nothing.
					Object[] values = BeanHelper.asObjectArray(value); // Branch[]
					if (!ArrayUtils.isEmpty(values)) {
						MultiValueMap valuesByKey = new MultiValueMap();
						for (int j = 0; j < values.length; j++) {
							if (values[j] instanceof Branch) {
								for (DocumentNode node : docReader.getNodes()) {
									Object nodeValue = docReader.getNodeValue(
											(Branch) values[j], node);
									if (nodeValue instanceof IBinaryObject) {
										nodeValue = convertToBlobData(node
												.getLabel(),
												(IBinaryObject) nodeValue, j);
									}
									valuesByKey.put(node.getId(), nodeValue);
								}
							}
						}
						for (Iterator<?> i = valuesByKey.keySet().iterator(); i
								.hasNext();) {
							String key = (String) i.next();
							resultBean.put(key, valuesByKey.getCollection(key)
									.toArray());
						}
					}
				} else if (value instanceof Branch) {
					for (DocumentNode node : docReader.getNodes()) {
						Object nodeValue = docReader.getNodeValue(
								(Branch) value, node);
						if (nodeValue instanceof IBinaryObject) {
							nodeValue = convertToBlobData(node.getLabel(),
									(IBinaryObject) nodeValue, -1);
						}
						if (nodeValue != null) {
							resultBean.put(bodyParameter.getId() + "_"
									+ node.getId(), nodeValue);
						}
					}
				}
			} catch (Exception e) {
				throw new RTXException(
						"Unable to read XML fragment for parameter "
								+ bodyParameter, e);
			}
		}
	}

	/**
	 * Matches the root element's children to each response parameter by local name, and also by
	 * namespace when the QName has one. Parameters with no matching child are left out of the
	 * bean.
	 */
	private void extractXmlParameterValues(Element rootElement,
			RequestResponseBean resultBean, NavigationContext context)
			throws RTXException {
		for (BodyParameter bodyParameter : this.responseBodyParameters) {
			List<Element> children = getElements(rootElement, bodyParameter
					.getQName());
			if (!children.isEmpty()) {
				XsdBaseType baseType = bodyParameter.getXsdBaseType();
				// Simple parameters collect one value per matching element. Blank text gives null
				// for binary types and "" otherwise. Decoding or conversion failures are only
				// logged and that element is dropped, so the stored array can be shorter than the
				// number of elements.
				if (bodyParameter.getXsdProvider() == null) {
					List<Object> values = new ArrayList<Object>();
					for (Element child : children) {
						String textValue = child.getText();
						if (StringUtils.isBlank(textValue)) {
							values
									.add(Binaries.isBinaryType(baseType) ? null
											: "");
						} else if (Binaries.isBinaryType(baseType)) {
							try {
								values.add(new ByteArrayBlob(bodyParameter
										.getName(), Binaries.getBytes(
										textValue, baseType)));
							} catch (Exception e) {
								this.logError("Unable to decode binary data of element "
										+ bodyParameter.getName(), e);
							}
						} else {
							try {
								values.add(XsdBaseTypeConverters.toJavaValue(
										baseType, textValue));
							} catch (Exception e) {
								this.logError("Unable to convert value of element "
										+ bodyParameter.getName()
										+ " to type "
										+ baseType, e);
							}
						}
					}
					resultBean.put(bodyParameter.getId(), values.toArray());
					resultBean.put(bodyParameter.getName(), values.toArray());
				} else {
					// Schema-backed parameters store each matching element copied into its own
					// Document. Several matches give an array and a single match gives one
					// Document. These Branch values are what extractXmlComplexParameterValues
					// later reads.
					if (children.size() > 1) {
						Object[] documents = new Object[children.size()];
						for (int i = 0; i < documents.length; i++) {
							documents[i] = DocumentHelper
									.createDocument(children.get(i)
											.createCopy());
						}
						resultBean.put(bodyParameter.getId(), documents);
						resultBean.put(bodyParameter.getName(), documents);
					} else {
						Object value = DocumentHelper.createDocument(children
								.get(0).createCopy());
						resultBean.put(bodyParameter.getId(), value);
						resultBean.put(bodyParameter.getName(), value);
					}
				}
			}
		}
	}

	/**
	 * Assembles the endpoint, query parameters, headers, authentication and client settings. It
	 * then picks a dispatcher by content type: multipart sends form fields, binary streams send
	 * the Blob message, and everything else sends the String message.
	 */
	@Override
	protected MessageDispatcher createMessageDispatcher(Object requestMessage,
			NavigationContext context) throws Exception {
		RequestContext requestContext = context.getRequestContext();

		String endpoint = null;
		String inputDocument = null;
		Map<String, String> requestHeaders = new HashMap<String, String>();
		Map<String, Object> requestParameters = new HashMap<String, Object>();
		Object[] attachmentBlobs = null;
		DefaultHttpClientService service = DefaultHttpClientService.get(this);

		// Compute endpoint URL and extract query string parameters if any
		endpoint = (this.method == null) ? computeEndpointUrl(context,
				requestParameters) : computeEndpointUrlFromWadlMethod(context,
				requestHeaders, requestParameters);

		// HTTPS is enabled only when the endpoint starts with the lowercase 'https:' prefix.
		// Timeout, socket timeout and SSL protocol come from inherited settings.
		HttpClientConfiguration.Builder builder = HttpClientConfiguration.Builder
				.newInstance().setTimeout(timeout).setSoTimeout(soTimeout)
				.setHttps(endpoint.startsWith("https:")).setSslProtocol(
						sslProtocol);

		// Handle HTTP authentication
		if (HttpClientConfiguration.HttpAuthMethod.BASIC == httpAuthentication) {
			// Request-scope values under '<id>.httpUsername' and the related keys take precedence
			// over the configured credentials. An empty or missing value falls back to the
			// configured one.
			String _username = context.getString(
					getId() + ".httpUsername", Scope.REQUEST);
			String _password = context.getString(
					getId() + ".httpPassword", Scope.REQUEST);
			builder.setBasicHttpAuthentication(StringUtils.defaultIfEmpty(
					_username, this.httpUsername), StringUtils.defaultIfEmpty(
					_password, this.httpPassword));
		} else if (HttpClientConfiguration.HttpAuthMethod.NTLM == httpAuthentication) {
			String _username = context.getString(
					getId() + ".httpUsername", Scope.REQUEST);
			String _password = context.getString(
					getId() + ".httpPassword", Scope.REQUEST);
			String _host = context.getString(
					getId() + ".httpHost", Scope.REQUEST);
			String _domain = context.getString(
					getId() + ".httpDomain", Scope.REQUEST);
			builder.setNTLMHttpAuthentication(StringUtils.defaultIfEmpty(
					_username, this.httpUsername), StringUtils.defaultIfEmpty(
					_password, this.httpPassword), StringUtils.defaultIfEmpty(
					_host, this.httpHost), StringUtils.defaultIfEmpty(_domain,
					this.httpDomain));
		}
		if (this.method == null) {
			// In the descriptor branch every query parameter is sent, using its default when the
			// context has none. Because this runs after computeEndpointUrl, these entries
			// overwrite any same-named pair taken from the URL's own query string.
			for (QueryStringParameter queryParameter : this.queryStringParameters) {
				Object paramValue = requestContext.get(queryParameter.getId());
				if (paramValue == null) {
					paramValue = queryParameter.getDefaultValue();
				}
				requestParameters.put(queryParameter.getName(), BeanHelper
						.asString(paramValue));
				logDebug("Input Parameter: " + queryParameter.getName()
						+ " = " + paramValue);
			}
		}

		if (Method.POST == requestMethod || Method.PUT == requestMethod) {
			// Attachments are read only for POST/PUT, from context key '<id>.attachmentBlobs'.
			// Otherwise the array stays null.
			attachmentBlobs = BeanHelper.asObjectArray(requestContext.get(getId()
					+ "." + "attachmentBlobs"));
		}

		ChainHelper.checkURL(endpoint, getManager());

		// A URL that cannot be parsed is only logged. The configuration is then built without a
		// host.
		try {
			URL url = new URL(endpoint);
			builder.setHost(url.getHost());
		} catch (Exception e) {
			this.logError("Unrecognized host for end-point URL '" + endpoint
					+ "'", e);
		}
		HttpClientConfiguration clientConfig = builder.build();
		RestMessageDispatcher dispatcher = null;
		// When no type was configured and the WADL request offers octet-stream, the derived type
		// is written into the field. Later calls on this instance then treat it as configured.
		if (this.requestContentType == null
				&& method.getRequest().getRepresentationByContentType(
						ContentType.OCTET_STREAM) != null) {
			this.requestContentType = ContentType.OCTET_STREAM;
		}
		if (ContentType.MULTIPART_FORM_DATA == this.requestContentType) {

			// Form values are read in request scope by parameter id and sent under the parameter
			// names, whatever the context holds.
			Map<String, Object> formDataParams = new HashMap<String, Object>();
			for (FormDataParameter formDataParam : formDataParameters) {
				formDataParams.put(formDataParam.getName(), context.get(
						formDataParam.getId(), Scope.REQUEST));
			}
			dispatcher = new RestMessageDispatcher(endpoint, requestMethod,
					requestParameters, formDataParams, service,
					this.requestContentType, clientConfig, (String) null,
					attachmentBlobs, this.getManager());
		} else if (this.requestContentType != null
				&& this.requestContentType.isBinaryStream()) {
			dispatcher = new RestMessageDispatcher(endpoint, requestMethod,
					requestParameters, service, this
							.getRequestContentType(context), clientConfig,
					(Blob) requestMessage, attachmentBlobs, this.getManager());
		} else {
			// Any type that is not multipart and not a binary stream expects the String produced
			// by computeRequestMessage.
			inputDocument = (String) requestMessage;
			dispatcher = new RestMessageDispatcher(endpoint, requestMethod,
					requestParameters, service, this
							.getRequestContentType(context), clientConfig,
					inputDocument, attachmentBlobs, this.getManager());
		}
		// The Accept type is the configured response type or, in the WADL branch, one derived from
		// the response representations. Headers gathered from WADL header parameters are set
		// afterwards.
		dispatcher.setAcceptedContentType(this.getAcceptContentType(context));
		for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
			dispatcher.setHttpHeader(entry.getKey(), entry.getValue());
		}
		return dispatcher;
	}

	/**
	 * Walks the WADL request parameters. Template parameters replace '{name}' in the URL with the
	 * context value '<id>.<name>'. Query parameters are added only when non-null, and header
	 * parameters are always added as strings. Example: '.../users/{uid}' with 'svc.uid'='42' gives
	 * '.../users/42'.
	 */
	private String computeEndpointUrlFromWadlMethod(NavigationContext context,
			Map<String, String> requestHeaders,
			Map<String, Object> requestParameters) {
		String endpoint = this.method.getUrl();
		RequestContext requestContext = context.getRequestContext();
		Iterator<WadlParameter> it = this.method.getRequest().getParameters()
				.iterator();
		while (it.hasNext()) {
			WadlParameter param = it.next();
			if (param.getStyle() == ParameterStyle.TEMPLATE) {
				endpoint = StringUtils.replace(endpoint, "{" + param.getName()
						+ "}", requestContext.getString(getId() + "."
						+ param.getName()));
			} else if (param.getStyle() == ParameterStyle.QUERY) {
				Object paramValue = requestContext.get(getId() + "."
						+ param.getName());
				if (paramValue != null) {
					requestParameters.put(param.getName(), requestContext
							.get(getId() + "." + param.getName()));
				}
			} else if (param.getStyle() == ParameterStyle.HEADER) {
				requestHeaders.put(param.getName(), requestContext
						.getString(getId() + "." + param.getName()));
			}
		}
		return endpoint;
	}

	/**
	 * Takes the URL from request scope under '<id>.endpointURL', falling back to the configured
	 * endpointURL, and fails when both are blank.
	 */
	private String computeEndpointUrl(NavigationContext context,
			Map<String, Object> requestParameters) throws RTXException {
		String paramName = getId() + ".endpointURL";

		String url = StringUtils.defaultIfEmpty(
				context.getString(paramName, Scope.REQUEST), this.endpointURL);
		if (StringUtils.isBlank(url)) {
			throw new RTXException(
					"Could not find the required endpoint URL input parameter ("
							+ paramName + ") in the operation context");
		}
		// Pairs after the last '?' become request parameters as they are, without URL decoding.
		// For example, 'a=1&b' gives a='1' and b=''.
		String queryString = StringUtils.substringAfterLast(url, "?");
		if (!StringUtils.isEmpty(queryString)) {
			String[] keyValues = queryString.split("&");
			for (int i = 0; i < keyValues.length; i++) {
				requestParameters.put(StringUtils.substringBefore(keyValues[i], "="),
						StringUtils.substringAfter(keyValues[i], "="));
			}
		}
		url = StringUtils.substringBeforeLast(url, "?");
		if (url.indexOf("{") > 0) {
			int hostStartIndex = url.indexOf("://") + 3;
			String path = url.substring(hostStartIndex);
			StringBuilder builder = new StringBuilder(url.substring(0,
					hostStartIndex - 1));
			String[] fragments = StringUtils.split(path, "/");
			for (int i = 0; i < fragments.length; i++) {
				builder.append("/");
				String fragment = fragments[i];
				// A segment containing braces is replaced whole by the value, so text around the
				// braces in that segment is not kept.
				if (fragment.contains("{") && fragment.contains("}")) {
					builder
							.append(context
									.getString(getId()
											+ "."
											+ StringUtils.substringBetween(
													fragment, "{", "}"),
											Scope.REQUEST));
				} else {
					builder.append(fragment);
				}
			}
			return builder.toString();
		} else {
			return url;
		}
	}

	/**
	 * Reads the whole stream into memory as a named blob. Index -1 means the value is not part of
	 * an array and leaves the index out of the error message. The stream is closed in every case.
	 */
	private Blob convertToBlobData(String name, IBinaryObject binaryObject,
			int index) throws RTXException {
		// Decode binary object to a byte array
		InputStream input = null;
		try {
			input = binaryObject.getInputStream();
			return new ByteArrayBlob(name, IOUtils.toByteArray(input));
		} catch (Exception e) {
			String position = (index > -1) ? " (index " + index + ")" : "";
			throw new RTXException("Unable to decode binary data of element "
					+ name + position, e);
		} finally {
			IOUtils.closeQuietly(input);
		}
	}

	/**
	 * Selects only direct children by local name, and adds a namespace test only when the QName
	 * carries a namespace.
	 */
	private List<Element> getElements(Element parent, QName qName) {
		if (StringUtils.isBlank(qName.getNamespaceURI())) {
			return parent.selectNodes("*[local-name()='" + qName.getName()
					+ "']");
		}
		return parent
				.selectNodes("*[local-name()='" + qName.getName()
						+ "' and namespace-uri()='" + qName.getNamespaceURI()
						+ "']");
	}

	private ContentType getRequestContentType(NavigationContext context) {
		// Used only when no type was configured: methods without a body send no content, an
		// octet-stream the WADL offers is sent as such (as createMessageDispatcher then fixes), and
		// JSON is preferred when the WADL offers it, with XML otherwise.
		if (this.requestContentType == null && this.method != null) {
			if (!this.method.getMethod().allowRequestBody()) {
				return ContentType.NO_CONTENT;
			} else if (this.method.getRequest().getRepresentationByContentType(
					ContentType.OCTET_STREAM) != null) {
				return ContentType.OCTET_STREAM;
			} else if (this.method.getRequest().getRepresentationByContentType(
					ContentType.JSON) != null) {
				return ContentType.JSON;
			} else {
				return ContentType.XML;
			}
		}
		return this.requestContentType;
	}

	/**
	 * Configured response type first. Otherwise, in the WADL branch, JSON when the response offers
	 * it and XML in every other case.
	 */
	private ContentType getAcceptContentType(NavigationContext context) {
		if (this.responseContentType == null && this.method != null) {
			if (this.method.getResponse().getRepresentationByContentType(
					ContentType.JSON) != null) {
				return ContentType.JSON;
			} else {
				return ContentType.XML;
			}
		}
		return this.responseContentType;
	}

}
