/*
 * Runs an XML transformation as an operation. execute takes its input document from request-scope
 * context values keyed by the service id: either one document, or several merged under a new root
 * element. Named input parameters are read from the context in the same way and passed to the
 * transformer. The output document and every output parameter go into an AdapterBean; any failure
 * is recorded there with an error code rather than thrown.
 */
package com.cyderex.components.web.ws;

import com.cyderex.components.web.ws.beans.AdapterBean;
import com.cyderex.log.LogUtils;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.xml.XMLTransformer;
import com.cyderex.rtx.xml.XMLUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.Element;

public class AdapterService extends AbstractService implements
		OperationService {

	private final XMLTransformer transformer;

	private final List<String> inputParameters;

	/**
	 * At least 1: a missing or unparsable InputDocCount gives 1, and zero or a negative number is
	 * raised to 1, so "3" gives 3 and "0" gives 1.
	 */
	private final int inputDocCount;

	public AdapterService(String id, RTXManager rtx, Element descr)
			throws RTXException {
		super(id, rtx, descr);
		String inputDocCountString = DescriptorHelper.getChildValue(descr,
				"InputDocCount", false, this);
		try {
			inputDocCount = Math.max(NumberUtils.toInt(inputDocCountString, 1),
					1);
		} catch (Throwable e) {
			logError("Wrong input document cound value", e);
			throw new RTXException("Wrong input document count value", e);
		}

		// The transformer is built once from the Transformer child and reused on every call.
		transformer = new XMLTransformer(DescriptorHelper.getChildValue(descr,
				"Transformer", false, this), rtx);
		List<?> inputParameterList = descr
				.selectNodes("InputParameters/InputParameter");
		List<String> tempInputParameters = new ArrayList<String>();
		for (int i = 0; i < inputParameterList.size(); i++) {
			// Each InputParameter element's text is a parameter name; execute looks it up in
			// context as "<id>.<name>".
			tempInputParameters.add(((Element) inputParameterList.get(i))
					.valueOf("."));
		}
		inputParameters = Collections.unmodifiableList(tempInputParameters);
	}

	public Object execute(NavigationContext context) throws RTXException {
		AdapterBean resultBean = new AdapterBean();
		try {
			Document inputDoc = null;

			// Multi-document mode reads "<id>.inputDocument1" up to "<id>.inputDocumentN". A
			// Document is reduced to its root element, each element is copied under a new "root",
			// and null or non-element entries are skipped, so root may hold fewer than N children.
			if (this.inputDocCount != 1) {
				inputDoc = XMLUtils.newDocument();
				Element root = inputDoc.addElement("root");
				for (int i = 1; i <= inputDocCount; i++) {
					Branch childBranch = (Branch) context.get(new StringBuilder(
							String.valueOf(getId()))
							.append(".inputDocument").append(i).toString(),
							Scope.REQUEST);
					if (childBranch instanceof Document)
						childBranch = ((Document) childBranch).getRootElement();
					if (childBranch instanceof Element) {
						root.add(((Element) childBranch).createCopy());
					}
				}
			} else {
				// Single mode uses the key without a number. A Document is used as it is, an
				// Element is copied into a new document, and a missing value gives an empty
				// document.
				Branch inputBranch = (Branch) context.get(
						new StringBuilder(String.valueOf(getId()))
								.append(".inputDocument").toString(),
						Scope.REQUEST);
				if (inputBranch instanceof Document) {
					inputDoc = (Document) inputBranch;
				} else if (inputBranch instanceof Element) {
					inputDoc = XMLUtils.newDocument();
					inputDoc.add(((Element) inputBranch).createCopy());
				} else {
					inputDoc = XMLUtils.newDocument();
				}
			}
			if (getLog().isTraceEnabled()) {
				logTrace(new StringBuilder()
						.append("Input document: ")
						.append(SystemUtils.LINE_SEPARATOR)
						.append(XMLUtils.toString(inputDoc)).toString());
			}
			Map<String, Object> trInputs = new HashMap<String, Object>();
			for (int i = 0; i < inputParameters.size(); i++) {
				Object value = context.get(
						new StringBuilder(String.valueOf(getId()))
								.append(".").append(inputParameters.get(i))
								.toString(), Scope.REQUEST);
				// Null context values are left out of the map, so the transformer sees those
				// parameters as absent.
				if (value != null) {
					trInputs.put(inputParameters.get(i), value);
				}
			}
			XMLTransformer.Result trResult = transformer.transform(
					inputDoc.getDocument(), trInputs, this, context);
			Document outputDoc = trResult.getDocument();
			resultBean.put("xmlDocument", outputDoc);
			if (getLog().isTraceEnabled()) {
				logTrace(new StringBuilder().append("Output document: ")
						.append(SystemUtils.LINE_SEPARATOR)
						.append(XMLUtils.toString(outputDoc)).toString());
			}
			Map<String, List<Object>> params = trResult.getOutputParameters();
			Iterator<Map.Entry<String, List<Object>>> i = params.entrySet()
					.iterator();
			while (i.hasNext()) {
				Map.Entry<String, List<Object>> param = i.next();
				String name = param.getKey().toString();
				List<Object> valueList = param.getValue();
				// Each output parameter's value list is stored as an array under its name.
				resultBean.setParameterValue(name, valueList.toArray());
				if (getLog().isTraceEnabled()) {
					LogUtils.logTrace(new StringBuilder(String.valueOf(name))
							.append("=").toString(), valueList, 300, this);
				}
			}
			resultBean.setResultCode("success");
			return resultBean;
		} catch (Throwable e) {
			resultBean.setResultCode("error");
			fail("Unable to execute service", e, resultBean);
		}
		return resultBean;
	}

	private void fail(String msg, Throwable t, AdapterBean resultBean) {
		logError(msg, t);
		resultBean.setErrorMessage(new StringBuilder().append('[')
				.append(getId()).append("] ").append(msg).toString());
		resultBean.setException(t);
		resultBean.setResultCode("error");
	}

}
