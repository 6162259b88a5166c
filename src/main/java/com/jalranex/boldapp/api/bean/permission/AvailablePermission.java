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

    public AvailablePermission() {
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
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

    public int getAssignType() {
        return assignType;
    }

    public void setAssignType(int assignType) {
        this.assignType = assignType;
    }
}
