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

    public String getDescription() {
        return description;
    }
}
