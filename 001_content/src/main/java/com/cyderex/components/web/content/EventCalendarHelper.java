/*
 * Builds and localizes the model for a one-month event calendar view. createCalendarBean reads
 * optional request parameters prefixed with the component id (an input date, a month and a year)
 * and settles on one month. It then fills a DefaultViewComponentBean with the day count, a year
 * list, each day's weekday and one empty DateBean per day. localizeCalendarBean adds month and
 * weekday names in the locale chosen for the page. The two methods share only the settings fixed
 * in the constructor, so they can fill the same bean in either order.
 */
package com.cyderex.components.web.content;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.Service;
import com.cyderex.rtx.beans.BeanHelper;
import com.cyderex.rtx.beans.ComponentBean;
import com.cyderex.rtx.beans.DefaultViewComponentBean;
import com.cyderex.rtx.context.NavigationContext;
import com.cyderex.rtx.context.Scope;
import com.cyderex.rtx.localization.LocalizationHelper;
import com.cyderex.rtx.localization.LocalizationService;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class EventCalendarHelper {
	/**
	 * Prefix for every request parameter read here; an id of cal makes the helper read
	 * cal.inputDate, cal.currentMonth and cal.currentYear.
	 */
	private final String componentId;
	private final boolean shortMonths;
	private final boolean shortWeekdays;
	/**
	 * How many consecutive years the year list spans around the shown year; the list gets two
	 * extra slots for the previous and next year.
	 */
	private final int numberOfYears;

	public EventCalendarHelper(String componentId, boolean shortMonths,
			boolean shortWeekdays, int numberOfYears) {
		this.componentId = componentId;
		this.shortMonths = shortMonths;
		this.shortWeekdays = shortWeekdays;
		this.numberOfYears = numberOfYears;
	}

	public DefaultViewComponentBean createCalendarBean(NavigationContext context)
			throws RTXException {
		DefaultViewComponentBean bean = new DefaultViewComponentBean();

		GregorianCalendar calendar = new GregorianCalendar();
		java.sql.Date currentDate = new java.sql.Date(calendar
				.getTimeInMillis());

		// Clearing the hour together with AM_PM moves the time to midnight, so when no input date
		// is given the per-day dates built later carry no time of day.
		calendar.set(Calendar.HOUR, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.AM_PM, Calendar.AM);

		String inputDate = context.getString(componentId + ".inputDate",
				Scope.REQUEST);
		if (!StringUtils.isBlank(inputDate)) {
			// A space after the first character marks a full timestamp for Timestamp.valueOf;
			// otherwise the text must be a plain yyyy-mm-dd date for Date.valueOf, and either
			// parser throws IllegalArgumentException on other text.
			if (inputDate.indexOf(" ") > 0) {
				java.sql.Timestamp ts = java.sql.Timestamp.valueOf(inputDate);
				currentDate = new java.sql.Date(ts.getTime());
			} else {
				currentDate = java.sql.Date.valueOf(inputDate);
			}
			calendar.setTime(currentDate);
		}

		// The day is saved and the calendar moved to the 1st before month and year change; a
		// lenient calendar sitting on the 31st would roll over into the next month when set to
		// February.
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		calendar.set(Calendar.DAY_OF_MONTH, 1);

		if (context.get(componentId + ".currentMonth", Scope.REQUEST) != null) {
			// The value goes straight into Calendar.MONTH, so the parameter is 0-based, with 0
			// meaning January.
			calendar.set(Calendar.MONTH, context.getInt(componentId
					+ ".currentMonth", 0, Scope.REQUEST));
		}
		if (context.get(componentId + ".currentYear", Scope.REQUEST) != null) {
			calendar.set(Calendar.YEAR, context.getInt(componentId
					+ ".currentYear", 0, Scope.REQUEST));
		}

		// Puts the saved day back, clamped to the new month's length: day 31 moved into a 30-day
		// month becomes 30.
		int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, maxDay));

		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);

		int[] years = new int[numberOfYears + 2];
		// Slot 0 holds year-1; the loop fills slots 1 onward with consecutive years starting at
		// year - numberOfYears/2, and its last write is then replaced by year+1. Example:
		// numberOfYears 4 and year Y give startYear Y-2, the loop writes Y-2 to Y+2 into slots 1
		// to 5, and slot 5 then becomes Y+1.
		int startYear = year + 1 - ((numberOfYears / 2) + 1);
		years[0] = (year - 1);
		for (int i = 0; i < years.length - 1; i++) {
			years[i + 1] = startYear + i;
		}
		years[years.length - 1] = year + 1;

		java.sql.Date[] dates = new java.sql.Date[calendar
				.getActualMaximum(Calendar.DAY_OF_MONTH)];
		int[] daysOfWeek = new int[calendar
				.getActualMaximum(Calendar.DAY_OF_MONTH)];

		// Walks the month day by day; afterwards the calendar sits on the last day of the month,
		// and that is the state stored under calendar.
		for (int i = 0; i < dates.length; i++) {
			calendar.set(Calendar.DAY_OF_MONTH, i + 1);
			dates[i] = new java.sql.Date(calendar.getTimeInMillis());
			daysOfWeek[i] = calendar.get(Calendar.DAY_OF_WEEK);// from Sunday (1)
																// to Saturday (7)
		}

		// dates
		bean.put("datesSize", new Integer(dates.length));
		bean.put("years", years);
		bean.put("daysOfWeek", daysOfWeek);
		// currentDate is now or the parsed input date; the month and year overrides do not change
		// it.
		bean.put("currentDate", currentDate);
		bean.put("currentMonth", new Integer(month));
		bean.put("currentYear", new Integer(year));
		bean.put("calendar", calendar);

		// Each day gets a DateBean with no event data, so the view has one entry per date even
		// before any events are attached.
		DateBean[] eventCalendarArray = new DateBean[dates.length];
		for (int i = 0; i < dates.length; i++) {
			DateBean dateBean = new DateBean();
			dateBean.setDate(dates[i]);
			dateBean.setDataSize(0);
			dateBean.setData(new Object[0]);
			eventCalendarArray[i] = dateBean;
		}
		bean.put("date", eventCalendarArray);
		return bean;
	}

	/**
	 * Uses the localization service's default locale unless the current page is localized, in
	 * which case the locale is picked from the user's preferred locales held in the request
	 * context.
	 */
	public void localizeCalendarBean(ComponentBean bean,
			NavigationContext context, Service service) throws RTXException {
		RTXManager manager = service.getManager();

		LocalizationService i18nService = manager.getLocalizationService();
		@SuppressWarnings("unchecked")
		List<Locale> userPreferredLocales = (List<Locale>) context
				.getRequestContext().get("USER_PREFERRED_LOCALES");
		String pageId = BeanHelper.asString(context.get("com.cyderex.rtx.PAGE",
				Scope.REQUEST));
		Locale currentLocale = i18nService.getDefaultLocale();
		if (LocalizationHelper.isServiceLocalized(pageId, context, manager)) {
			currentLocale = i18nService
					.getLocale(userPreferredLocales, context);
		}
		DateFormatSymbols symbols = new DateFormatSymbols(currentLocale); 


		 //month names  
		String[] calendarMonths = shortMonths == true ?
				symbols.getShortMonths() : symbols.getMonths();
		// For the Gregorian calendar the symbol arrays hold 13 months, the last one empty, so only
		// the first 12 are copied; index 0 is January, matching currentMonth.
		String[]months = new String[]{
				calendarMonths[0], calendarMonths[1], calendarMonths[2],
				calendarMonths[3], calendarMonths[4], calendarMonths[5],
				calendarMonths[6], calendarMonths[7], calendarMonths[8],
				calendarMonths[9], calendarMonths[10], calendarMonths[11]};
		bean.put("monthNames", months);
		
		// weekday names
		String[] calendarDays =shortWeekdays == true ? 
				symbols.getShortWeekdays():symbols.getWeekdays();
		// days[0] is Sunday, so a daysOfWeek entry minus one indexes this array.
		String[] days = new String[] {
				calendarDays[1], calendarDays[2], calendarDays[3],
				calendarDays[4], calendarDays[5], calendarDays[6], 
				calendarDays[7] }; //index 0 of the weekday array is unused
		bean.put("dayOfWeekNames", days);
	}

}
