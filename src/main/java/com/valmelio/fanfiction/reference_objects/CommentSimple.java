package com.valmelio.fanfiction.reference_objects;

/**
 * The comment an event carries; date is in milliseconds.
 */
public class CommentSimple {

    private String text;
    private long date;

    public String getText() {
        return text;
    }

    public long getDate() {
        return date;
    }
}
