package com.valmelio.fanfiction.reference_objects;

/**
 * A reply in an event's thread; date is in milliseconds.
 */
public class Reply {

    private UserSimple user;
    private String text;
    private long date;

    public UserSimple getUser() {
        return user;
    }

    public String getText() {
        return text;
    }

    public long getDate() {
        return date;
    }
}
