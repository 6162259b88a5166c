package com.jalranex.boldapp.api.bean.alternativeworkers;

/**
 * Another worker the user may act as.
 */
public class AlternativeWorker {
    private int id;
    private String name;

    public AlternativeWorker() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
