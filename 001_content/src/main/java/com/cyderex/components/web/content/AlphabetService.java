/*
 * Builds an index bar for letter-based browsing: createResultBean emits one entry per letter A to
 * Z holding its upper- and lower-case form, then optional digit entries and one "#" entry grouping
 * the configured special characters. computeParameterValue reads that bean back and publishes the
 * first non-empty letter group to request scope.
 */
package com.cyderex.components.web.content;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.beans.DefaultViewComponentBean;
import com.cyderex.rtx.components.AbstractViewComponentService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.DescriptorHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class AlphabetService extends AbstractViewComponentService {
	protected final boolean useNumbers;
	protected final String specialCharacters;

	public AlphabetService(String id, RTXManager rtx, Element descr) throws RTXException {
		super(id, rtx, descr);
		// UseNumbers and SpecialCharacters are optional descriptor children; a missing UseNumbers
		// yields false.
		this.useNumbers = BooleanUtils.toBoolean(DescriptorHelper.getChildValue(descr, "UseNumbers", false, this));
		this.specialCharacters = DescriptorHelper.getChildValue(descr, "SpecialCharacters", false, this);
	}

	public Object computeParameterValue(String outputParamName, NavigationContext context) throws RTXException {
		Object componentBean = getResultBean(context);
		if (componentBean != null) {
			List<?> data = (List<?>) BeanHelper.getBeanProperty(componentBean, "data", this);
			if (data == null || data.isEmpty()) {
				return null;
			}

			// Scans entries in order and stops at the first with a non-empty "letter" array, which
			// it also stores in request scope under "letter".
			for (int i = 0; i < data.size(); i++) {
				String[] chars = (String[]) BeanHelper.getBeanProperty(data.get(i), "letter", this);
				if (chars.length > 0) {
					context.set("letter", chars, Scope.REQUEST);
					return chars;
				}
			}
		}
		return null;
	}

	@Override
	public DefaultViewComponentBean createResultBean(NavigationContext context) throws RTXException {
		DefaultViewComponentBean bean = new DefaultViewComponentBean();
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

		Map<String, Object> letterBean;
		for (char c = 'A'; c <= 'Z'; c++) {
			letterBean = new HashMap<String, Object>();
			letterBean.put("letterChar", new Character(c));
			letterBean.put(
					"letter",
					new String[] { Character.toString(c),
							Character.toString(Character.toLowerCase(c)) });
			data.add(letterBean);
		}

		if (this.useNumbers) {
			for (char c = '0'; c <= '9'; c++) {
				letterBean = new HashMap<String, Object>();
				letterBean.put("letterChar", new Character(c));
				letterBean.put("letter", new String[] { Character.toString(c) });
				data.add(letterBean);
			}
		}

		// All special characters share one "#" entry; the TreeSet drops duplicates and sorts them,
		// so "%#%&" gives ["#","%","&"].
		if (!StringUtils.isBlank(this.specialCharacters)) {
			letterBean = new HashMap<String, Object>();
			Set<String> charSet = new TreeSet<String>();
			char chars[] = this.specialCharacters.toCharArray();
			for (int i = 0; i < chars.length; i++)
				charSet.add(Character.toString(chars[i]));

			letterBean.put("letterChar", new Character('#'));
			letterBean.put("letter", new ArrayList<String>(charSet).toArray(ArrayUtils.EMPTY_STRING_ARRAY));
			data.add(letterBean);
		}

		bean.setData(data);
		bean.setDataSize(data.size());
		return bean;
	}

}
