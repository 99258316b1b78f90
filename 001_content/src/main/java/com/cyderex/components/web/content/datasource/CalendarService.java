/*
 * Feeds a month calendar component. EventCalendarHelper builds the calendar bean with its date
 * cells, and createResultBean queries the rows for the displayed month. It then attaches to each
 * date cell the rows whose date attribute falls on that day. The month's first and last day are
 * put into request scope under the service id with ".gteq" and ".lteq" before the query runs.
 * getResultBean localizes the bean each time it is read, and computeParameterValue exposes only
 * the current date.
 */
package com.cyderex.components.web.content.datasource;

import com.cyderex.components.web.content.DateBean;
import com.cyderex.components.web.content.EventCalendarHelper;
import com.cyderex.data.ds.DataSourceSession;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.query.Queries;
import com.cyderex.data.query.QueryContext;
import com.cyderex.data.query.ResultAdapter;
import com.cyderex.data.query.ResultIterator;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.beans.ComponentBean;
import com.cyderex.rtx.beans.DefaultViewComponentBean;
import com.cyderex.rtx.beans.ViewComponentBean;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.datasource.ViewComponentDataSourceService;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

/**
 * <p>A calendar data source service.</p>
 * 
 *
 */
public class CalendarService extends ViewComponentDataSourceService {

	/**
	 * Attribute of each result row that holds the event's date, matched against each calendar
	 * cell.
	 */
	private final AttributeModel dateAttribute;

	private final EventCalendarHelper calendarHelper;

	public CalendarService(String id, RTXManager rtx, Element descr)
    throws RTXException {
        super(id, rtx, descr);
        
        // Only the exact string "true" enables the short forms; any other value or case leaves
        // them off.
        boolean shortMonths = "true".equals(DescriptorHelper.getChildValue(descr, "ShortMonths", true, this));
        boolean shortWeekdays = "true".equals(DescriptorHelper.getChildValue(descr, "ShortWeekdays", true, this));
        // Falls back to 5 when YearsBlockSize is missing or not an integer.
        int numberOfYears = NumberUtils.toInt(DescriptorHelper.getChildValue(descr, "YearsBlockSize", true, this), 5);
        this.calendarHelper = new EventCalendarHelper(getId(), shortMonths, shortWeekdays, numberOfYears);
        
        this.dateAttribute = domainModel.getAttributeModel(DescriptorHelper.getChildValue(descr, "DateAttribute", true, this));
	}

	@Override
	protected ViewComponentBean getResultBean(NavigationContext context) throws RTXException {
		ViewComponentBean bean = super.getResultBean(context);
		// Localization runs on every read of the bean, so it is applied for the current context
		// each time.
		if(bean instanceof ComponentBean) {
		    this.calendarHelper.localizeCalendarBean((ComponentBean)bean, context, this);
		}
		return bean;
	}

	/**
	 * @see Service#computeParameterValue(String,
	 *      NavigationContext)
	 */
	public Object computeParameterValue(String outputParamName,
			NavigationContext context) throws RTXException {
		ViewComponentBean bean = this.getResultBean(context);
		// "date[].date" is the only output parameter served; every other name yields null.
		if(bean != null && "date[].date".equals(outputParamName)) {
		    return BeanHelper.getBeanProperty(bean, "currentDate", this);
		}
		return null;
	}

	@Override
	public DefaultViewComponentBean createResultBean(NavigationContext context) throws RTXException {
		DefaultViewComponentBean bean = this.calendarHelper.createCalendarBean(context);
		DataSourceSession dataSourceSession = null;
		try {
			QueryContext queryContext = createQueryContext(context);
			if (Queries.isEmptyPolicyApplicable(query, queryContext,
					domainModel)) {
				bean.setDataSize(0);
				return bean;
			}

			GregorianCalendar calendar = (GregorianCalendar) bean
					.get("calendar");
			int year = ((Integer) bean.get("currentYear"))
					.intValue();
			// The stored month is 0-based, so 1 is added. For example, 0 becomes 1 and is printed
			// as "01".
			int month = ((Integer) bean.get("currentMonth"))
					.intValue() + 1;
			int maxDay = calendar.getActualMaximum(Calendar.DATE);

			// With month 2 and maxDay 29, this builds "yyyy-02-01" and "yyyy-02-29". Zero-padding
			// only the month is enough for Date.valueOf, which also accepts single-digit parts.
			String firstDay = year + "-" + (month < 10 ? "0" : "") + month
					+ "-01";
			String lastDay = year + "-" + (month < 10 ? "0" : "") + month + "-"
					+ maxDay;

			// The month bounds are set in request scope under "<id>.gteq" and "<id>.lteq" before
			// the session is opened and the query is iterated.
			context.set(getId() + ".gteq", Date.valueOf(firstDay),
					Scope.REQUEST);
			context.set(getId() + ".lteq", Date.valueOf(lastDay),
					Scope.REQUEST);

			dataSourceSession = this.getDataSource().openSession();
			ResultIterator<Object> resultIterator = dataSourceSession.iterate(query,
					queryContext);
			// An empty month returns the calendar bean without any data entries on it or on its
			// date cells.
			if (!resultIterator.hasNext()) {
				return bean;
			}
			
			List<Map<Object, Object>> data = ResultAdapter.toMapList(resultIterator);
			bean.put("data", data);
			bean.put("dataSize", new Integer(data.size()));
			logKeys("", data, classModel, context);
			DateBean[] eventCalendarArray = (DateBean[]) bean
					.get("date");
			// Nested scan: each date cell checks every row. A cell with no match gets dataSize 0
			// and an empty array.
			for (int i = 0; i < eventCalendarArray.length; i++) {
				DateBean dateBean = eventCalendarArray[i];
				Date date = dateBean.getDate();
				List<Object> dateData = new ArrayList<>();
				for (int j = 0; j < data.size(); j++) {
					Object rowBean = data.get(j);
					Object eventDate = BeanHelper.getBeanProperty(rowBean, this.dateAttribute.getPropertyName(), this);
					
					// java.sql.Date.toString gives yyyy-mm-dd, so the days are compared as text.
					// Values of any type other than java.sql.Date or Timestamp never match a cell.
					if(eventDate instanceof Date) {
					    if (date.toString().equals(eventDate.toString())) {
					        dateData.add(rowBean);
					    }
					} else if(eventDate instanceof Timestamp) {
					    //to avoid the logic involved in "equals" between a sql.Date 
					    //and a sql.Timestamp we convert the timestamp in sql.date and ignore hrs, min and secs
						eventDate = new java.sql.Date(((Timestamp)eventDate).getTime());
						// The converted date's toString uses the JVM default time zone, so a
						// timestamp shortly after midnight is matched by its local day.
						if (date.toString().equals(eventDate.toString())) {
	                        dateData.add(rowBean);
	                      }
					}
				}
				dateBean.setDataSize(dateData.size());
				dateBean.setData(dateData.toArray());
			}
		} catch (Throwable e) {
			logError("Could not execute calendar view component service", e);
			throw new RTXException("Could not execute calendar view component service", e);
		} finally {
			closeSession(dataSourceSession);
		}
		return bean;
	}
}
