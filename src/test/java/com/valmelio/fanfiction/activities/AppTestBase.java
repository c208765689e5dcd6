package com.valmelio.fanfiction.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.valmelio.fanfiction.R;

import com.valmelio.fanfiction.reference_objects.User;
import com.valmelio.fanfiction.utils.Connection;
import com.valmelio.fanfiction.utils.Helper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.WebService;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the web service stand-in, which every test class shares.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static final WebService WEB_SERVICE = startWebService();

    private static WebService startWebService() {
        try {
            WebService ws = new WebService(0);
            System.setProperty("valmelio.ws", ws.url());
            return ws;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected final android.app.Application app = RuntimeEnvironment.getApplication();

    /** The static state that one process keeps: each test starts as a fresh process would. */
    @Before
    public void freshProcess() {
        User.setLoggedIn(false);
        User.setCurrentUser(null);
        User.setToken("");
        Connection.clearCache();
        Helper.anonymousLocale = "en";
        Helper.PREF_FILE = "mov_pref.pml";
        Helper.MOVELLALIST_BASE_URL = "movella/list?";
    }

    /** Runs what is posted to the main thread until the condition holds (background tasks run meanwhile). */
    protected static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the screen that an intent asks for, as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Intent intent, Class<T> expected) {
        assertNotNull("no screen was started", intent);
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(expected.getName()));
        return start(expected, intent);
    }

    /** The next screen started, by an activity or through the application context. */
    protected Intent nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent != null ? intent : shadowOf(app).getNextStartedActivity();
    }

    /** The launcher start: Splash, its delay, then the home screen when online. */
    protected MainActivity launchHome() {
        Splash splash = start(Splash.class, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return follow(nextStarted(splash), MainActivity.class);
    }

    /** Runs a step, with its waits, while the web service can't be reached, as when the network fails. */
    protected static void whileServiceDown(Runnable step) {
        int port = java.net.URI.create(WEB_SERVICE.url()).getPort();
        WEB_SERVICE.stop();
        try {
            step.run();
        } finally {
            try {
                WEB_SERVICE.start(port);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    protected void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected String text(int id) {
        return app.getText(id).toString();
    }

    /** Logs in through the e-mail log in screen, as a user would. */
    protected void logIn(String email, String password) {
        StandardLogin login = start(StandardLogin.class, null);
        login.startLogin(email, password);
        waitFor(User::isLoggedIn);
        shadowOf(app).clearNextStartedActivities();
    }

    protected List<Object> items(AdapterView<?> list) {
        List<Object> items = new ArrayList<>();
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return items;
    }

    protected View row(AdapterView<?> list, int position) {
        return ((ListAdapter) list.getAdapter()).getView(position, null, list);
    }

    protected static <T extends Fragment> List<T> fragments(FragmentActivity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                found.add(type.cast(fragment));
            }
        }
        return found;
    }

    /** The page of a screen's tabs at position, once the screen has its pages, after switching to it. */
    protected static View tab(FragmentActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        waitFor(() -> pager.getAdapter() != null);
        pager.setCurrentItem(position);
        idle();
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView();
    }

    protected static List<String> tabs(FragmentActivity activity) {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
        return titles;
    }

    protected static String textOf(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
