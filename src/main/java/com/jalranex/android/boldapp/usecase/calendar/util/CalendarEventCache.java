/*
 * Keeps calendar events in a process-wide static cache keyed by a year-month-day string, created
 * lazily on the first add. Callers store one day's events with addEventsList, can ask whether any
 * day of a month is cached, and read a day's events filtered to those visible in the month grid or
 * in the day detail view. Reads before any add, or with a null key, give empty lists rather than
 * failing.
 */
package com.jalranex.android.boldapp.usecase.calendar.util;

import com.fewlaps.quitnowcache.QNCache;
import com.fewlaps.quitnowcache.QNCacheBuilder;
import com.jalranex.boldapp.api.bean.calendar.CalendarEvent;
import com.jalranex.boldapp.api.util.DateUtils;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.List;

public class CalendarEventCache {

	private static QNCache<List<CalendarEvent>> cache = null;
	/**
	 * Suffixes appended to a year-month key to build one key per possible day, so a key K yields
	 * K-01 through K-31; keys for days the month lacks simply never match.
	 */
	private final static String[] DAYS_NUMBERS = {"-01", "-02", "-03", "-04", "-05", "-06", "-07", "-08", "-09", "-10", "-11", "-12", "-13", "-14", "-15", "-16", "-17", "-18", "-19", "-20", "-21", "-22", "-23", "-24", "-25", "-26", "-27", "-28", "-29", "-30", "-31"};

	public static void addEventsList(String key, List<CalendarEvent> events) {
		if (cache == null) {
			cache = new QNCacheBuilder().createQNCache();
		}
		// Replaces any list already stored under the same day key.
		cache.set(key, events);
	}

	private static List<CalendarEvent> getEventsList(String yearMonthDay) {
		if (cache != null && yearMonthDay != null) {
			return cache.get(yearMonthDay);
		}
		return null;
	}

	public static boolean isNull() {
		return cache == null;
	}

	public static boolean isMonthCached(String yearMonth) {
		List<String> keys = new ArrayList<>();
		for (String number : DAYS_NUMBERS) {
			keys.add(yearMonth + number);
		}
		// True as soon as one day key is present, even if the list stored there is empty.
		return containsAnyEventByDates(keys);
	}

	/**
	 * Returns true if there is any event in the collection of dates
	 *
	 * @param keys List of keys to check
	 * @return True if there is any event in these keys
	 */
	private static boolean containsAnyEventByDates(List<String> keys) {
		if (cache == null) return false;
		for (String key : keys) {
			if (cache.contains(key)) {
				return true;
			}
		}
		return false;
	}

	public static List<CalendarEvent> getEventsToShowOnTheCalendarMonthView(DateTime dateTime) {
		List<CalendarEvent> data = getEventsList(DateUtils.getYearMonthDay(dateTime));
		List<CalendarEvent> dataFiltered = new ArrayList<>();
		// The result is always a new list, never null, so callers can iterate without checks.
		if (data != null) {
			for (CalendarEvent e : data) {
				if (e.isVisibleMonth()) {
					dataFiltered.add(e);
				}
			}
		}
		return dataFiltered;
	}

	public static List<CalendarEvent> getEventsToShowOnTheDetailDayView(String yearMonthDay) {
		List<CalendarEvent> data = getEventsList(yearMonthDay);
		List<CalendarEvent> dataFiltered = new ArrayList<>();
		if (data != null) {
			for (CalendarEvent e : data) {
				if (e.isVisibleDetail()) {
					dataFiltered.add(e);
				}
			}
		}
		return dataFiltered;
	}

	public static List<CalendarEvent> getEventsToShowOnTheDetailDayView(DateTime dateTime) {
		return getEventsToShowOnTheDetailDayView(DateUtils.getYearMonthDay(dateTime));
	}


	public static void removeAll() {
		if (cache != null) {
			cache.removeAll();
		}
	}
}
