package com.cyderex.components.web.utility.beans;

import com.cyderex.rtx.beans.HybridComponentBean;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * The result of TimeService: one instant as "time" (java.sql.Time), "date" (java.sql.Date) and
 * "timeStamp" (java.sql.Timestamp), named like the service's inputs; the data is the time stamp.
 */
public class TimeBean extends HybridComponentBean {

	private static final long serialVersionUID = 1L;

	public TimeBean(Calendar calendar) {
		long millis = calendar.getTimeInMillis();
		Timestamp timeStamp = new Timestamp(millis);
		put("time", new Time(millis));
		put("date", new Date(millis));
		put("timeStamp", timeStamp);
		setData(timeStamp);
		setDataSize(1);
	}
}
