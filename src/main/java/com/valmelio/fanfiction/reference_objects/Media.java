/*
 * Wraps an array of Youtube entries, which stays null until setYoutube is called.
 */
package com.valmelio.fanfiction.reference_objects;

public class Media {

    private Youtube[] youtube;

    public Youtube[] getYoutube() {
        return youtube;
    }

    public void setYoutube(Youtube[] youtube) {
        this.youtube = youtube;
    }

}
