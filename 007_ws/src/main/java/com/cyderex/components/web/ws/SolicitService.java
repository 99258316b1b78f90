/*
 * Turns an incoming REST or SOAP call for one configured operation into a SolicitBean whose
 * parameter map holds request values keyed by parameter id. The constructor reads the operation
 * settings, SOAP headers, form-data parameters and authorized role names from a descriptor
 * element. execute can first require an authenticated user with a matching role, then hands off to
 * executeREST or executeSOAP based on the port executor type, and finally copies the request
 * attachments onto the bean. Body values are stored whole under the parameter id, then a second
 * pass expands schema-typed values into extra id_nodeId keys. Most failures come back as a bean
 * with result code "error", built by fail.
 */
package com.cyderex.components.web.ws;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.components.web.ws.beans.SolicitBean;
import com.cyderex.data.blob.Blob;
import com.cyderex.data.blob.ByteArrayBlob;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.components.SessionAwareService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.model.ModelService;
import com.cyderex.rtx.model.RoleModel;
import com.cyderex.rtx.resource.BlobWithCid;
import com.cyderex.rtx.security.AuthorizationTokens;
import com.cyderex.rtx.security.UserIdentity;
import com.cyderex.rtx.ws.BodyParameter;
import com.cyderex.rtx.ws.FormDataParameter;
import com.cyderex.rtx.ws.Header;
import com.cyderex.rtx.ws.QueryStringParameter;
import com.cyderex.rtx.ws.SoapHeader;
import com.cyderex.rtx.ws.SoapPartProvider;
import com.cyderex.rtx.ws.WSService;
import com.cyderex.rtx.ws.WebServicesModel;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.rtx.xsd.XsdProvider;
import com.cyderex.rtx.xsd.XsdService;
import com.cyderex.web.mvc.exceptions.WebException;
import com.cyderex.web.mvc.ws.PortServiceExecutor;
import com.cyderex.web.mvc.ws.RestPortServiceExecutor;
import com.cyderex.web.mvc.ws.SoapPortServiceExecutor;
import com.cyderex.ws.ContentType;
import com.cyderex.ws.rest.Method;
import com.cyderex.ws.soap.SoapBindingStyle;
import com.cyderex.ws.soap.SoapDocumentReader;
import com.cyderex.xsd.Binaries;
import com.cyderex.xsd.XsdBaseType;
import com.cyderex.xsd.XsdBaseTypeConverters;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.documents.DocumentNode;
import com.cyderex.xsd.json.JsonDocumentReader;
import com.cyderex.xsd.json.JsonDocumentUtils;
import com.cyderex.xsd.objects.IBinaryObject;
import com.cyderex.xsd.xml.XmlDocumentReader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * All fields are set once in the constructor, and the collections are wrapped as unmodifiable
 * views of lists and sets built there.
 */
public class SolicitService
extends AbstractWebServiceOperationService
implements SessionAwareService, SoapPartProvider {
    private final String operationName;
    private final String operationNSURI;
    /**
     * XPath, relative to the SOAP body, that finds the operation element; used only for RPC
     * literal bindings.
     */
    private final String opElemXPath;
    private final boolean stateful;
    private final ContentType contentType;
    private final Method requestMethod;
    private final List<SoapHeader> soapHeaders;
    protected List<FormDataParameter> formDataParameters;
    /**
     * Role names, not ids, so they can be compared directly with the names a UserIdentity reports;
     * ids unknown to the model are dropped.
     */
    private final Set<String> roles;
    /**
     * When true, execute refuses to build parameters unless a user identity is found and passes
     * the role check.
     */
    private final boolean isProtected;

    public SolicitService(String id, RTXManager manager, Element descriptor) throws RTXException {
        super(id, manager, descriptor);
        Element operationElement = DescriptorHelper.getChild(descriptor, "Operation", true, this);
        this.operationName = DescriptorHelper.getAttribute(operationElement, "name", true, this);
        this.operationNSURI = DescriptorHelper.getAttribute(operationElement, "nsURI", true, this);
        // Only the exact string "true" turns statefulness on; a missing or differently spelled
        // attribute leaves it false.
        this.stateful = "true".equals(DescriptorHelper.getAttribute(operationElement, "stateful", false, this));
        this.contentType = ContentType.of(DescriptorHelper.getAttribute(operationElement, "contentType", false, this));
        // Method.valueOf needs the exact enum constant name, so a value such as lowercase "post"
        // fails here with IllegalArgumentException.
        this.requestMethod = Method.valueOf(DescriptorHelper.getAttribute(operationElement, "requestMethod", true, this));
        // A blank name is rejected before it is embedded into opElemXPath below.
        if (StringUtils.isBlank(this.operationName)) {
            throw new RTXException("The solicit name has not been set.");
        }
        // without an explicit namespace, the operation element may be unqualified or in the target namespace
        if (StringUtils.isBlank(this.operationNSURI)) {
            // For example, operation "getOrder" with target namespace "urn:a" gives *[local-name()
            // = 'getOrder' and (namespace-uri() = '' or namespace-uri() = 'urn:a')].
            String tns = WSService.get(this.getManager()).getWebServicesModel().getTargetNamespaceURI();
            this.opElemXPath = "*[local-name() = '" + this.operationName + "' and (namespace-uri() = '' or namespace-uri() = '" + tns + "')]";
        } else {
            this.opElemXPath = "*[local-name() = '" + this.operationName + "' and namespace-uri() = '" + this.operationNSURI + "']";
        }
        // SOAP headers keep descriptor order, and executeSOAP later looks each one up in that
        // order.
        ArrayList<SoapHeader> tempSoapHeaders = new ArrayList<SoapHeader>();
        for (Element elem : Elements.selectElements(descriptor, "SoapHeaders/SoapHeader")) {
            tempSoapHeaders.add(SoapHeader.createNew(elem, this));
        }
        this.soapHeaders = Collections.unmodifiableList(tempSoapHeaders);
        ArrayList<FormDataParameter> tempFormDataParameters = new ArrayList<FormDataParameter>();
        // Every child element of FormDataParameters becomes a parameter, whatever its element
        // name.
        Element formDataParametersListElement = DescriptorHelper.getChild(descriptor, "FormDataParameters", false, this);
        if (formDataParametersListElement != null) {
            Iterator<?> iterator = formDataParametersListElement.elementIterator();
            while (iterator.hasNext()) {
                Element element = (Element)iterator.next();
                tempFormDataParameters.add(FormDataParameter.createNew(element, this));
            }
        }
        this.formDataParameters = Collections.unmodifiableList(tempFormDataParameters);
        HashSet<String> tempRoleNames = new HashSet<String>();
        ModelService modelService = this.getManager().getModelService();
        // The roles attribute is split on whitespace into role ids; each id is turned into its
        // role name through the model service.
        for (String roleId : StringUtils.split(DescriptorHelper.getAttribute(operationElement, "roles", false, this))) {
            RoleModel roleModel = modelService.getRoleModelById(roleId);
            if (roleModel == null) continue;
            tempRoleNames.add(roleModel.getName());
        }
        this.roles = Collections.unmodifiableSet(tempRoleNames);
        this.isProtected = "true".equals(DescriptorHelper.getAttribute(operationElement, "protected", false, this));
    }

    @Override
    public boolean isStateful() throws RTXException {
        return this.stateful;
    }

    @Override
    public Object execute(NavigationContext context) throws RTXException {
        try {
            SolicitBean result = null;
            // The port executor placed in the navigation context decides both how credentials are
            // read and which binding path runs.
            PortServiceExecutor portExecutor = PortServiceExecutor.KEY.get(context);
            if (this.isProtected) {
                // An identity the port executor already established is reused; only when there is
                // none are credentials read from the request.
                UserIdentity userIdentity = portExecutor.getUserIdentity();
                if (userIdentity == null) {
                    try {
                        userIdentity = this.getUserIdentity(portExecutor, context);
                    }
                    catch (Exception e) {
                        result = new SolicitBean();
                        this.fail("Unable to perform the solicit operation", e, result);
                        return result;
                    }
                }
                if (userIdentity == null) {
                    result = new SolicitBean();
                    this.fail("Unable to perform the solicit operation", new WebException("No user with the requested credentials exists").statusCode(403), result);
                    return result;
                }
                // An empty role set lets any identified user through; otherwise one shared name is
                // enough. For example, roles {admin, ops} and user roles [guest, ops] match at
                // index 1 and the loop stops.
                boolean authorized = this.roles.isEmpty();
                String[] roleNames = userIdentity.getRoleNames();
                int roleCount = roleNames.length;
                int i = 0;
                while (i < roleCount) {
                    String roleName = roleNames[i];
                    if (this.roles.contains(roleName)) {
                        authorized = true;
                        break;
                    }
                    ++i;
                }
                if (!authorized) {
                    result = new SolicitBean();
                    this.fail("Unable to perform the solicit operation", new WebException("The user doesn't belong to any of the authorized roles for this operation").statusCode(403), result);
                    return result;
                }
            }
            // Any other executor type is rejected with an RTXException, which is not turned into
            // an error bean by the catch below unless it is a runtime exception.
            if (portExecutor instanceof RestPortServiceExecutor) {
                result = this.executeREST(context, (RestPortServiceExecutor)portExecutor);
            } else if (portExecutor instanceof SoapPortServiceExecutor) {
                result = this.executeSOAP(context, (SoapPortServiceExecutor)portExecutor);
            } else {
                throw new RTXException("Unsupported operation chain binding " + portExecutor);
            }
            // Attachments are added on success and also on the error beans executeSOAP can return
            // early. cids and blobs are parallel arrays, so index k of one belongs to index k of
            // the other.
            ArrayList<Blob> blobs = new ArrayList<Blob>();
            ArrayList<String> cids = new ArrayList<String>();
            for (BlobWithCid blobWithCid : portExecutor.getRequestAttachments()) {
                blobs.add(blobWithCid.blob);
                cids.add(blobWithCid.cid);
            }
            result.setAttachmentBlobs(cids.toArray(), blobs.toArray());
            return result;
        }
        catch (RuntimeException e) {
            SolicitBean result = new SolicitBean();
            this.fail("Unable to execute service", e, result);
            return result;
        }
    }

    /**
     * Fills the parameter map in four stages: component-prefixed request context values, query
     * string parameters, the body for POST or PUT, then HTTP headers. A later stage overwrites any
     * earlier entry with the same key.
     */
    private SolicitBean executeREST(NavigationContext context, RestPortServiceExecutor portExecutor) throws RTXException {
        SolicitBean bean = new SolicitBean();
        Map<Object, Object> parameterMap = bean.getParameterMap();
        bean.setContentType(this.contentType);
        bean.setRequestMethod(this.requestMethod);
        HttpServletRequest request = (HttpServletRequest)context.get("HTTP_SERVLET_REQUEST", Scope.REQUEST);
        // For example, with id "svc1" the context key "svc1.orderId" is stored as "orderId", and a
        // multi-valued entry ["a","b"] becomes the string "a_b"; null values and keys without the
        // prefix are skipped.
        String componentPrefix = this.getId() + '.';
        for (ImmutablePair<Object, Object> entry : context.getRequestContext()) {
            if (entry.second == null) continue;
            String key = BeanHelper.asString(entry.first);
            if (!key.startsWith(componentPrefix)) continue;
            key = StringUtils.removeStart(key, componentPrefix);
            parameterMap.put(key, StringUtils.join(BeanHelper.asStringArray(entry.second), "_"));
        }
        // Each query parameter is looked up by name among the prefixed values, then by id in the
        // request context, then by id among the prefixed values, and finally falls back to its
        // default. The converted value goes under the id, and the name entry stays too.
        for (QueryStringParameter parameter : this.queryStringParameters) {
            Object value = parameterMap.get(parameter.getName());
            if (value == null) {
                value = context.getRequestContext().get(parameter.getId());
            }
            if (value == null) {
                value = parameterMap.get(parameter.getId());
            }
            if (value == null) {
                value = parameter.getDefaultValue();
            }
            if (value == null) continue;
            try {
                // Array values are joined with "_" before conversion to the parameter's XSD base
                // type, matching the joining done for prefixed values above.
                value = XsdBaseTypeConverters.toJavaValue(parameter.getXsdBaseType(), StringUtils.join(BeanHelper.asStringArray(value), "_"));
            }
            catch (Throwable t) {
                // A value that cannot be converted aborts the whole request with an exception
                // rather than an error bean.
                throw new RTXException("Invalid value '" + value + "' for parameter " + parameter, t);
            }
            parameterMap.put(parameter.getId(), value);
        }
        if (this.getLog().isTraceEnabled()) {
            // Entries are appended without any separator between them, and string arrays are shown
            // comma-joined.
            StringBuffer sb = new StringBuffer();
            for (Map.Entry<Object, Object> entry : parameterMap.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof String[]) {
                    value = StringUtils.join((String[])value, ',');
                }
                sb.append(entry.getKey() + "=" + value);
            }
            this.logTrace("Request parameters: " + SystemUtils.LINE_SEPARATOR + sb.toString());
        }
        // The body is read only for POST and PUT; for any other method, body parameters are left
        // out of the map.
        if (Method.POST == this.requestMethod || Method.PUT == this.requestMethod) {
            try {
                // A null content type reads no body at all; XML and JSON bodies are expected to be
                // parsed already by the port executor.
                if (this.contentType != null && this.contentType.isXml()) {
                    Document document = (Document)portExecutor.getInputRestDocument();
                    this.extractXmlParameterValues(document.getRootElement(), parameterMap, context);
                    this.extractXmlComplexParameterValues(parameterMap, context);
                } else if (this.contentType != null && this.contentType.isJson()) {
                    JsonNode jsonDocument = (JsonNode)portExecutor.getInputRestDocument();
                    this.extractJsonParameterValues(jsonDocument, parameterMap, context);
                    this.extractJsonComplexParameterValues(parameterMap, context);
                } else if (ContentType.MULTIPART_FORM_DATA == this.contentType) {
                    Map<String, Blob> fileParts = portExecutor.getFormDataFileParts();
                    Map<String, String> stringParts = portExecutor.getFormDataStringParts();
                    for (FormDataParameter fdp : this.formDataParameters) {
                        Object parameterValue = null;
                        // A FILE parameter prefers the uploaded file part and falls back to the
                        // string part's bytes, encoded with the platform default charset.
                        if (fdp.getType() == FormDataParameter.FormDataParameterType.FILE) {
                            if (fileParts.get(fdp.getName()) != null) {
                                parameterValue = fileParts.get(fdp.getName());
                            } else if (stringParts.get(fdp.getName()) != null) {
                                parameterValue = new ByteArrayBlob(fdp.getName(), stringParts.get(fdp.getName()).getBytes());
                            }
                        } else if (fdp.getType() == FormDataParameter.FormDataParameterType.STRING) {
                            // A STRING parameter prefers the string part and falls back to reading
                            // the file part as text in the default charset; the stream is closed
                            // either way.
                            if (stringParts.get(fdp.getName()) != null) {
                                parameterValue = stringParts.get(fdp.getName());
                            } else if (fileParts.get(fdp.getName()) != null) {
                                InputStream input = null;
                                try {
                                    input = fileParts.get(fdp.getName()).getInputStream();
                                    parameterValue = IOUtils.toString(input);
                                }
                                finally {
                                    IOUtils.closeQuietly(input);
                                }
                            }
                        }
                        if (parameterValue == null) continue;
                        // For example, id "fd1" and name "upload" give key "fd1_upload"; a
                        // parameter with neither part present adds no key.
                        parameterMap.put(new StringBuilder().append(fdp.getId()).append("_").append(fdp.getName()).toString(), parameterValue);
                    }
                }
            }
            catch (Exception e) {
                throw new RTXException("Unable to read request body", e);
            }
        }
        for (Header header : this.headers) {
            // A missing or empty header uses the configured default; when both are absent no key
            // is written, so an earlier value under the same id is kept.
            String value = StringUtils.defaultIfEmpty(request.getHeader(header.getName()), header.getDefaultValue());
            if (value == null) continue;
            parameterMap.put(header.getId(), value);
        }
        bean.setResultCode("success");
        return bean;
    }

    /**
     * Always reports XML content and POST. Body parameters come from the SOAP body according to
     * the port's binding style, then complex expansion runs, then SOAP headers and HTTP headers
     * are added.
     */
    private SolicitBean executeSOAP(NavigationContext context, SoapPortServiceExecutor portExecutor) throws RTXException {
        SolicitBean bean = new SolicitBean();
        Map<Object, Object> parameterMap = bean.getParameterMap();
        bean.setContentType(ContentType.XML);
        bean.setRequestMethod(Method.POST);
        Document doc = portExecutor.getSoapEnvelope();
        // Without an envelope the bean is returned as an error with an empty parameter map.
        if (doc == null) {
            this.fail("Could not find the SOAP envelope in the operation context, with key 'RTXConstants.INPUT_SOAP_ENV_KEY'", null, bean);
            return bean;
        }
        if (this.getLog().isTraceEnabled()) {
            this.logTrace("Request document: " + SystemUtils.LINE_SEPARATOR + XMLUtils.toString(doc));
        }
        bean.setSoapEnvelope(doc);
        Element soapEnvelope = doc.getRootElement();
        Element soapBody = SoapDocumentReader.getSOAPBody(soapEnvelope);
        WebServicesModel.OperationModel operationModel = portExecutor.getOperationModel();
        // In RPC literal style the parameters are children of the operation element, so that
        // element must be found first.
        if (SoapBindingStyle.RPC_LITERAL == operationModel.port.soapBindingStyle) {
            Element opElement = (Element)soapBody.selectSingleNode(this.opElemXPath);
            if (opElement == null) {
                this.fail("Expected element '" + this.operationName + "' with namespace URI '" + this.operationNSURI + "' in the SOAP body", null, bean);
                return bean;
            }
            this.extractXmlParameterValues(opElement, parameterMap, context);
        } else if (SoapBindingStyle.DOCUMENT_LITERAL == operationModel.port.soapBindingStyle) {
            for (BodyParameter bodyParameter : this.bodyParameters) {
                List<Element> children = this.getElements(soapBody, bodyParameter.getQName());
                if (children.isEmpty()) continue;
                Document[] values = new Document[children.size()];
                int j = 0;
                while (j < values.length) {
                    // createCopy gives a detached element, since dom4j does not let an element
                    // that already has a parent be added to a new document.
                    values[j] = DocumentHelper.createDocument(children.get(j).createCopy());
                    ++j;
                }
                if (values.length == 1) {
                    parameterMap.put(bodyParameter.getId(), values[0]);
                    continue;
                }
                parameterMap.put(bodyParameter.getId(), values);
            }
        }
        try {
            // Runs after the body values are in the map because it reads them back by parameter
            // id.
            this.extractXmlComplexParameterValues(parameterMap, context);
        }
        catch (Exception e) {
            throw new RTXException("Unable to extract complex parameters values from XML body", e);
        }
        for (SoapHeader header : this.soapHeaders) {
            String xpath = "//*[local-name() = 'Header' ]/";
            QName headerQName = header.getQName();
            xpath = !StringUtils.isBlank(headerQName.getNamespaceURI()) ? xpath + "*[local-name() = '" + headerQName.getName() + "' and namespace-uri() = '" + headerQName.getNamespaceURI() + "']" : xpath + headerQName.getName();
            Element soapHeader = (Element)doc.selectSingleNode(xpath);
            if (soapHeader == null) continue;
            // The live header element from the envelope is stored, not a copy, and only the first
            // match in document order is used.
            parameterMap.put(header.getId(), soapHeader);
        }
        // HTTP headers are applied exactly as in executeREST, so they override same-id SOAP header
        // entries.
        HttpServletRequest request = (HttpServletRequest)context.get("HTTP_SERVLET_REQUEST", Scope.REQUEST);
        for (Header header : this.headers) {
            String value = StringUtils.defaultIfEmpty(request.getHeader(header.getName()), header.getDefaultValue());
            if (value == null) continue;
            parameterMap.put(header.getId(), value);
        }
        bean.setResultCode("success");
        return bean;
    }

    /**
     * Reads each body parameter from the direct children of opElement that match its QName;
     * parameters with no matching child add no key. Without a schema provider the text of every
     * child is converted to a Java value and stored as an Object array, even for a single child.
     * With a provider the children are stored as copied Documents for
     * extractXmlComplexParameterValues to expand.
     */
    private void extractXmlParameterValues(Element opElement, Map<Object, Object> outputParameters, NavigationContext context) {
        for (BodyParameter bodyParameter : this.bodyParameters) {
            List<Element> children = this.getElements(opElement, bodyParameter.getQName());
            if (children.isEmpty()) continue;
            XsdBaseType baseType = bodyParameter.getXsdBaseType();
            if (bodyParameter.getXsdProvider() == null) {
                ArrayList<Object> values = new ArrayList<Object>();
                for (Element child : children) {
                    String textValue = child.getText();
                    if (StringUtils.isBlank(textValue)) {
                        // Blank text yields an empty string, or null for binary types, so the
                        // array keeps one slot per child.
                        values.add(Binaries.isBinaryType(baseType) ? null : "");
                        continue;
                    }
                    if (Binaries.isBinaryType(baseType)) {
                        try {
                            values.add(new ByteArrayBlob(bodyParameter.getName(), Binaries.getBytes(textValue, baseType)));
                        }
                        catch (Exception e) {
                            // Undecodable or unconvertible children are logged and skipped, so the
                            // array can be shorter than the child list. For example, integer
                            // children "3" and "x" give a one-element array.
                            this.logError("Unable to decode binary data of element " + bodyParameter.getName(), e);
                        }
                        continue;
                    }
                    try {
                        values.add(XsdBaseTypeConverters.toJavaValue(baseType, textValue));
                    }
                    catch (Exception e) {
                        this.logError("Unable to convert value of element " + bodyParameter.getName() + " to type " + baseType, e);
                    }
                }
                outputParameters.put(bodyParameter.getId(), values.toArray());
                continue;
            }
            // Several matches become an array of Documents and a single match a plain Document;
            // the complex pass below handles both shapes.
            if (children.size() > 1) {
                Object[] documents = new Object[children.size()];
                int i = 0;
                while (i < documents.length) {
                    documents[i] = DocumentHelper.createDocument(children.get(i).createCopy());
                    ++i;
                }
                outputParameters.put(bodyParameter.getId(), documents);
                continue;
            }
            outputParameters.put(bodyParameter.getId(), DocumentHelper.createDocument(children.get(0).createCopy()));
        }
    }

    /**
     * For each body parameter that has a schema provider, rereads the whole value stored under its
     * id and writes one entry per schema node under the key id_nodeId. For example, parameter
     * "order" with node "line" gives key "order_line".
     */
    private void extractXmlComplexParameterValues(Map<Object, Object> outputParameters, NavigationContext context) throws Exception {
        for (BodyParameter bodyParameter : this.bodyParameters) {
            String key;
            Object nodeValue;
            XsdProvider xsdProvider = bodyParameter.getXsdProvider();
            if (xsdProvider == null) continue;
            Object value = outputParameters.get(bodyParameter.getId());
            if (value == null) continue;
            try {
                XmlDocumentReader docReader = XsdService.createXmlDocumentReader(xsdProvider, bodyParameter.getQName(), bodyParameter.getXsdMapping());
                // Array values are grouped per node key across all documents, so each key ends up
                // holding an array in document order. For example, two order documents give
                // order_line = [value0, value1].
                if (value.getClass().isArray()) {
                    Object[] values = BeanHelper.asObjectArray(value);
                    // An empty array adds no keys.
                    if (ArrayUtils.isEmpty(values)) continue;
                    MultiValueMap valuesByKey = new MultiValueMap();
                    for (int j = 0; j < values.length; ++j) {
                        // Entries that are not dom4j branches (Document or Element) are skipped
                        // without adding any value.
                        if (!(values[j] instanceof Branch)) continue;
                        for (DocumentNode node : docReader.getNodes()) {
                            nodeValue = docReader.getNodeValue((Branch)values[j], node);
                            if (nodeValue instanceof IBinaryObject) {
                                // Binary node values are read fully into memory as blobs; the
                                // index j only appears in the error message.
                                nodeValue = this.convertToBlobData(node.getLabel(), (IBinaryObject)nodeValue, j);
                            }
                            valuesByKey.put(new StringBuilder().append(bodyParameter.getId()).append("_").append(node.getId()).toString(), nodeValue);
                        }
                    }
                    Iterator<?> i = valuesByKey.keySet().iterator();
                    while (i.hasNext()) {
                        key = (String)i.next();
                        outputParameters.put(key, valuesByKey.getCollection(key).toArray());
                    }
                    continue;
                }
                // Single values that are not branches are ignored; for a single document, null
                // node values add no key.
                if (!(value instanceof Branch)) continue;
                for (DocumentNode node : docReader.getNodes()) {
                    nodeValue = docReader.getNodeValue((Branch)value, node);
                    if (nodeValue instanceof IBinaryObject) {
                        nodeValue = this.convertToBlobData(node.getLabel(), (IBinaryObject)nodeValue, -1);
                    }
                    if (nodeValue == null) continue;
                    outputParameters.put(new StringBuilder().append(bodyParameter.getId()).append("_").append(node.getId()).toString(), nodeValue);
                }
            }
            catch (Exception e) {
                // Failures are wrapped with the parameter in the message, which stops the rest of
                // the expansion.
                throw new RTXException("Unable to read XML fragment for parameter " + bodyParameter, e);
            }
        }
    }

    /**
     * With exactly one body parameter the root may be an array or an object. Any other count
     * requires an object root, from which each parameter is read by the local part of its QName.
     */
    private void extractJsonParameterValues(JsonNode jsonDocument, Map<Object, Object> outputParameters, NavigationContext context) throws Exception {
        if (this.bodyParameters.size() != 1) {
            for (BodyParameter xsdParameter : this.bodyParameters) {
                try {
                    // The ObjectNode cast fails for an array root when there are several
                    // parameters, and the failure is reported for the first parameter.
                    outputParameters.put(xsdParameter.getId(), JsonDocumentUtils.getValue((ObjectNode)jsonDocument, xsdParameter.getQName().getName(), xsdParameter.getXsdBaseType()));
                }
                catch (Exception e) {
                    throw new RTXException("Unable to read value for parameter " + xsdParameter, e);
                }
            }
            return;
        }
        BodyParameter xsdParameter = this.bodyParameters.get(0);
        try {
            // An array root becomes a values array under the single parameter's id; a root that is
            // neither array nor object adds nothing.
            if (jsonDocument instanceof ArrayNode) {
                Object[] nodes = JsonDocumentUtils.getValues((ArrayNode)jsonDocument, xsdParameter.getXsdBaseType());
                outputParameters.put(xsdParameter.getId(), nodes);
            } else if (jsonDocument instanceof ObjectNode) {
                Object value;
                // An ANYTYPE parameter keeps the whole object node so the complex pass can walk
                // it; other types read one field named after the parameter.
                if (XsdBaseType.ANYTYPE != xsdParameter.getXsdBaseType()) {
                    value = JsonDocumentUtils.getValue((ObjectNode)jsonDocument, xsdParameter.getQName().getName(), xsdParameter.getXsdBaseType());
                    outputParameters.put(xsdParameter.getId(), value);
                } else {
                    outputParameters.put(xsdParameter.getId(), jsonDocument);
                }
            }
        }
        catch (Exception e) {
            throw new RTXException("Unable to read value for parameter " + xsdParameter, e);
        }
    }

    /**
     * JSON counterpart of extractXmlComplexParameterValues: for each parameter with a schema
     * provider, rereads the stored value and writes id_nodeId keys from a JSON document reader.
     */
    private void extractJsonComplexParameterValues(Map<Object, Object> outputParameters, NavigationContext context) throws Exception {
        for (BodyParameter bodyParameter : this.bodyParameters) {
            Object nodeValue;
            String key;
            XsdProvider xsdProvider = bodyParameter.getXsdProvider();
            if (bodyParameter.getXsdProvider() == null) continue;
            Object value = outputParameters.get(bodyParameter.getId());
            if (value == null) continue;
            XmlSchemaObject xmlSchemaObj = xsdProvider.getXmlSchemaObjectProvider().getXmlSchemaObject(bodyParameter.getXsdMapping());
            XmlSchemaType xmlSchemaType = XsdHelper.getSchemaType(xmlSchemaObj, xsdProvider.getXmlSchemas());
            // simple-typed elements are exposed directly under the element name
            if (xmlSchemaType instanceof XmlSchemaSimpleType) {
                if (!(xmlSchemaObj instanceof XmlSchemaElement) || value == null) continue;
                outputParameters.put(new StringBuilder().append(bodyParameter.getId()).append("_").append(XsdHelper.getName(xmlSchemaObj)).toString(), value);
                continue;
            }
            try {
                JsonDocumentReader docReader = XsdService.createJsonDocumentReader(xsdProvider, bodyParameter.getQName(), bodyParameter.getXsdMapping());
                if (value.getClass().isArray()) {
                    // Every array entry is cast to JsonNode, so a plain value array here would
                    // fail and be wrapped below.
                    Object[] values = (Object[])value;
                    MultiValueMap valuesByKey = new MultiValueMap();
                    int i = 0;
                    while (i < values.length) {
                        JsonNode jsonNode = (JsonNode)values[i];
                        for (DocumentNode node : docReader.getNodes()) {
                            nodeValue = docReader.getNodeValue(jsonNode, node);
                            if (nodeValue instanceof IBinaryObject) {
                                nodeValue = this.convertToBlobData(node.getLabel(), (IBinaryObject)nodeValue, i);
                            }
                            valuesByKey.put(new StringBuilder().append(bodyParameter.getId()).append("_").append(node.getId()).toString(), nodeValue);
                        }
                        ++i;
                    }
                    Iterator<?> keyIterator = valuesByKey.keySet().iterator();
                    while (keyIterator.hasNext()) {
                        key = (String)keyIterator.next();
                        outputParameters.put(key, valuesByKey.getCollection(key).toArray());
                    }
                    continue;
                }
                // Only object nodes are expanded one at a time; other single values such as plain
                // converted values are left as stored.
                if (!(value instanceof ObjectNode)) continue;
                for (DocumentNode node : docReader.getNodes()) {
                    nodeValue = docReader.getNodeValue((JsonNode)value, node);
                    if (nodeValue instanceof IBinaryObject) {
                        nodeValue = this.convertToBlobData(node.getLabel(), (IBinaryObject)nodeValue, -1);
                    }
                    if (nodeValue == null) continue;
                    outputParameters.put(new StringBuilder().append(bodyParameter.getId()).append("_").append(node.getId()).toString(), nodeValue);
                }
            }
            catch (Exception e) {
                throw new RTXException("Unable to read JSON fragment for parameter " + bodyParameter, e);
            }
        }
    }

    /**
     * Reads the whole stream into a byte array blob named after the node label and always closes
     * the stream. An index of -1 omits the position, while index 2 adds " (index 2)" to the error
     * message.
     */
    private Blob convertToBlobData(String name, IBinaryObject binaryObject, int index) throws RTXException {
        InputStream input = null;
        try {
            input = binaryObject.getInputStream();
            return new ByteArrayBlob(name, IOUtils.toByteArray(input));
        }
        catch (Exception e) {
            String position = index > -1 ? " (index " + index + ")" : "";
            throw new RTXException("Unable to decode binary data of element " + name + position, e);
        }
        finally {
            IOUtils.closeQuietly(input);
        }
    }

    /**
     * Matches only direct children by local name. A blank namespace matches that name in any
     * namespace, for example "qty" matches both <qty> and <ns:qty>; otherwise the namespace must
     * also be equal.
     */
    private List<Element> getElements(Element parent, QName qName) {
        if (StringUtils.isBlank(qName.getNamespaceURI())) {
            return parent.selectNodes("*[local-name()='" + qName.getName() + "']");
        }
        return parent.selectNodes("*[local-name()='" + qName.getName() + "' and namespace-uri()='" + qName.getNamespaceURI() + "']");
    }

    /**
     * REST reads the Authorization HTTP header, and SOAP reads the text of an Authorization child
     * of the SOAP Header. An empty or missing value, including for any other executor type, throws
     * a 403 WebException. Otherwise the token check decides the identity.
     */
    private UserIdentity getUserIdentity(PortServiceExecutor portExecutor, NavigationContext context) throws Exception {
        String authorization = "";
        if (portExecutor instanceof RestPortServiceExecutor) {
            HttpServletRequest request = (HttpServletRequest)context.get("HTTP_SERVLET_REQUEST", Scope.REQUEST);
            authorization = request.getHeader("Authorization");
        } else if (portExecutor instanceof SoapPortServiceExecutor) {
            Document soapEnvelope = ((SoapPortServiceExecutor)portExecutor).getSoapEnvelope();
            if (soapEnvelope != null) {
                Element header = SoapDocumentReader.getSOAPHeader(soapEnvelope.getRootElement());
                Element authorizationHeader = (Element)header.selectSingleNode("*[local-name()='Authorization']");
                authorization = authorizationHeader != null ? authorizationHeader.getText() : null;
            }
        }
        if (StringUtils.isEmpty(authorization)) {
            throw new WebException("Missing authorization header").statusCode(403);
        }
        return AuthorizationTokens.checkAuthorization(authorization, context, this.getManager());
    }

    /**
     * Logs the cause and marks the bean as an error; the message is prefixed with the component
     * id, for example "[svc1] Unable to execute service". t may be null.
     */
    private void fail(String msg, Throwable t, SolicitBean resultBean) {
        this.logError(msg, t);
        resultBean.setErrorMessage("[" + this.getId() + "] " + msg);
        resultBean.setException(t);
        resultBean.setResultCode("error");
    }

    /**
     * Returns the unmodifiable list built in the constructor.
     */
    public List<SoapHeader> getSoapHeaders() {
        return this.soapHeaders;
    }

    /**
     * Returns the current form-data parameter list, which subclasses can replace because the field
     * is protected.
     */
    public List<FormDataParameter> getFormDataParameters() {
        return this.formDataParameters;
    }
}
