package com.jalranex.boldapp.api.bean.permission;

/**
 * One personal counter of a year: the permission type and its amount as shown.
 */
public class PersonalCounter {
    private String name;
    private String abr;
    private String color;
    private String value;

    public PersonalCounter() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAbr() {
        return abr;
    }

    public void setAbr(String abr) {
        this.abr = abr;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
