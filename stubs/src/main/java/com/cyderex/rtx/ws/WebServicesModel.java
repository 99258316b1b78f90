// Stand-in for the platform class com.cyderex.rtx.ws.WebServicesModel.
package com.cyderex.rtx.ws;

import com.cyderex.ws.soap.SoapBindingStyle;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * The exposed web services of the application, read from the app folder's webservices.xml:
 * <WebServices targetNamespace=".."><Port path="/uri/prefix" style="RPC_LITERAL|DOCUMENT_LITERAL"/></WebServices>.
 * Without the file: no namespace and one RPC-literal port for every path.
 */
public class WebServicesModel {

	public static class Port {
		public String path;
		public SoapBindingStyle soapBindingStyle;
		public WebServicesModel webServicesModel;
	}

	public static class OperationModel {
		public Port port;
	}

	private final String targetNamespaceURI;
	private final List<Port> ports = new ArrayList<Port>();

	WebServicesModel(Element root) {
		this.targetNamespaceURI = root == null ? "" : root.attributeValue("targetNamespace", "");
		List<?> elements = root == null ? new ArrayList<Object>() : root.elements("Port");
		for (Object o : elements) {
			Element e = (Element) o;
			ports.add(port(e.attributeValue("path", "/"), SoapBindingStyle.valueOf(e.attributeValue("style", "RPC_LITERAL"))));
		}
		if (ports.isEmpty()) {
			ports.add(port("/", SoapBindingStyle.RPC_LITERAL));
		}
	}

	private Port port(String path, SoapBindingStyle style) {
		Port port = new Port();
		port.path = path;
		port.soapBindingStyle = style;
		port.webServicesModel = this;
		return port;
	}

	public String getTargetNamespaceURI() {
		return targetNamespaceURI;
	}

	/** The operation of the first port whose path starts the request URI (else the first port). */
	public OperationModel getOperationModel(String requestUri) {
		OperationModel model = new OperationModel();
		model.port = ports.get(0);
		for (Port port : ports) {
			if (requestUri != null && requestUri.startsWith(port.path)) {
				model.port = port;
				break;
			}
		}
		return model;
	}
}
