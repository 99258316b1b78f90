// Stand-in for the platform class com.cyderex.web.mvc.ws.SoapPortServiceExecutor.
package com.cyderex.web.mvc.ws;

import com.cyderex.rtx.RTXManager;
import com.cyderex.ws.soap.SoapDocumentBuilder;
import com.cyderex.ws.soap.SoapVersion;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * A SOAP request: the envelope is the body (or the root part). The response document is put in
 * an envelope of the request's SOAP version unless it is one; a DocumentLiteralFakeRoot gives its
 * children to the Body.
 */
public class SoapPortServiceExecutor extends PortServiceExecutor {

	private Document envelope;

	SoapPortServiceExecutor(HttpServletRequest request, HttpServletResponse response, RTXManager manager) throws IOException {
		super(request, response, manager);
	}

	public Document getSoapEnvelope() {
		if (envelope == null && rootContent().length > 0) {
			try {
				envelope = new SAXReader().read(new ByteArrayInputStream(rootContent()));
			} catch (Exception e) {
				return null;
			}
		}
		return envelope;
	}

	public SoapVersion getSoapVersion() {
		Document doc = getSoapEnvelope();
		if (doc != null) {
			return SoapVersion.of(doc.getRootElement().getNamespaceURI());
		}
		return request.getContentType() != null && request.getContentType().contains(SoapVersion.SOAP_12.mediaType) ? SoapVersion.SOAP_12 : SoapVersion.SOAP_11;
	}

	@Override
	protected String[] serializeResponse() {
		SoapVersion version = getSoapVersion();
		Document doc = responseDocument instanceof Document ? (Document) responseDocument : null;
		if (doc != null && !("Envelope".equals(doc.getRootElement().getName()) && SoapVersion.of(doc.getRootElement().getNamespaceURI()).namespaceURI.equals(doc.getRootElement().getNamespaceURI()))) {
			Document wrapped = DocumentHelper.createDocument();
			Element body = SoapDocumentBuilder.addSOAPBody(SoapDocumentBuilder.addSOAPEnvelope(wrapped, version));
			Element root = doc.getRootElement();
			if ("DocumentLiteralFakeRoot".equals(root.getName())) {
				for (Object child : new ArrayList<Object>(root.elements())) {
					body.add(((Element) child).createCopy());
				}
			} else {
				body.add(root.createCopy());
			}
			doc = wrapped;
		}
		return new String[] { doc == null ? asText(responseDocument) : doc.asXML(), version.mediaType };
	}
}
