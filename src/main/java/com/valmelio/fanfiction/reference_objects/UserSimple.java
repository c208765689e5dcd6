package com.valmelio.fanfiction.reference_objects;

/**
 * A user as the web service lists it inside stories, events and user lists.
 */
public class UserSimple {

    private String id;
    private String displayname;
    private String picture;
    private long lastonline;

    public String getId() {
        return id;
    }

    public String getDisplayname() {
        return displayname;
    }

    public String getPicture() {
        return picture;
    }

    public long getLastonline() {
        return lastonline;
    }
}
