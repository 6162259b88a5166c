package com.jalranex.boldapp.api.bean.clockings;

/**
 * One clocking of a day: its time as shown and its description (type or status).
 */
public class Clocking {
    private String date;
    private String description;

    public Clocking() {
    }

    public Clocking(String date, String description) {
        this.date = date;
        this.description = description;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
