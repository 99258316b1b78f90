/*
 * Checks one request value, "<id>.isnotnull", and returns a bean with result code "success" when
 * it holds something and "error" otherwise, always storing the inspected value under "inputValue".
 * A value counts as missing when it is null, an empty array or an array of only nulls. When
 * EmptyStringAsNull is set, an empty string and an array of only nulls and empty strings count as
 * missing too.
 */
package com.cyderex.components.web.controlflow;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.DefaultOperationBean;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.DescriptorHelper;

import java.util.Arrays;

import org.dom4j.Element;

public class IsNotNullService extends AbstractService implements
		OperationService {

	/**
	 * Only the exact descriptor text "true" turns this on; any other text or a missing element
	 * leaves empty strings counted as present.
	 */
	private final boolean emptyStringAsNull;

	public IsNotNullService(String id, RTXManager manager, Element descr)
			throws RTXException {
		super(id, manager, descr);
		this.emptyStringAsNull = "true".equals(DescriptorHelper.getChildValue(descr, "EmptyStringAsNull", false, this));
	}

	public Object execute(NavigationContext context) throws RTXException {
		DefaultOperationBean bean = new DefaultOperationBean();
		Object value = context.get(getId() + ".isnotnull", Scope.REQUEST);

		if (value instanceof Object[]) {
			if (getLog().isDebugEnabled()) {
				logDebug("Input: " + Arrays.asList((Object[])value));
			}
			Object[] array = (Object[]) value;
			if (array.length == 0) {
				bean.setResultCode("error");
			} else if (allNulls(array)) {
				bean.setResultCode("error");
			} else if(emptyStringAsNull && allEmptyStringsOrNulls(array)) {
				bean.setResultCode("error");
			} else {
				bean.setResultCode("success");
			}
		} else if (value == null) {
			logDebug("Input: null");
			bean.setResultCode("error");
		} else if(emptyStringAsNull && "".equals(value.toString())) {
			logDebug("Input: " + value);
			bean.setResultCode("error");
		} else {
			logDebug("Input: " + value);
			bean.setResultCode("success");
		}
		bean.put("inputValue", value);
		return bean;
	}

	private boolean allNulls(Object[] array) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] != null) {
				return false;
			}
		}
		return true;
	}
	
	private boolean allEmptyStringsOrNulls(Object[] array) {
		for (int i = 0; i < array.length; i++) {
			// The test compares toString with "", so any element whose string form is empty counts
			// as empty, not only String instances.
			if (array[i] != null && !"".equals(array[i].toString())) {
				return false;
			}
		}
		return true;
	}
}
