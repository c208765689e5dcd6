/*
 * Tests the start of the app: the Splash screen, MainActivity's session and language handling, the
 * switch to saved stories when the network is lost, and the analytics log lines. State is seeded
 * and checked directly in the ff_pref.pml preferences: DB_VERSION controls whether the local
 * database is recreated, and userJSON, userTOKEN and userEXPIRE hold a saved session that is
 * restored into User on launch. Offline, the splash redirects after a delay to MyReadingsActivity
 * with CONNECTION_STATE set to UNAVAILABLE.
 */
package com.valmelio.fanfiction.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Log;
import android.widget.GridView;

import com.valmelio.fanfiction.R;
import com.valmelio.fanfiction.reference_objects.Movella;
import com.valmelio.fanfiction.reference_objects.User;
import com.valmelio.fanfiction.utils.DatabaseHelper;
import com.valmelio.fanfiction.utils.Helper;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, a saved session, the offline redirect and analytics. */
public class StartTest extends AppTestBase {

    private SharedPreferences prefs() {
        // Read and written directly, so a test can seed state before the launch and inspect it
        // after.
        return app.getSharedPreferences("ff_pref.pml", Context.MODE_PRIVATE);
    }

    @Test
    public void splashStoresDbVersionAndOpensHomeWhenOnline() {
        MainActivity home = launchHome();
        assertEquals(Helper.CURRENT_DB_VERSION, prefs().getString("DB_VERSION", ""));
        assertNotNull(home.findViewById(R.id.viewpager));
    }

    @Test
    public void splashRecreatesAnOldDatabaseAndKeepsACurrentOne() {
        DatabaseHelper db = new DatabaseHelper(app);
        // With the current version stored, the saved story survives a launch; with "1.0" stored,
        // the database is recreated and the current version is written again.
        db.addMovella(new Movella("1001", "Kept?", new byte[]{1}, false, false, null, null, 0));
        prefs().edit().putString("DB_VERSION", Helper.CURRENT_DB_VERSION).commit();
        launchHome();
        assertNotNull(db.findMovella(1001));

        prefs().edit().putString("DB_VERSION", "1.0").commit();
        launchHome();
        assertNull(db.findMovella(1001));
        assertEquals(Helper.CURRENT_DB_VERSION, prefs().getString("DB_VERSION", ""));
    }

    @Test
    public void offlineSplashOpensMyReadingsWithNotice() {
        goOffline();
        Splash splash = start(Splash.class, null);
        // Nothing starts at once: the redirect is delayed, and idling the main looper for 1000 ms
        // lets it run.
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent next = nextStarted(splash);
        assertEquals("UNAVAILABLE", next.getStringExtra("CONNECTION_STATE"));
        follow(next, MyReadingsActivity.class);
        assertEquals(text(R.string.redirect), toast());
    }

    private void saveSession(String lang) {
        // The session JSON carries the language; the token and the expiry, in milliseconds, are
        // stored beside it.
        prefs().edit().putString("userJSON", "{\"id\":\"1\",\"displayname\":\"anna\",\"lang\":\"" + lang + "\"}")
                .putString("userTOKEN", "saved-token").putLong("userEXPIRE", 1234L).commit();
    }

    @Test
    public void savedSessionIsRestoredAndItsLanguageSurvivesARestart() {
        saveSession("da");
        launchHome();
        assertTrue(User.isLoggedIn());
        assertEquals("anna", User.getCurrentUser().getDisplayname());
        assertEquals("saved-token", User.getToken());
        // The stored userEXPIRE comes back as a date with those milliseconds.
        assertEquals(1234L, User.getExpire().getTime());
        assertEquals("da", User.getLocale());
        assertTrue(prefs().getString("userJSON", "").contains("\"lang\":\"da\""));
    }

    @Test
    public void updateLangExtraChangesTheSavedLanguage() {
        saveSession("da");
        launchHome();
        // An updateLANG extra sets the locale for the user and for anonymousLocale and rewrites
        // the saved JSON.
        start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("updateLANG", "es"));
        assertEquals("es", User.getLocale());
        assertEquals("es", Helper.anonymousLocale);
        assertTrue(prefs().getString("userJSON", "").contains("\"lang\":\"es\""));
    }

    @Test
    public void withoutSessionThePhoneLocaleIsStored() {
        launchHome();
        assertFalse(User.isLoggedIn());
        // Without a session, the phone's language code is stored: "en" by default here, and only
        // "pt" for pt-rBR, without the region.
        assertEquals("en", prefs().getString("phoneLOCALE", ""));
    }

    @Test
    @Config(qualifiers = "pt-rBR")
    public void withoutSessionThePhoneLanguageIsStored() {
        launchHome();
        assertEquals("pt", prefs().getString("phoneLOCALE", ""));
    }

    @Test
    public void losingTheNetworkOnHomeOpensMyReadings() {
        MainActivity home = launchHome();
        goOffline();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast reaches the receiver only after the looper is idled.
        idle();
        Intent next = nextStarted(home);
        assertEquals("UNAVAILABLE", next.getStringExtra("CONNECTION_STATE"));
        MyReadingsActivity readings = follow(next, MyReadingsActivity.class);
        assertEquals(text(R.string.redirect), toast());
        assertNotNull(readings.findViewById(R.id.grid_view_drawer));
    }

    @Test
    public void regainingTheNetworkStaysHome() {
        MainActivity home = launchHome();
        // Still online, the same broadcast starts nothing.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertNull(nextStarted(home));
    }

    @Test
    public void screensReportToAnalyticsAndFlurry() {
        // The log is cleared first so only this launch's lines count; signed out, the home screen
        // is reported under the name home/Anonymous.
        ShadowLog.clear();
        launchHome();
        boolean page = false, flurry = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            page |= item.tag.equals("EasyTracker") && item.msg.contains("&cd=home/Anonymous");
            flurry |= item.tag.equals("FlurryAgent") && item.msg.contains("session start MainActivity");
        }
        assertTrue(page);
        assertTrue(flurry);
    }
}
