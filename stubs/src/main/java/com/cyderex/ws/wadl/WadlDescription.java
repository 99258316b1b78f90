// Stand-in for the platform's parsed WADL document (com.cyderex.ws.wadl).
package com.cyderex.ws.wadl;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.ws.ContentType;
import com.cyderex.ws.rest.Method;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.dom4j.Document;
import org.dom4j.Element;
import org.xml.sax.InputSource;

/**
 * A WADL application: grammars/include@href name XSD files of the app folder; resources@base
 * (${name} replaced by system properties) and nested resource@path build each method's URL;
 * methods are found by @id. Elements are matched by local name.
 */
public class WadlDescription {

	private final XmlSchemaCollection schemas = new XmlSchemaCollection();
	private final Map<String, WadlMethod> methods = new HashMap<String, WadlMethod>();

	public WadlDescription(Document wadl, RTXManager manager) throws RTXException {
		Element root = wadl.getRootElement();
		for (Element include : children(root.element("grammars"), "include")) {
			InputStream in = null;
			try {
				in = manager.getResourceStream(include.attributeValue("href"));
				schemas.read(new InputSource(in), null);
			} catch (Exception e) {
				throw new RTXException("Could not read the grammar " + include.attributeValue("href"), e);
			} finally {
				IOUtils.closeQuietly(in);
			}
		}
		for (Element resources : children(root, "resources")) {
			String base = StrSubstitutor.replaceSystemProperties(resources.attributeValue("base", ""));
			for (Element resource : children(resources, "resource")) {
				addResource(resource, base, new ArrayList<WadlParameter>());
			}
		}
	}

	public XmlSchemaCollection getSchemas() {
		return schemas;
	}

	/** The service's description: the WADL application itself. */
	public WadlDescription getDescription() {
		return this;
	}

	public WadlMethod getMethod(String id) {
		return methods.get(id);
	}

	private void addResource(Element resource, String parentUrl, List<WadlParameter> inherited) throws RTXException {
		String url = StringUtils.removeEnd(parentUrl, "/") + "/" + StringUtils.removeStart(resource.attributeValue("path", ""), "/");
		List<WadlParameter> params = new ArrayList<WadlParameter>(inherited);
		addParameters(resource, params);
		for (Element m : children(resource, "method")) {
			WadlMethod method = new WadlMethod(Method.valueOf(m.attributeValue("name").toUpperCase()), url, this);
			method.request.parameters.addAll(params);
			read(m.element("request"), method.request);
			read(m.element("response"), method.response);
			methods.put(m.attributeValue("id"), method);
		}
		for (Element child : children(resource, "resource")) {
			addResource(child, url, params);
		}
	}

	private void read(Element message, WadlMessage target) throws RTXException {
		addParameters(message, target.parameters);
		for (Element r : children(message, "representation")) {
			XmlSchemaElement element = null;
			String name = r.attributeValue("element");
			if (!StringUtils.isBlank(name)) {
				String prefix = name.indexOf(':') > 0 ? StringUtils.substringBefore(name, ":") : "";
				String uri = r.getNamespaceForPrefix(prefix) == null ? "" : r.getNamespaceForPrefix(prefix).getURI();
				element = schemas.getElementByQName(new QName(uri, name.substring(name.indexOf(':') + 1)));
				if (element == null) {
					throw new RTXException("Unknown schema element " + name);
				}
			}
			target.representations.add(new WadlRepresentation(ContentType.of(r.attributeValue("mediaType")), element));
		}
	}

	private static void addParameters(Element parent, List<WadlParameter> target) {
		for (Element p : children(parent, "param")) {
			String name = p.attributeValue("name");
			target.add(new WadlParameter(name, p.attributeValue("id", name), ParameterStyle.valueOf(p.attributeValue("style").toUpperCase())));
		}
	}

	/** The child elements with the local name (dom4j matches any namespace); none for a null parent. */
	@SuppressWarnings("unchecked")
	private static List<Element> children(Element parent, String localName) {
		return parent == null ? new ArrayList<Element>() : (List<Element>) parent.elements(localName);
	}
}
