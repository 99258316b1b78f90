/*
 * Builds a TimeBean from a calendar taken from the request's time, date or timestamp input, read
 * under this service's id; the first non-empty one wins, in that order, and with none the current
 * time is kept. Parse or read failures are logged, then either turned into an error bean or
 * rethrown wrapped in an RTXException.
 */
package com.cyderex.components.web.utility;

import com.cyderex.components.web.utility.beans.TimeBean;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.HybridComponentBean;
import com.cyderex.rtx.components.AbstractViewComponentService;
import com.cyderex.rtx.components.OperationService;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * This web component service returns a time, parsed from its inputs or the
 * current one.
 */
public class TimeService extends AbstractViewComponentService implements
		OperationService {

	/**
	 * The component service constructor.
	 * 
	 * @param id
	 *            service id
	 * @param rtx
	 *            RTX manager
	 * @param descr
	 *            service descriptor
	 */
	public TimeService(String id, RTXManager rtx, Element descr) {
		super(id, rtx, descr);
	}

	@Override
	public HybridComponentBean createResultBean(NavigationContext context)
			throws RTXException {
		// Starts at the current instant; it stays unchanged only when all three inputs are empty.
		Calendar calendar = Calendar.getInstance();

		try {
			String inputTime = context.getString(getId() + ".time",
					Scope.REQUEST);
			String inputDate = context.getString(getId() + ".date",
					Scope.REQUEST);
			String inputTimestamp = context.getString(getId() + ".timeStamp",
					Scope.REQUEST);

			if (!StringUtils.isEmpty(inputTime)) {
				logDebug("Input Time = '" + inputTime + "'");
				SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss");
				// Only the clock fields are parsed, so "14:30:00" gives 14:30 on 1 January 1970 in
				// the default time zone.
				calendar.setTime(fmt.parse(inputTime));
			} else if (!StringUtils.isEmpty(inputDate)) {
				logDebug("Input Date = '" + inputDate + "'");
				SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
				// The time of day is midnight, since the pattern has no clock fields.
				calendar.setTime(fmt.parse(inputDate));
			} else if (!StringUtils.isEmpty(inputTimestamp)) {
				logDebug("Input Time Stamp = '" + inputTimestamp + "'");
				SimpleDateFormat fmt = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				calendar.setTime(fmt.parse(inputTimestamp));
			} else {
				logDebug("Current timestamp = '"
						+ new Timestamp(calendar.getTimeInMillis()) + "'");
			}

		} catch (Throwable e) {
			logError("Could not execute time component service", e);
			// When this request flag is true, the failure is reported through the result code
			// "error" rather than thrown.
			if (context.getBoolean("com.cyderex.rtx.IN_OPERATION", Scope.REQUEST)) {
				HybridComponentBean bean = new HybridComponentBean();
				bean.setResultCode("error");
				return bean;
			} else {
				throw new RTXException(e);
			}
		}

		// Reached only after successful parsing or when no input was given.
		return new TimeBean(calendar);
	}
}
