/*
 * Tests the view components that run without stored rows: alphabet, calendar, message and no-op.
 * It also supplies the descr and request helpers that the other test classes use to build
 * descriptors and requests. request turns alternating name/value arguments into a request map over
 * a fresh ScopedContext. When a form bean is given, request stores it in request scope as the page
 * form bean.
 */
package com.cyderex.components.web.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.beans.DefaultViewComponentBean;
import com.cyderex.rtx.beans.FormBean;
import com.cyderex.rtx.context.DefaultNavigationContext;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.context.ScopedContext;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

public class ContentServicesTest {

	private final RTXManager manager = new RTXManager(new File("src/test/resources/app"));

	static Element descr(String xml) throws Exception {
		// Parses the XML text and returns its root element, which is the descriptor every service
		// constructor here takes. Malformed text throws a dom4j DocumentException.
		return DocumentHelper.parseText(xml).getRootElement();
	}

	/** A request with the given name/value pairs; a given form bean is its page form bean. */
	public static NavigationContext request(RTXManager manager, FormBean formBean, Object... params) {
		Map<String, Object> map = new HashMap<String, Object>();
		// Even indexes are names and odd indexes are their values. A repeated name keeps its last
		// value, because HashMap.put replaces the earlier one.
		for (int i = 0; i < params.length; i += 2) {
			map.put((String) params[i], params[i + 1]);
		}
		// Each call gets its own ScopedContext, so nothing set in one request is seen by another.
		NavigationContext ctx = new DefaultNavigationContext(manager, map, new ScopedContext());
		if (formBean != null) {
			ctx.set("com.cyderex.rtx.PAGE_FORM_BEAN", formBean, Scope.REQUEST);
		}
		return ctx;
	}

	private NavigationContext context(Object... params) {
		return request(manager, null, params);
	}

	@Test
	public void alphabetHasLettersDigitsAndSortedSpecialCharacters() throws Exception {
		// The expected alphabet is 26 letters, 10 digits and one group for the special characters,
		// 37 entries in all. The text _-_ repeats the underscore, yet the last group is expected
		// as - then _, sorted and without the duplicate.
		AlphabetService s = new AlphabetService("abc", manager,
				descr("<C><UseNumbers>true</UseNumbers><SpecialCharacters>_-_</SpecialCharacters></C>"));
		DefaultViewComponentBean bean = (DefaultViewComponentBean) s.execute(context());
		List<?> data = (List<?>) bean.getData();
		assertEquals(37, bean.getDataSize());
		// Index 26 is the first entry after the 26 letters: the digit 0.
		assertArrayEquals(new String[] { "0" }, (String[]) ((Map<?, ?>) data.get(26)).get("letter"));
		assertArrayEquals(new String[] { "-", "_" }, (String[]) ((Map<?, ?>) data.get(36)).get("letter"));
		// With no request value, the letter parameter is expected to be the first group, upper and
		// lower A.
		assertArrayEquals(new String[] { "A", "a" }, (String[]) s.computeParameterValue("letter", context()));
	}

	@Test
	public void calendarShowsTheRequestedMonthWithClampedDay() throws Exception {
		CalendarService s = new CalendarService("cal", manager, descr(
				"<C><ShortMonths>true</ShortMonths><ShortWeekdays>false</ShortWeekdays><YearsBlockSize>4</YearsBlockSize></C>"));
		// currentMonth 1 selects February, so months count from zero here. Day 31 does not exist
		// in February 2024, so the shown month has 29 days, with the last entry at index 28 on 29
		// February.
		NavigationContext ctx = context("cal.inputDate", "2024-03-31", "cal.currentMonth", "1");
		DefaultViewComponentBean bean = (DefaultViewComponentBean) s.execute(ctx);
		DateBean[] days = (DateBean[]) bean.get("date");
		assertEquals(29, days.length);
		assertEquals(java.sql.Date.valueOf("2024-02-29"), days[28].getDate());
		assertArrayEquals(new int[] { 2023, 2022, 2023, 2024, 2025, 2025 }, (int[]) bean.get("years"));
		assertEquals(5, ((int[]) bean.get("daysOfWeek"))[0]); // 1 Feb 2024 was a Thursday
		assertEquals("Feb", ((String[]) bean.get("monthNames"))[1]);
		// date[].date gives back the requested input date, 31 March, not the clamped day.
		assertEquals(java.sql.Date.valueOf("2024-03-31"), s.computeParameterValue("date[].date", ctx));
	}

	@Test
	public void messageFillsPlaceholders() throws Exception {
		// $$user$$ takes the single value of m.user. $$items|; $$ joins the array m.items with the
		// text after the bar, giving pen; ink.
		MessageService inline = new MessageService("m", manager, descr("<C><Message>Hi $$user$$: $$items|; $$</Message></C>"));
		DefaultViewComponentBean bean = inline.execute(context("m.user", "Ada", "m.items", new String[] { "pen", "ink" }));
		assertArrayEquals(new String[] { "Hi Ada: pen; ink" }, (String[]) bean.getData());

		MessageService file = new MessageService("w", manager, descr(
				"<C><MessageFile>messages/welcome.txt</MessageFile><Placeholder id=\"p\" name=\"who\" defValue=\"nobody\"/></C>"));
		// No w.p value is given, so the placeholder who falls back to its defValue, nobody.
		assertArrayEquals(new String[] { "Welcome to the shop, nobody!" }, (String[]) file.execute(context()).getData());
		// shownMessages supplies the message texts themselves, one per entry. Each text is filled
		// with the matching entry of w.p.
		assertArrayEquals(new String[] { "Ada in", "Bob in" }, (String[]) file.computeParameterValue("data",
				context("w.shownMessages", new String[] { "$$who$$ in", "$$who$$ in" }, "w.p", new String[] { "Ada", "Bob" })));
		assertEquals(0, file.computeParameterValue("dataSize", context("w.shownMessages", "$$NULL$$")));
	}

	@Test
	public void noOpGivesNothing() throws Exception {
		NoOpViewComponentService s = new NoOpViewComponentService("n", manager, descr("<C/>"));
		// The no-op service returns null from both execute and computeParameterValue.
		assertNull(s.execute(context()));
		assertNull(s.computeParameterValue("x", context()));
	}
}
