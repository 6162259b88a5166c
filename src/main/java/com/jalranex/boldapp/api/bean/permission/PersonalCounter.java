package com.jalranex.boldapp.api.bean.permission;

/**
 * One personal counter of a year: the permission type and its amount as shown.
 */
public class PersonalCounter {
    private String name;
    private String abr;
    private String color;
    private String value;

    public String getName() {
        return name;
    }

    public String getAbr() {
        return abr;
    }

    public String getColor() {
        return color;
    }

    public String getValue() {
        return value;
    }
}
