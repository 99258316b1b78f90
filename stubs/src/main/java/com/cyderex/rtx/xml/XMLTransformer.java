// Stand-in for the platform class com.cyderex.rtx.xml.XMLTransformer.
package com.cyderex.rtx.xml;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.core.AbstractService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;

/**
 * A named XSLT transformation, loaded from the application resources (the name is the resource path; a
 * blank name is the identity transformation). The inputs become XSLT parameters. Elements
 * {@value #OUTPUT_NS}:param with a "name" attribute in the output are taken out of the document and
 * returned as output parameters (their child element, else their text), in document order.
 */
public class XMLTransformer {

	public static final String OUTPUT_NS = "urn:rtx:transformer-output";

	private final String name;
	private final Templates templates;

	public XMLTransformer(String name, RTXManager manager) throws RTXException {
		this.name = name;
		if (StringUtils.isBlank(name)) {
			templates = null;
			return;
		}
		InputStream in = null;
		try {
			in = manager.getResourceStream(name);
			if (in == null) {
				throw new RTXException("Transformer resource not found: " + name);
			}
			templates = TransformerFactory.newInstance().newTemplates(new StreamSource(in, name));
		} catch (RTXException e) {
			throw e;
		} catch (Exception e) {
			throw new RTXException("Unable to load the transformer " + name, e);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	public Result transform(Document input, Map<String, Object> inputs, AbstractService owner,
			NavigationContext context) throws RTXException {
		try {
			Transformer transformer = templates == null ? TransformerFactory.newInstance().newTransformer()
					: templates.newTransformer();
			for (Map.Entry<String, Object> entry : inputs.entrySet()) {
				Object value = entry.getValue();
				if (!(value instanceof Number || value instanceof Boolean)) {
					value = BeanHelper.asString(value);
				}
				transformer.setParameter(entry.getKey(), value);
			}
			DocumentResult result = new DocumentResult();
			transformer.transform(new DocumentSource(input), result);
			Document output = result.getDocument();
			Map<String, List<Object>> params = new LinkedHashMap<String, List<Object>>();
			for (Object node : output.selectNodes("//*[local-name()='param' and namespace-uri()='" + OUTPUT_NS + "']")) {
				Element param = (Element) node;
				String paramName = param.attributeValue("name");
				List<Object> values = params.get(paramName);
				if (values == null) {
					values = new ArrayList<Object>();
					params.put(paramName, values);
				}
				List<?> children = param.elements();
				values.add(children.isEmpty() ? param.getText() : ((Element) children.get(0)).createCopy());
				param.detach();
			}
			return new Result(output, params);
		} catch (Exception e) {
			throw new RTXException("Unable to run the transformer " + name, e);
		}
	}

	public static class Result {
		private final Document document;
		private final Map<String, List<Object>> outputParameters;

		Result(Document document, Map<String, List<Object>> outputParameters) {
			this.document = document;
			this.outputParameters = outputParameters;
		}

		public Document getDocument() {
			return document;
		}

		public Map<String, List<Object>> getOutputParameters() {
			return outputParameters;
		}
	}
}
