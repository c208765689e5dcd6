// Stand-in for Facebook's SDK: the one local identity that the system properties facebook.id,
// facebook.name and facebook.email give; with no facebook.id, nobody can sign in with Facebook.
package com.facebook;

public class FacebookIdentity {

    public static String get(String field) {
        return System.getProperty("facebook." + field);
    }
}
