/*
 * Holds one message as read from the server, exposing getters only.
 */
package com.jalranex.boldapp.api.bean.message;

/**
 * A message for the user (created: ISO date; viewed: 1 when already seen).
 */
public class Message {
    private int ID;
    private String type;
    private String title;
    private String text;
    private String userName;
    private String created;
    /**
     * viewed stays an int: by the rule above, 0 means not yet seen, and nothing here limits it to
     * 0 or 1.
     */
    private int viewed;

    public int getID() {
        return ID;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getUserName() {
        return userName;
    }

    public String getCreated() {
        return created;
    }

    public int getViewed() {
        return viewed;
    }
}
