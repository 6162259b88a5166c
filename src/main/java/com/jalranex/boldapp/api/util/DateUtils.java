package com.jalranex.boldapp.api.util;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Date helpers shared by the API and the app. Day keys have the form "yyyy-MM-dd".
 */
public class DateUtils {

    public static final String YEAR_MONTH_DAY_PATTERN = "yyyy-MM-dd";

    /**
     * ISO-8601 date and time with milliseconds and offset, e.g. "2024-03-05T10:00:00.000+01:00".
     */
    public static String getISOFormattedDate(DateTime dateTime) {
        return dateTime.toString(ISODateTimeFormat.dateTime());
    }

    public static String getYearMonthDay(DateTime dateTime) {
        return dateTime.toString(YEAR_MONTH_DAY_PATTERN);
    }

    public static String getYearMonthDay(hirondelle.date4j.DateTime dateTime) {
        return dateTime.format("YYYY-MM-DD");
    }

    public static boolean isTodayDate(DateTime dateTime) {
        return isSameDayDates(dateTime, new DateTime());
    }

    public static boolean isSameDayDates(DateTime first, DateTime second) {
        return first.toLocalDate().equals(second.toLocalDate());
    }

    public static boolean isSameYearDates(DateTime first, DateTime second) {
        return first.getYear() == second.getYear();
    }
}
