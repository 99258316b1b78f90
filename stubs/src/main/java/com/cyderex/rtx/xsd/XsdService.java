// Stand-in for the platform class com.cyderex.rtx.xsd.XsdService.
package com.cyderex.rtx.xsd;

import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.xsd.SchemaElements;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.XsdPath;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.ws.commons.schema.XmlSchemaElement;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * The application's XML Schemas (service "_xsd"). Every file &lt;appFolder&gt;/xsd/&lt;id&gt;.xsd is the
 * provider &lt;id&gt;. The optional file xsd/mapping.xml maps domain classes to a global element of a
 * provider, and their attributes and roles to a path of element names (an XSD attribute as
 * "@name") below it:
 *
 * <pre>
 * &lt;XsdMapping&gt;
 *   &lt;Class id="v_user" provider="v_user" element="user"&gt;
 *     &lt;Attribute id="v_user_email" path="email"/&gt;
 *     &lt;Attribute id="v_user_active" path="@active" true="Y" false="N"/&gt;
 *     &lt;Role id="v_user2group" path="group"/&gt;
 *   &lt;/Class&gt;
 * &lt;/XsdMapping&gt;
 * </pre>
 */
public class XsdService implements Service {

	private final RTXManager manager;

	private Map<String, XsdProvider> providers;

	/** class id -> {provider id, element name}; attribute or role id -> {class id, path, true, false}. */
	private final Map<String, String[]> classes = new HashMap<String, String[]>();

	private final Map<String, String[]> members = new HashMap<String, String[]>();

	public XsdService(RTXManager manager) {
		this.manager = manager;
	}

	public static XsdService get(RTXManager manager) throws RTXException {
		return manager.getService("_xsd", XsdService.class);
	}

	public static XsdService get(Service owner) throws RTXException {
		return get(owner.getManager());
	}

	public String getId() {
		return "_xsd";
	}

	public String getName() {
		return getId();
	}

	public RTXManager getManager() {
		return manager;
	}

	public <T> T getAdapter(Class<T> type) {
		return type.isInstance(this) ? type.cast(this) : null;
	}

	private synchronized Map<String, XsdProvider> providers() {
		if (providers == null) {
			providers = new HashMap<String, XsdProvider>();
			File dir = new File(manager.getAppFolder(), "xsd");
			File[] files = dir.listFiles();
			try {
				for (int i = 0; files != null && i < files.length; i++) {
					if (files[i].getName().endsWith(".xsd")) {
						String id = files[i].getName().substring(0, files[i].getName().length() - 4);
						providers.put(id, new XsdProvider(id, files[i]));
					}
				}
				File mapping = new File(dir, "mapping.xml");
				if (mapping.isFile()) {
					Document doc = new SAXReader().read(mapping);
					for (Object c : doc.getRootElement().elements("Class")) {
						Element ce = (Element) c;
						String classId = ce.attributeValue("id");
						classes.put(classId, new String[] { ce.attributeValue("provider"), ce.attributeValue("element") });
						for (Object m : ce.elements()) {
							Element me = (Element) m;
							members.put(me.attributeValue("id"), new String[] { classId, me.attributeValue("path"),
									me.attributeValue("true"), me.attributeValue("false") });
						}
					}
				}
			} catch (Exception e) {
				throw new IllegalStateException("Unable to read the XML Schemas of " + dir, e);
			}
		}
		return providers;
	}

	/** The provider with the given id, or null. */
	public XsdProvider getXsdProviderById(String id) {
		return providers().get(id);
	}

	/** The provider of a class's schema, or null when the class is not mapped. */
	public XsdProvider getClassXsdProviderById(String classId) {
		String[] c = mapped(classes, classId);
		return c == null ? null : providers().get(c[0]);
	}

	/** The global element a class is mapped to, or null. */
	public XmlSchemaObject getClassXmlSchemaObject(String classId) {
		XsdProvider provider = getClassXsdProviderById(classId);
		return provider == null ? null : provider.getXmlSchemaObjectProvider().getXmlSchemaObject(classes.get(classId)[1]);
	}

	public XsdPath getAttributeXsdPath(String attributeId) {
		return getXsdPath(attributeId);
	}

	public XsdPath getAssociationRoleXsdPath(String roleId) {
		return getXsdPath(roleId);
	}

	/** The local name of the schema object an attribute or role is mapped to; "" when not mapped. */
	public String getMappingName(String attributeOrRoleId) {
		XsdPath path = getXsdPath(attributeOrRoleId);
		String name = path == null ? null : XsdHelper.getName(path.lastSegment);
		return name == null ? "" : name;
	}

	/** The texts a boolean attribute is written with (true first), or null. */
	public ImmutablePair<String, String> getBooleanAttributeValues(String attributeId) {
		String[] m = mapped(members, attributeId);
		return m == null || m[2] == null || m[3] == null ? null : new ImmutablePair<String, String>(m[2], m[3]);
	}

	private String[] mapped(Map<String, String[]> map, String id) {
		providers();
		return map.get(id);
	}

	/** The path from the class element down to the mapped object, or null when unmapped or not found. */
	private XsdPath getXsdPath(String memberId) {
		String[] m = mapped(members, memberId);
		if (m == null || m[1] == null) {
			return null;
		}
		XmlSchemaObject root = getClassXmlSchemaObject(m[0]);
		if (root == null) {
			return null;
		}
		org.apache.ws.commons.schema.XmlSchemaCollection schemas = getClassXsdProviderById(m[0]).getXmlSchemas()
				.getTarget();
		org.apache.ws.commons.schema.XmlSchemaObject current = root.getTarget();
		for (String step : m[1].split("/")) {
			current = child(current, step, schemas);
			if (current == null) {
				return null;
			}
		}
		return new XsdPath(XmlSchemaObject.wrap(current));
	}

	/** The child element (or, for "@name", attribute) of an element, following refs and named types. */
	private static org.apache.ws.commons.schema.XmlSchemaObject child(org.apache.ws.commons.schema.XmlSchemaObject parent,
			String name, org.apache.ws.commons.schema.XmlSchemaCollection schemas) {
		if (!(parent instanceof XmlSchemaElement)) {
			return null;
		}
		XmlSchemaElement e = (XmlSchemaElement) parent;
		if (name.startsWith("@")) {
			for (org.apache.ws.commons.schema.XmlSchemaAttribute a : SchemaElements.attributes(e, schemas)) {
				if (name.substring(1).equals(a.getName())) {
					return a;
				}
			}
			return null;
		}
		for (XmlSchemaElement c : SchemaElements.children(e, schemas)) {
			XmlSchemaElement resolved = SchemaElements.resolve(c, schemas);
			if (name.equals(resolved.getName())) {
				return resolved;
			}
		}
		return null;
	}

	/** The global element a body parameter names: its mapping, else its local name (added by H for 007_ws). */
	private static XmlSchemaElement parameterElement(XsdProvider provider, org.dom4j.QName name, String mapping) throws RTXException {
		String local = mapping == null || mapping.length() == 0 ? name.getName() : mapping;
		XmlSchemaObject element = provider.getXmlSchemaObjectProvider().getXmlSchemaObject(local);
		if (element == null) {
			throw new RTXException("No global element '" + local + "' in the schema " + provider.getId());
		}
		return (XmlSchemaElement) element.getTarget();
	}

	public static com.cyderex.xsd.xml.XmlDocumentBuilder createXmlDocumentBuilder(XsdProvider provider, org.dom4j.QName name,
			String mapping) throws RTXException {
		return new com.cyderex.xsd.xml.XmlDocumentBuilder(parameterElement(provider, name, mapping), provider.getXmlSchemas().getTarget());
	}

	public static com.cyderex.xsd.json.JsonDocumentBuilder createJsonDocumentBuilder(XsdProvider provider, org.dom4j.QName name,
			String mapping, boolean arrayItem, int minCard) throws RTXException {
		return new com.cyderex.xsd.json.JsonDocumentBuilder(parameterElement(provider, name, mapping), provider.getXmlSchemas().getTarget(),
				arrayItem, minCard);
	}

	public static com.cyderex.xsd.xml.XmlDocumentReader createXmlDocumentReader(XsdProvider provider, org.dom4j.QName name,
			String mapping) throws RTXException {
		return new com.cyderex.xsd.xml.XmlDocumentReader(parameterElement(provider, name, mapping), provider.getXmlSchemas().getTarget());
	}

	public static com.cyderex.xsd.json.JsonDocumentReader createJsonDocumentReader(XsdProvider provider, org.dom4j.QName name,
			String mapping) throws RTXException {
		return new com.cyderex.xsd.json.JsonDocumentReader(parameterElement(provider, name, mapping), provider.getXmlSchemas().getTarget());
	}
}
