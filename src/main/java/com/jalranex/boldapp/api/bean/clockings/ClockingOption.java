package com.jalranex.boldapp.api.bean.clockings;

/**
 * A kind of clocking the user may make now.
 */
public class ClockingOption {
    private int id;
    private String name;

    public ClockingOption() {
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
