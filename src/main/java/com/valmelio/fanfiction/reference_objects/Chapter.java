package com.valmelio.fanfiction.reference_objects;

/**
 * A whole chapter, as movella/<id>/chapters returns it; its text is HTML.
 */
public class Chapter {

    private String subtitle;
    private String text;

    public String getSubtitle() {
        return subtitle;
    }

    public String getText() {
        return text;
    }
}
