/*
 * Runs TimeService with both a date and a time stamp given, checks which one wins, then checks
 * that a badly formatted date makes the run end in error.
 */
package com.cyderex.components.web.utility;

import static org.junit.Assert.assertEquals;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.HybridComponentBean;
import com.cyderex.rtx.context.DefaultNavigationContext;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.ScopedContext;

import java.io.File;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.junit.Test;

public class TimeServiceTest {

	@Test
	public void returnsTheFirstGivenInputAndErrorsOnABadOne() throws Exception {
		RTXManager manager = new RTXManager(new File("target"));
		TimeService service = new TimeService("t", manager, DocumentHelper.parseText("<TimeService/>").getRootElement());
		Map<String, Object> params = new HashMap<String, Object>();
		// Both date and timeStamp are given, and the result follows date. The leap day is
		// accepted.
		params.put("t.date", "2024-02-29");
		params.put("t.timeStamp", "2001-01-01 10:00:00");
		NavigationContext context = new DefaultNavigationContext(manager, params, new ScopedContext());

		HybridComponentBean bean = (HybridComponentBean) service.execute(context);
		// The data is the time stamp at midnight of that date, and the date output prints in
		// yyyy-MM-dd form.
		assertEquals(Timestamp.valueOf("2024-02-29 00:00:00"), bean.getData());
		assertEquals("2024-02-29", String.valueOf(service.computeParameterValue("date", context)));

		// A date in another pattern does not fall back to the valid timeStamp, so the run ends
		// with result code error. A fresh context keeps nothing from the first run.
		params.put("t.date", "29.02.2024");
		bean = (HybridComponentBean) service.execute(new DefaultNavigationContext(manager, params, new ScopedContext()));
		assertEquals("error", bean.getResultCode());
	}
}
