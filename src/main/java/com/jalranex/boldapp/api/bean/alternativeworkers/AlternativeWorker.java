package com.jalranex.boldapp.api.bean.alternativeworkers;

/**
 * Another worker the user may act as.
 */
public class AlternativeWorker {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
