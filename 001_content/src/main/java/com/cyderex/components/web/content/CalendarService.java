/*
 * Calendar view component that delegates bean construction and localization to an
 * EventCalendarHelper configured from the descriptor. Every result bean fetched through
 * getResultBean is localized by the helper before use, and computeParameterValue reads output
 * parameters from that bean by property name.
 */
package com.cyderex.components.web.content;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.beans.DefaultViewComponentBean;
import com.cyderex.rtx.beans.ViewComponentBean;
import com.cyderex.rtx.components.AbstractViewComponentService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.core.DescriptorHelper;

import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

public class CalendarService extends AbstractViewComponentService {
	
	private final EventCalendarHelper calendarHelper; 
			
	public CalendarService(String id, RTXManager rtx, Element descr) throws RTXException {
		super(id, rtx, descr);
		
        boolean shortMonths = "true".equals(DescriptorHelper.getChildValue(descr, "ShortMonths", true, this));
        boolean shortWeekdays = "true".equals(DescriptorHelper.getChildValue(descr, "ShortWeekdays", true, this));
        // YearsBlockSize falls back to 5 when absent or not a valid integer.
        int numberOfYears = NumberUtils.toInt(DescriptorHelper.getChildValue(descr, "YearsBlockSize", true, this), 5);
        
        calendarHelper = new EventCalendarHelper(getId(), shortMonths, shortWeekdays, numberOfYears);
	}
	
	@Override
	protected ViewComponentBean getResultBean(NavigationContext context)
			throws RTXException {
		// Localization runs on each fetch, after the superclass has supplied the bean.
		ViewComponentBean bean = super.getResultBean(context);
		calendarHelper.localizeCalendarBean((DefaultViewComponentBean) bean, context, this);
		return bean;
	}

	public Object computeParameterValue(String outputParamName, NavigationContext context) throws RTXException {
		ViewComponentBean bean = getResultBean(context);
		if (bean == null) {
			return null;
		} else {
			// The "date[].date" output parameter is served from the bean's "currentDate" property;
			// every other name is read as a property directly.
			if ("date[].date".equals(outputParamName)) {
				outputParamName = "currentDate";
			}
			return BeanHelper.getBeanProperty(bean, outputParamName, this);
		}
	}
	
	@Override
	public DefaultViewComponentBean createResultBean(NavigationContext context) throws RTXException {
		return calendarHelper.createCalendarBean(context);
	}
}
