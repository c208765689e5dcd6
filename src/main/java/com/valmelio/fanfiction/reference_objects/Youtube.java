package com.valmelio.fanfiction.reference_objects;

/**
 * A YouTube video of a story; eid is the video's id.
 */
public class Youtube {

    private String eid;

    public String getEid() {
        return eid;
    }
}
