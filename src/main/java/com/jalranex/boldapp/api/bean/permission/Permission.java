/*
 * Holds one permission record as the server sends it, filled by Jackson from JSON whose keys are
 * bound to fields by the @JsonProperty annotations. Dates arrive and stay as strings, and
 * flag-like values such as status, justified, isFullDay and isGuard stay as raw ints. Only
 * isGuard() turns one of them into a boolean.
 */
package com.jalranex.boldapp.api.bean.permission;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Keys the server sends beyond the twelve mapped ones are skipped instead of making
 * deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Permission {
    @JsonProperty("RowNum")
    private int rowNum;

    @JsonProperty("ID")
    private int ID;

    /**
     * startDate, endDate and changeDate keep the raw text from the JSON; no parsing or format
     * check happens in this class.
     */
    @JsonProperty("startDate")
    private String startDate;

    @JsonProperty("endDate")
    private String endDate;

    @JsonProperty("changeDate")
    private String changeDate;

    @JsonProperty("status")
    private int status;

    @JsonProperty("justified")
    private int justified;

    @JsonProperty("colour")
    private String colour;

    @JsonProperty("name")
    private String name;

    @JsonProperty("abbreviation")
    private String abbreviation;

    @JsonProperty("isFullDay")
    private int isFullDay;

    /**
     * The JSON key isGuard is bound to a field named guard, so code reads it through getGuard() or
     * isGuard().
     */
    @JsonProperty("isGuard")
    private int guard;

    /**
     * Jackson needs this no-argument constructor to create the object before it fills the fields
     * from the JSON keys.
     */
    public Permission() {
    }

    /**
     * Arguments follow the field order, with guard last, and are assigned as given with no checks.
     */
    public Permission(int rowNum, int ID, String startDate, String endDate, String changeDate, int status, int justified, String colour, String name, String abbreviation, int isFullDay, int guard) {
        this.rowNum = rowNum;
        this.ID = ID;
        this.startDate = startDate;
        this.endDate = endDate;
        this.changeDate = changeDate;
        this.status = status;
        this.justified = justified;
        this.colour = colour;
        this.name = name;
        this.abbreviation = abbreviation;
        this.isFullDay = isFullDay;
        this.guard = guard;
    }

    public int getRowNum() {
        return rowNum;
    }

    public void setRowNum(int rowNum) {
        this.rowNum = rowNum;
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getChangeDate() {
        return changeDate;
    }

    public void setChangeDate(String changeDate) {
        this.changeDate = changeDate;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getJustified() {
        return justified;
    }

    public void setJustified(int justified) {
        this.justified = justified;
    }

    public String getColour() {
        return colour;
    }

    public void setColour(String colour) {
        this.colour = colour;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    public int getIsFullDay() {
        return isFullDay;
    }

    public void setIsFullDay(int isFullDay) {
        this.isFullDay = isFullDay;
    }

    public int getGuard() {
        return guard;
    }

    public void setGuard(int guard) {
        this.guard = guard;
    }

    /**
     * True only when the stored value is exactly 1; 0, negative values and any other number such
     * as 2 give false.
     */
    public boolean isGuard(){
        if(getGuard() == 1)
            return true;
        return false;
    }
}
