/*
 * Builds the reply of a web service operation from request-scope values and hands it to the port
 * executor stored in the navigation context. The constructor reads the response element name, its
 * namespace, a default status code, the content type and the attachment style from the descriptor.
 * execute sets the content type, registers attachments, copies header values onto the servlet
 * response, and then calls executeXML for an XML content type or executeJSON otherwise. Each
 * builder sends a prebuilt document from the request scope when there is one, and otherwise
 * assembles one from the inherited body parameters. It then sets the document, the content type
 * and the status code on the executor.
 */
package com.cyderex.components.web.ws;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cyderex.components.web.ws.xsd.objects.XsdBinaryObject;
import com.cyderex.data.blob.Blob;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.beans.DefaultOperationBean;
import com.cyderex.rtx.blob.Blobs;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.RequestContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.ws.BodyParameter;
import com.cyderex.rtx.ws.FormDataParameter;
import com.cyderex.rtx.ws.Header;
import com.cyderex.rtx.ws.WebServicesModel;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.rtx.xsd.XsdService;
import com.cyderex.web.mvc.controllers.data.BlobIdentifier;
import com.cyderex.web.mvc.ws.PortServiceExecutor;
import com.cyderex.web.mvc.ws.RestPortServiceExecutor;
import com.cyderex.ws.ContentType;
import com.cyderex.ws.soap.SoapBindingStyle;
import com.cyderex.xsd.Binaries;
import com.cyderex.xsd.Utils;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdBaseTypeConverters;
import com.cyderex.xsd.documents.DocumentNode;
import com.cyderex.xsd.json.JsonDocumentBuilder;
import com.cyderex.xsd.json.JsonDocumentUtils;
import com.cyderex.xsd.xml.XmlDocumentBuilder;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * The inherited headers and bodyParameters collections, filled from the same descriptor, decide
 * which headers are sent and which parts make up the body.
 */
public class ResponseService extends AbstractWebServiceOperationService {

    // Constants

    private static final String ACCESS_CONTROL_EXPOSE_HEADERS_HEADER = "Access-Control-Expose-Headers";
    /**
     * With this style, execute adds each blob to the executor as a separate response attachment.
     * With any other style it adds none.
     */
    private static final String MULTIPART_ATTACHMENT_STYLE = "multipart";
    /**
     * Only executeJSON acts on this style. It wraps the document together with blob identifiers
     * instead of sending separate parts.
     */
    private static final String EMBEDDED_ATTACHMENT_STYLE = "embedded";


    // Instance variables

    private final String responseName;
    /**
     * Required as an attribute but may be blank. A blank value gives an unqualified REST root, or
     * makes an RPC-literal root fall back to the model's target namespace.
     */
    private final String responseNamespaceUri;
    private final ContentType contentType;
    /**
     * Default only. A numeric "<id>.statusCode" value in the request scope replaces it for a
     * single reply.
     */
    private final int statusCode;
    /**
     * Falls back to multipart when the element is absent or empty.
     */
    private final String attachmentStyle;


    /**
     * Creates a new service by parsing the descriptor.
     * 
     * @param id The service id.
     * @param mgr The manager.
     * @param descr The descriptor.
     * @throws RTXException Unable to initialize service.
     */
    public ResponseService(final String id, final RTXManager mgr, final Element descr) throws RTXException {
        super(id, mgr, descr);

        // The Response child and both of its attributes are marked required in these lookups.
        Element response = DescriptorHelper.getChild(descr, "Response", true, this);
        responseName = DescriptorHelper.getAttribute(response, "name", true, this);
        responseNamespaceUri = DescriptorHelper.getAttribute(response, "nsUri", true, this);

        // Only the name must be non-blank. The namespace may be empty.
        if (StringUtils.isBlank(responseName)) {
            throw new RTXException("The response name has not been set.");
        }

        // NumberUtils.toInt returns 200 for a missing or non-numeric value, so "abc" gives 200 and
        // "201" gives 201.
        statusCode = NumberUtils.toInt(DescriptorHelper.getChildValue(descr, "StatusCode", true, this), 200);
        contentType = ContentType.of(DescriptorHelper.getChildValue(descr, "ContentType", true, this));
        attachmentStyle = StringUtils.defaultIfEmpty(
                DescriptorHelper.getChildValue(descr, "AttachmentStyle", false, this), MULTIPART_ATTACHMENT_STYLE);
    }


    /**
     * Executes the service.
     * 
     * @param context The context to be used.
     * @return The returned value
     * @throws RTXException Unable to execute service.
     */
    public Object execute(NavigationContext context) throws RTXException {
        try {
            // The executor must already sit in the context under its key. Everything below writes
            // its output into it.
            PortServiceExecutor portExecutor = PortServiceExecutor.KEY.get(context);
            portExecutor.setResponseContentType(contentType);
            // The request-scope keys are prefixed with the service id. For an id "reply", the
            // blobs are read from "reply.attachmentBlobs" and the cids from
            // "reply.attachmentCids".
            Object[] blobs = BeanHelper.asObjectArray(context.get(getId() + ".attachmentBlobs", Scope.REQUEST));
            String[] cids = BeanHelper.asStringArray(context.get(getId() + ".attachmentCids", Scope.REQUEST));
            if (MULTIPART_ATTACHMENT_STYLE.equals(attachmentStyle)) {
                for (int i = 0; i < blobs.length; i++) {
                    // The cids are matched to the blobs by position. A blob without a cid uses its
                    // index, so 3 blobs with 1 cid are named cids[0], "1" and "2".
                    portExecutor.addResponseAttachment(cids.length > i ? cids[i] : Integer.toString(i),
                            Blobs.of(blobs[i], getManager()));
                }
            }
            // response headers
            HttpServletResponse response = (HttpServletResponse) context.get("HTTP_SERVLET_RESPONSE", Scope.REQUEST);
            // Collects only the names of headers actually written, so the expose list never names
            // a header that was skipped.
            Set<String> exposedHeaders = new HashSet<String>();
            for (Header header : headers) {
                // A non-empty context value wins over the header's default. When both are blank,
                // the header is not sent at all.
                String value = StringUtils
                        .defaultIfEmpty(context.getString(header.getId(), Scope.REQUEST), header.getDefaultValue());
                if (StringUtils.isBlank(value)) {
                    continue;
                }
                response.setHeader(header.getName(), value);
                exposedHeaders.add(header.getName());
            }
            // Standard W3C CORS expose headers
            if (!exposedHeaders.isEmpty() && !exposedHeaders.contains(ACCESS_CONTROL_EXPOSE_HEADERS_HEADER)) {
                response.setHeader(ACCESS_CONTROL_EXPOSE_HEADERS_HEADER,
                        StringUtils.join(exposedHeaders.toArray(new String[0]), ","));
            }
            // A null content type takes the JSON path.
            if (contentType != null && contentType.isXml()) {
                return executeXML(context, portExecutor);
            } else {
                return executeJSON(context, portExecutor, cids, blobs);
            }
        } catch (Throwable e) {
            // Any failure in either builder, including a parse error or a runtime exception, comes
            // out as an RTXException naming the media type, or "null" when there is no content
            // type.
            throw new RTXException("Unable to compute response document (" + (contentType == null ? null : contentType.mediaType) + ")", e);
        }
    }


    /**
     * Executes the service using an XML document.
     * 
     * @param context The context to be used.
     * @param portExecutor The port service executor.
     * @return The returned value
     * @throws RTXException Unable to execute service.
     */
    public Object executeXML(NavigationContext context, PortServiceExecutor portExecutor)
            throws Throwable {
        DefaultOperationBean bean = new DefaultOperationBean();
        // A prebuilt envelope stored under "<id>.soapEnvelope" is sent unchanged, and the whole
        // body-parameter loop below is then skipped.
        Document responseDoc = (Document) context.get(getId() + ".soapEnvelope", Scope.REQUEST);
        if (responseDoc == null) {
            responseDoc = XMLUtils.newDocument();
            Element root;
            // For a REST executor, the root takes the configured name and is qualified only when a
            // namespace is set.
            if (portExecutor instanceof RestPortServiceExecutor) {
                if (!StringUtils.isBlank(responseNamespaceUri)) {
                    // Adds the "m:" prefix only when the name has none of its own. "Result"
                    // becomes "m:Result", while "x:Result" is kept as is.
                    String prefix = responseName.indexOf(':') == -1 ? "m:" : "";
                    root = responseDoc.addElement(prefix + responseName, responseNamespaceUri);
                } else {
                    root = responseDoc.addElement(responseName);
                }
            } else {
                WebServicesModel.OperationModel operationModel = portExecutor.getOperationModel();
                // RPC-literal uses the configured namespace first, then the model's target
                // namespace, and then no namespace.
                if (SoapBindingStyle.RPC_LITERAL == operationModel.port.soapBindingStyle) {
                    if (!StringUtils.isBlank(responseNamespaceUri)) {
                        String prefix = responseName.indexOf(':') == -1 ? "m:" : "";
                        root = responseDoc.addElement(prefix + responseName, responseNamespaceUri);
                    } else {
                        String tns = operationModel.port.webServicesModel.getTargetNamespaceURI();
                        if (!StringUtils.isBlank(tns)) {
                            String prefix = responseName.indexOf(':') == -1 ? "m:" : "";
                            root = responseDoc.addElement(prefix + responseName, tns);
                        } else {
                            root = responseDoc.addElement(responseName);
                        }
                    }
                } else if (SoapBindingStyle.DOCUMENT_LITERAL == operationModel.port.soapBindingStyle) {
                    // In document-literal style, the parts go under a placeholder root instead of
                    // a wrapper element named after the response.
                    root = responseDoc.addElement("DocumentLiteralFakeRoot");
                } else {
                    // Any other binding style gets a plain unqualified root.
                    root = responseDoc.addElement(responseName);
                }
            }

            // Each body parameter appends child elements to the root, in the order the parameters
            // are declared.
            for (BodyParameter bodyParameter : bodyParameters) {
                QName qName = bodyParameter.getQName();
                Object parValue = context.get(bodyParameter.getId(), Scope.REQUEST);
                XsdBaseType xsdBaseType = bodyParameter.getXsdBaseType();
                if (parValue != null) {
                    // A whole Document is reduced to its root element, so it is copied in the same
                    // way as a bare Element.
                    if (parValue instanceof Document) {
                        parValue = ((Document) parValue).getRootElement();
                    }
                    if (parValue instanceof Element) {
                        // The supplied element is added as a copy built by Utils.createCopy with
                        // the parameter's QName.
                        root.add(Utils.createCopy((Element) parValue, qName));
                    } else {
                        // Any other value is treated as one or more items, and each item becomes
                        // its own element with the parameter's QName.
                        Object[] values = BeanHelper.asObjectArray(parValue);
                        if (Binaries.isBinaryType(xsdBaseType)) {
                            // For a binary XSD type, every item is first wrapped as an
                            // XsdBinaryObject, so the converter can render it as text.
                            values = (Object[]) convertToBinary(values);
                        }
                        for (int j = 0; j < values.length; j++) {
                            if (values[j] instanceof Document) {
                                values[j] = ((Document) values[j]).getRootElement();
                            }
                            if (values[j] instanceof Element) {
                                root.add(Utils.createCopy((Element) values[j], qName));
                            } else {
                                // A plain item becomes element text through the converter for the
                                // parameter's base type.
                                root.addElement(qName)
                                        .setText(XsdBaseTypeConverters.toStringValue(xsdBaseType, values[j]));
                            }
                        }
                    }
                } else {
                    // When there is no direct value but an XSD provider exists, the fragment is
                    // built node by node from context entries named "<parameterId>.<nodeId>".
                    if (bodyParameter.getXsdProvider() != null) {
                        // A maximum cardinality of 0 or 1 gives exactly one fragment. Larger
                        // values take the repeating branch below.
                        if (bodyParameter.getMaxCard() == 0 || bodyParameter.getMaxCard() == 1) {
                            try {
                                XmlDocumentBuilder docBuilder = XsdService.createXmlDocumentBuilder(
                                        bodyParameter.getXsdProvider(), bodyParameter.getQName(), 
                                        bodyParameter.getXsdMapping());
                                RequestContext requestContext = context.getRequestContext();
                                for (DocumentNode node : docBuilder.getNodes()) {
                                    String ctxParamId = bodyParameter.getId() + "." + node.getId();
                                    // Nodes with no context entry are left untouched in the
                                    // builder.
                                    if (requestContext.containsKey(ctxParamId)) {
                                        Object value = requestContext.get(ctxParamId);
                                        if (Binaries.isBinaryType(node.getType())) {
                                            value = convertToBinary(value);
                                        }
                                        // Nodes that repeat, or that sit under an indexed parent,
                                        // get the whole value array. Other nodes get a single
                                        // object.
                                        if (node.isMaxCardMany() || node.getInfo().isParentIndexed()) {
                                            docBuilder.setNodeValue(node, BeanHelper.asObjectArray(value));
                                        } else {
                                            docBuilder.setNodeValue(node, BeanHelper.asObject(value));
                                        }
                                    }
                                }
                                Element xmlFragment = docBuilder.build().getRootElement();
                                // The built document's root is copied under the parameter's QName,
                                // like a directly supplied element.
                                root.add(Utils.createCopy(xmlFragment, qName));
                            } catch (Exception e) {
                                throw new RTXException(
                                        "Unable to compute XML fragment for parameter " + bodyParameter, e);
                            }
                        } else {
                            try {
                                // The repeating branch builds one fragment per index i and fills
                                // non-repeating nodes with the i-th value of their array.
                                boolean endReached = false;
                                boolean atLeastOneProvided = true;
                                int i = 0;
                                // The first fragment is always added, even when no node has a
                                // value. After that, the loop stops once an iteration finds no
                                // values at all, or any node's array has no element past i.
                                while (!endReached && atLeastOneProvided) {
                                    atLeastOneProvided = false;
                                    XmlDocumentBuilder docBuilder = XsdService.createXmlDocumentBuilder(
                                            bodyParameter.getXsdProvider(), bodyParameter.getQName(), 
                                            bodyParameter.getXsdMapping());
                                    RequestContext requestContext = context.getRequestContext();
                                    for (DocumentNode node : docBuilder.getNodes()) {
                                        String ctxParamId = bodyParameter.getId() + "." + node.getId();
                                        if (requestContext.containsKey(ctxParamId)) {
                                            Object value = requestContext.get(ctxParamId);
                                            if (Binaries.isBinaryType(node.getType())) {
                                                value = convertToBinary(value);
                                            }
                                            if (node.isMaxCardMany() || node.getInfo().isParentIndexed()) {
                                                // Repeating and parent-indexed nodes receive the
                                                // full array in every fragment. Only the other nodes
                                                // are split by index.
                                                docBuilder.setNodeValue(node, BeanHelper.asObjectArray(value));
                                            } else {
                                                Object[] values = BeanHelper.asObjectArray(value);
                                                // When a node's array is shorter than i+1, that node
                                                // stays unset in this fragment.
                                                if (values.length > i) {
                                                    docBuilder.setNodeValue(node, values[i]);
                                                }
                                            }
                                            if (BeanHelper.asObjectArray(value).length != 0) {
                                                atLeastOneProvided = true;
                                            }
                                            // The shortest array sets the count. With node A
                                            // holding 3 values and node B holding 2, i=0
                                            // continues, and at i=1 B gives 1 >= 1, so exactly two
                                            // fragments are added.
                                            if (i >= (BeanHelper.asObjectArray(value).length - 1)) {
                                                endReached = true;
                                            }
                                        }
                                    }
                                    Element xmlFragment = docBuilder.build().getRootElement();
                                    root.add(Utils.createCopy(xmlFragment, qName));
                                    i++;
                                }
                            } catch (Exception e) {
                                throw new RTXException(
                                        "Unable to compute XML fragment for parameter " + bodyParameter, e);
                            }
                        }
                    }
                }
            }
       }
        // Serializing the document is costly, so it is done only when trace logging is on.
        if (getLog().isTraceEnabled()) {
            logTrace("Response document: " + SystemUtils.LINE_SEPARATOR + XMLUtils.toString(responseDoc));
        }
        portExecutor.setResponseDocument(responseDoc);
        portExecutor.setResponseContentType(contentType);
        // A request-scope "<id>.statusCode" value overrides the descriptor value. "404" gives 404,
        // while an absent or non-numeric value falls back to statusCode.
        portExecutor.setResponseStatusCode(NumberUtils.toInt(
                BeanHelper.asString(context.get(getId() + ".statusCode", Scope.REQUEST)), statusCode));
        // The bean returned from the XML path carries the "success" result code.
        bean.setResultCode("success");
        return bean;
    }


    /**
     * Executes the service using an JSON document.
     * 
     * @param context The context to be used.
     * @param portExecutor The port service executor.
     * @param cids The parts cids.
     * @param blobs The parts blobs.
     * @return The returned value
     * @throws RTXException Unable to execute service.
     */
    public Object executeJSON(final NavigationContext context, final PortServiceExecutor portExecutor,
            final String[] cids, final Object[] blobs) throws Throwable {
        DefaultOperationBean bean = new DefaultOperationBean();
        // A prebuilt "<id>.jsonDocument" may be a JsonNode or any value whose string form is JSON
        // text. Invalid text makes Jackson throw, and execute wraps that error.
        Object inputDoc = context.get(getId() + ".jsonDocument", Scope.REQUEST);
        JsonNode jsonNode = null;
        if (inputDoc != null) {
            jsonNode = inputDoc instanceof JsonNode ? (JsonNode) inputDoc
                    : new ObjectMapper().readTree(BeanHelper.asString(inputDoc));
        }
        if (jsonNode == null) {
            // Otherwise, an object is built whose properties are named after the local part of
            // each parameter's QName.
            ObjectNode jsonDoc = JsonNodeFactory.instance.objectNode();
            for (BodyParameter bodyParameter : bodyParameters) {
                Object parValue = context.get(bodyParameter.getId(), Scope.REQUEST);
                if (parValue != null) {
                    QName qName = bodyParameter.getQName();
                    XsdBaseType xsdBaseType = bodyParameter.getXsdBaseType();
                    // JsonNode values are inserted without conversion.
                    if (parValue instanceof JsonNode) {
                        jsonDoc.set(qName.getName(), (JsonNode) parValue);
                    } else {
                        // A single or multiple value
                        Object[] values = BeanHelper.asObjectArray(parValue);
                        if (Binaries.isBinaryType(xsdBaseType)) {
                            values = (Object[]) convertToBinary(values);
                        }
                        // Distinguish between a multiple (or empty) value and a single one
                        if (values.length != 1) {
                            ArrayNode array = JsonNodeFactory.instance.arrayNode();
                            for (int j = 0; j < values.length; j++) {
                                // Each item is written into the array through setValue with an
                                // empty property name, using the parameter's base type.
                                JsonDocumentUtils.setValue(array, "", xsdBaseType, values[j]);
                            }
                            jsonDoc.set(bodyParameter.getQName().getName(), array);
                        } else {
                            JsonDocumentUtils.setValue(jsonDoc, qName.getName(), xsdBaseType, values[0]);
                        }
                    }
                } else if (bodyParameter.getXsdProvider() != null) {
                    // A cardinality of 0 or 1 builds a single node from the
                    // "<parameterId>.<nodeId>" context entries.
                    if (bodyParameter.getMaxCard() == 0 || bodyParameter.getMaxCard() == 1) {
                        JsonDocumentBuilder docBuilder = XsdService.createJsonDocumentBuilder(
                                bodyParameter.getXsdProvider(), bodyParameter.getQName(), 
                                bodyParameter.getXsdMapping(), false, bodyParameter.getMinCard());
                        RequestContext requestContext = context.getRequestContext();
                        for (DocumentNode node : docBuilder.getNodes()) {
                            String ctxParamId = bodyParameter.getId() + '.' + node.getId();
                            if (requestContext.containsKey(ctxParamId)) {
                                Object value = requestContext.get(ctxParamId);
                                if (Binaries.isBinaryType(node.getType())) {
                                    value = convertToBinary(value);
                                }
                                // For JSON, membership in an array (isSonOfArray) plays the role
                                // that parent indexing plays in the XML path.
                                if (node.isMaxCardMany() || JsonDocumentUtils.isSonOfArray(node)) {
                                    docBuilder.setNodeValue(node, BeanHelper.asObjectArray(value));
                                } else {
                                    docBuilder.setNodeValue(node, BeanHelper.asObject(value));
                                }
                            }
                        }
                        JsonNode outputNode = docBuilder.build();
                        // For anyType, the whole built node is stored. Otherwise, the property
                        // named after the QName is taken out of the built node and stored.
                        if (XsdBaseType.ANYTYPE == bodyParameter.getXsdBaseType()) {
                            jsonDoc.set(bodyParameter.getQName().getName(), outputNode);
                        } else {
                            jsonDoc.set(bodyParameter.getQName().getName(),
                                    outputNode.get(bodyParameter.getQName().getName()));
                        }
                    } else {
                        // Same stopping rules as the XML loop: the first pass always runs, and the
                        // shortest non-empty value array limits how many elements are produced.
                        boolean endReached = false;
                        boolean atLeastOneProvided = true;
                        int i = 0;
                        while (!endReached && atLeastOneProvided) {
                            atLeastOneProvided = false;
                            // The array is read back from jsonDoc on each pass and stored again at
                            // the end of the pass. The first pass finds none and starts a new one.
                            ArrayNode outputArray = (ArrayNode) jsonDoc.get(bodyParameter.getQName().getName());
                            outputArray = outputArray == null ? JsonNodeFactory.instance.arrayNode() : outputArray;
                            JsonDocumentBuilder docBuilder = XsdService.createJsonDocumentBuilder(
                                    bodyParameter.getXsdProvider(), bodyParameter.getQName(), 
                                    bodyParameter.getXsdMapping(), true, bodyParameter.getMinCard());
                            RequestContext requestContext = context.getRequestContext();
                            for (DocumentNode node : docBuilder.getNodes()) {
                                String ctxParamId = bodyParameter.getId() + '.' + node.getId();
                                if (requestContext.containsKey(ctxParamId)) {
                                    Object value = requestContext.get(ctxParamId);
                                    if (Binaries.isBinaryType(node.getType())) {
                                        value = convertToBinary(value);
                                    }
                                    if (node.isMaxCardMany() || JsonDocumentUtils.isSonOfArray(node)) {
                                        docBuilder.setNodeValue(node, BeanHelper.asObjectArray(value));
                                    } else {
                                        Object[] values = BeanHelper.asObjectArray(value);
                                        if (values.length > i) {
                                            docBuilder.setNodeValue(node, values[i]);
                                        }
                                    }
                                    if (BeanHelper.asObjectArray(value).length != 0) {
                                        atLeastOneProvided = true;
                                    }
                                    if (i >= (BeanHelper.asObjectArray(value).length - 1)) {
                                        endReached = true;
                                    }
                                }
                            }
                            JsonNode builtNode = docBuilder.build();
                            // A pass whose builder returns null adds nothing to the array, but it
                            // still advances i.
                            if (builtNode != null) {
                                if (XsdBaseType.ANYTYPE == bodyParameter.getXsdBaseType()) {
                                    outputArray.add(builtNode);
                                } else {
                                    outputArray.add(builtNode.get(bodyParameter.getQName().getName()));
                                }
                            }
                            jsonDoc.set(bodyParameter.getQName().getName(), outputArray);
                            i++;
                        }
                    }
                } else if (bodyParameter.getMinCard() == 1) {
                    jsonDoc.set(bodyParameter.getQName().getName(), JsonNodeFactory.instance.nullNode());
                }
            }
            jsonNode = jsonDoc;
            // With exactly one body parameter of anyType or no base type, the reply is that
            // property's value itself rather than an object around it. When that property was
            // never set, ObjectNode.get returns null, so jsonNode becomes null.
            if (bodyParameters.size() == 1) {
                BodyParameter xsdParameter = bodyParameters.get(0);
                if (xsdParameter.getXsdBaseType() == null || xsdParameter.getXsdBaseType() == XsdBaseType.ANYTYPE) {
                    jsonNode = jsonDoc.get(xsdParameter.getName());
                }
            }
        }
        // Embedded style wraps the document, whether prebuilt or assembled, as {"response": ...,
        // "attachments": [...], "cids": [...]}. Nothing is wrapped when there are no blobs.
        if (EMBEDDED_ATTACHMENT_STYLE.equals(attachmentStyle) && blobs.length > 0) {
            ArrayNode attachmentsArray = JsonNodeFactory.instance.arrayNode();
            ArrayNode cidsArray = JsonNodeFactory.instance.arrayNode();
            for (int i = 0; i < blobs.length; i++) {
                // Only Blob entries are listed, and a cid is added only for a listed blob that has
                // one, so cids stays in step with attachments until it runs out.
                if (blobs[i] instanceof Blob) {
                    attachmentsArray.add(BlobIdentifier.of((Blob) blobs[i]).getId());
                    if (cids.length > i) {
                        cidsArray.add(cids[i]);
                    }
                }
            }
            ObjectNode response = JsonNodeFactory.instance.objectNode();
            response.set("response", jsonNode);
            response.set("attachments", attachmentsArray);
            // The "cids" property is left out entirely when no listed blob had a cid.
            if (cidsArray.size() > 0) {
                response.set("cids", cidsArray);
            }
            jsonNode = response;
        }
        if (getLog().isTraceEnabled()) {
            logTrace("Response document: " + SystemUtils.LINE_SEPARATOR + jsonNode);
        }
        // Same final step as executeXML: the document, the content type, and the descriptor status
        // code or its request-scope override.
        portExecutor.setResponseDocument(jsonNode);
        portExecutor.setResponseContentType(contentType);
        portExecutor.setResponseStatusCode(NumberUtils.toInt(
                BeanHelper.asString(context.get(getId() + ".statusCode", Scope.REQUEST)), statusCode));
        return bean;
    }

    /**
     * Wraps blob values for XSD binary output. Null gives null, a single value (a byte array
     * too) gives one XsdBinaryObject, and an object array gives an array of the same length.
     * Slots where Blobs.of yields null stay null.
     */
    private Object convertToBinary(Object value) throws RTXException {
        if (value == null) {
            return null;
        }
        if (!(value instanceof Object[])) {
            return new XsdBinaryObject(Blobs.of(value, getManager()));
        }
        Object[] values = (Object[]) value;
        Object[] result = new Object[values.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = Blobs.of(values[i], getManager());
            // Each element is converted separately, so a failed conversion leaves null only in its
            // own slot and keeps the array length unchanged.
            result[i] = result[i] != null ? new XsdBinaryObject((Blob) result[i]) : null;
        }
        return result;
    }

    @Override
    public List<FormDataParameter> getFormDataParameters() {
        // A response service reads no form data, so it always reports an empty list.
        return Collections.emptyList();
    }


}
