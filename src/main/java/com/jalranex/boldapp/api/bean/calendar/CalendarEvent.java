package com.jalranex.boldapp.api.bean.calendar;

/**
 * One calendar entry of a day (date "yyyy-MM-dd"), with its texts and colours ("#RRGGBB").
 */
public class CalendarEvent {
    private String date;
    private String monthText;
    private String detailText;
    private String color;
    private String bgColor;
    private boolean visibleMonth;
    private boolean visibleDetail;
    private boolean fest;

    public CalendarEvent() {
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getMonthText() {
        return monthText;
    }

    public void setMonthText(String monthText) {
        this.monthText = monthText;
    }

    public String getDetailText() {
        return detailText;
    }

    public void setDetailText(String detailText) {
        this.detailText = detailText;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public boolean isVisibleMonth() {
        return visibleMonth;
    }

    public void setVisibleMonth(boolean visibleMonth) {
        this.visibleMonth = visibleMonth;
    }

    public boolean isVisibleDetail() {
        return visibleDetail;
    }

    public void setVisibleDetail(boolean visibleDetail) {
        this.visibleDetail = visibleDetail;
    }

    public boolean isFest() {
        return fest;
    }

    public void setFest(boolean fest) {
        this.fest = fest;
    }
}
