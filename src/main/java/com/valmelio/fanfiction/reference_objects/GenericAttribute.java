/*
 * Carries a single fan flag, which is false until setFan is called.
 */
package com.valmelio.fanfiction.reference_objects;

public class GenericAttribute {

    private boolean fan;

    public boolean isFan() {
        return fan;
    }

    public void setFan(boolean fan) {
        this.fan = fan;
    }

}
