package com.jalranex.boldapp.api.bean.permission;

/**
 * A permission type the user may request (assignType 0: by hours, 1: full days).
 */
public class AvailablePermission {
    private int ID;
    private String descr;
    private String abr;
    private String color;
    private int assignType;

    public int getID() {
        return ID;
    }

    public String getDescr() {
        return descr;
    }

    public String getAbr() {
        return abr;
    }

    public String getColor() {
        return color;
    }

    public int getAssignType() {
        return assignType;
    }
}
