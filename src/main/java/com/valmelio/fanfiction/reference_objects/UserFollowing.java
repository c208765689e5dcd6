package com.valmelio.fanfiction.reference_objects;

/**
 * Whether the signed-in user is a fan of the user with this id (user/actions).
 */
public class UserFollowing {

    private String id;
    private GenericAttribute attr;

    public UserFollowing(String id, boolean fan) {
        this.id = id;
        this.attr = new GenericAttribute();
        this.attr.setFan(fan);
    }

    public String getId() {
        return id;
    }

    public GenericAttribute getAttr() {
        return attr;
    }
}
