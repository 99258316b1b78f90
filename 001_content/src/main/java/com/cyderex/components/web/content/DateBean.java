package com.cyderex.components.web.content;

import java.sql.Date;

/**
 * One day of a calendar bean: the date, and the rows that fall on that day with their count.
 */
public class DateBean {

	private Date date;
	private Object[] data;
	private int dataSize;

	public Date getDate() {
		return this.date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Object[] getData() {
		return this.data;
	}

	public void setData(Object[] data) {
		this.data = data;
	}

	public int getDataSize() {
		return this.dataSize;
	}

	public void setDataSize(int dataSize) {
		this.dataSize = dataSize;
	}

}
