// Stand-in for Google Analytics v3's EasyTracker (no artifact serves it): it logs each hit instead of sending it.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {

    private static EasyTracker instance;

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void send(Map<String, String> hit) {
        Log.i("EasyTracker", "hit " + hit);
    }

    public void activityStop(Activity activity) {
        Log.i("EasyTracker", "stop " + activity.getClass().getSimpleName());
    }
}
