/*
 * Holds one calendar entry as read from the server. It has no setters and no constructor
 * arguments, so its fields can only be filled by reflection, as a JSON reader does.
 */
package com.jalranex.boldapp.api.bean.calendar;

/**
 * One calendar entry of a day (date "yyyy-MM-dd"), with its texts and colours ("#RRGGBB").
 */
public class CalendarEvent {
    /**
     * Day key in the same "yyyy-MM-dd" form that DateUtils.getYearMonthDay produces.
     */
    private String date;
    private String monthText;
    private String detailText;
    private String color;
    private String bgColor;
    private boolean visibleMonth;
    private boolean visibleDetail;
    private boolean fest;

    public String getDate() {
        return date;
    }

    public String getMonthText() {
        return monthText;
    }

    public String getDetailText() {
        return detailText;
    }

    public String getColor() {
        return color;
    }

    public String getBgColor() {
        return bgColor;
    }

    public boolean isVisibleMonth() {
        return visibleMonth;
    }

    public boolean isVisibleDetail() {
        return visibleDetail;
    }

    public boolean isFest() {
        return fest;
    }
}
