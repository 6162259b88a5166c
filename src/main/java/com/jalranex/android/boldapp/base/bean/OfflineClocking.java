package com.jalranex.android.boldapp.base.bean;

/**
 * A clocking that could not reach the server, kept in preferences until it is sent again. Its
 * date identifies it.
 */
public class OfflineClocking {

    private String idTerm;
    private double lat;
    private double lon;
    private float acc;
    private String notes;
    private int idType;
    private String date;

    public OfflineClocking(String idTerm, double lat, double lon, float acc, String notes, int idType, String date) {
        this.idTerm = idTerm;
        this.lat = lat;
        this.lon = lon;
        this.acc = acc;
        this.notes = notes;
        this.idType = idType;
        this.date = date;
    }

    public String getIdTerm() {
        return idTerm;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public float getAcc() {
        return acc;
    }

    public String getNotes() {
        return notes;
    }

    public int getIdType() {
        return idType;
    }

    public String getDate() {
        return date;
    }
}
