package com.valmelio.fanfiction.reference_objects;

/**
 * One wall event. event is its type, e.g. "user:fanof"; entity holds what it is about.
 */
public class Event {

    private String id;
    private String event;
    private UserSimple user;
    private Entity entity;
    private int totalReplies;

    public String getId() {
        return id;
    }

    public String getEvent() {
        return event;
    }

    public UserSimple getUser() {
        return user;
    }

    public Entity getEntity() {
        return entity;
    }

    public int getTotalReplies() {
        return totalReplies;
    }
}
