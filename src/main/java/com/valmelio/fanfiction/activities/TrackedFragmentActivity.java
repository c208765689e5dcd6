/*
 * Base activity that reports screen views and events to Google Analytics through EasyTracker, and
 * also reports events to Flurry. It opens a Flurry session in onStart and ends it in onStop. The
 * instance methods pass straight to static twins that take a Context, so code outside such an
 * activity can send the same hits.
 */
package com.valmelio.fanfiction.activities;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class TrackedFragmentActivity extends AppCompatActivity {

    /**
     * Key passed to FlurryAgent.onStartSession on every start of the activity.
     */
    public static String FLURRY_API_KEY =  "YOUR_FLURRY_API_KEY";

    /** Start Analytics. */
    public void startAnalytics(String page_name) {
        staticallyTrackPage(page_name, this);
    }

    public static void staticallyTrackPage(String page_name, Context context) {
        EasyTracker easyTracker = EasyTracker.getInstance(context);
        // "&cd" is the screen name field
        easyTracker.send(MapBuilder.createAppView().set("&cd", page_name).build());
    }

    /** Pass events to Analytics. */
    public void trackEvent(String category, String action, String label) {
        staticallyTrackEvent(category, action, label, this);
    }
    public void trackButtonEvent(String label) {
        staticallyTrackButtonEvent(label, this);
    }

    /**
     * Leaves category and action null, so staticallyTrackEvent fills in ui_action and
     * button_press.
     */
    public static void staticallyTrackButtonEvent(String label, Context context) { staticallyTrackEvent(null, null, label, context); }

    public static void staticallyTrackEvent(String category, String action, String label, Context context) {
        // Null or empty values fall back to defaults. For example, (null, "", "save") sends
        // category ui_action, action button_press and label save; Flurry receives only the label.
        if (category == null || category.length() == 0) category = "ui_action";
        if (action == null || action.length() == 0) action = "button_press";

        EasyTracker easyTracker = EasyTracker.getInstance(context);
        easyTracker.send(MapBuilder
                .createEvent(category,     // Event category (required)
                        action,   // Event action (required)
                        label,   // Event label
                        null)            // Event value
                .build());

        /* Send analytics commands to Flurry */
        FlurryAgent.logEvent(label);

    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, FLURRY_API_KEY);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        // Closes the tracking that EasyTracker keeps for this activity, then ends the Flurry
        // session opened in onStart.
        easyTracker.activityStop(this);
        FlurryAgent.onEndSession(this);
    }
}
