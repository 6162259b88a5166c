package com.jalranex.boldapp.api.bean.clockings;

/**
 * A kind of clocking the user may make now.
 */
public class ClockingOption {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
