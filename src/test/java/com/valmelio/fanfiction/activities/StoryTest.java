/*
 * Robolectric tests of the story page (MovellaActivity), built on the shared base class's helpers.
 * A test opens a story either by tapping its title on the home grid or from an intent carrying
 * only MOVELLA_ID, and waits until the tabs are built and the loading screen is gone. It then taps
 * views and checks the text shown, the resource behind each button's drawable, toasts, the intents
 * the page starts, the local DatabaseHelper copy and, in one test, the web service's own answer
 * through Connection. The offline test skips that wait, because an offline page builds no tabs.
 */
package com.valmelio.fanfiction.activities;

import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valmelio.fanfiction.R;
import com.valmelio.fanfiction.fragments.MediaFragment;
import com.valmelio.fanfiction.fragments.MovellaGeneralFragment;
import com.valmelio.fanfiction.reference_objects.Movella;
import com.valmelio.fanfiction.utils.Connection;
import com.valmelio.fanfiction.utils.DatabaseHelper;
import com.valmelio.fanfiction.utils.Helper;

import org.apmem.tools.layouts.FlowLayout;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The story page, like and favourite, share, tags, reading and the video tab. */
public class StoryTest extends AppTestBase {

    /** Opens a story from the home grid, as a tap on its title does. */
    private MovellaActivity openFromHome(String title) {
        MainActivity home = launchHome();
        GridView grid = HomeTest.grid(home, 0);
        // The title is awaited first because indexOf would give -1 for a title not yet in the
        // grid, and row would then be asked for a missing position.
        waitFor(() -> HomeTest.titles(grid).contains(title));
        row(grid, HomeTest.titles(grid).indexOf(title)).findViewById(R.id.movella_title).performClick();
        Intent intent = nextStarted(home);
        // A tap from home passes no serialized MOVELLA extra, unlike the offline test below, so
        // the page has to load the story itself.
        assertEquals(null, intent.getStringExtra("MOVELLA"));
        return openStory(intent);
    }

    private MovellaActivity openStory(Intent intent) {
        MovellaActivity story = follow(intent, MovellaActivity.class);
        // Ready means a tabs view exists, it holds at least one tab and the loading screen is
        // GONE. A page that never builds a tab, as offline, would never pass this wait.
        waitFor(() -> story.findViewById(R.id.tabs) != null && ((TabLayout) story.findViewById(R.id.tabs)).getTabCount() > 0
                && story.findViewById(R.id.loading_screen).getVisibility() == View.GONE);
        return story;
    }

    private MovellaActivity openStory(String id) {
        // Only the id is passed, so the page fetches the story. This is the path the other tests
        // use to reach a story without going through home.
        return openStory(new Intent(app, MovellaActivity.class).putExtra("MOVELLA_ID", id));
    }

    private int imageOf(MovellaActivity story, int id) {
        // Reads, through Robolectric's shadow, the resource id the ImageView's drawable was
        // created from, so button states can be compared with R.drawable constants.
        return shadowOf(((ImageView) story.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void storyPageShowsTheStoryAndItsTabs() {
        MovellaActivity story = openFromHome("The Last Dragon");
        // The fourth tab, VIDEO, appears here and not for story 1002 in the next test, so the tab
        // list depends on the story.
        assertEquals(Arrays.asList("HOME", "WALL", "FAVS", "VIDEO"), tabs(story));
        assertEquals("The Last Dragon", story.getSupportActionBar().getTitle());
        assertEquals("The Last Dragon", textOf(story.getWindow().getDecorView(), R.id.movella_title));
        assertEquals("anna", textOf(story.getWindow().getDecorView(), R.id.movella_author));
        assertEquals("3 likes", textOf(story.getWindow().getDecorView(), R.id.number_like));
        assertEquals("2 comments", textOf(story.getWindow().getDecorView(), R.id.number_comments));
        assertEquals(2, ((FlowLayout) story.findViewById(R.id.tags_container)).getChildCount());
    }

    @Test
    public void storyWithoutVideoHasThreeTabs() {
        // Same three tabs as above without VIDEO: story 1002 is served with no youtube or media
        // entry.
        assertEquals(Arrays.asList("HOME", "WALL", "FAVS"), tabs(openStory("1002")));
    }

    @Test
    public void offlineStoryPageUsesTheWholeStoryAndDisablesActions() {
        DatabaseHelper db = new DatabaseHelper(app);
        // The page is started after going offline, so it must show the saved JSON passed in
        // MOVELLA instead of fetching anything.
        goOffline();
        Movella saved = new Gson().fromJson("{\"id\":\"1002\",\"title\":\"Summer in Paris\",\"rating\":\"yellow\",\"tags\":[\"romance\"],"
                + "\"author\":{\"id\":\"1\",\"displayname\":\"anna\"},\"numlikes\":1}", Movella.class);
        MovellaActivity story = start(MovellaActivity.class, new Intent(app, MovellaActivity.class).putExtra("MOVELLA", new Gson().toJson(saved)));
        // Offline, no tabs are built at all. That is why start is used here instead of openStory,
        // whose wait needs a tab.
        assertEquals(0, ((TabLayout) story.findViewById(R.id.tabs)).getTabCount());
        assertEquals("Summer in Paris", textOf(story.getWindow().getDecorView(), R.id.movella_title));
        // The saved JSON carries one tag, romance, yet no tag view is added offline.
        assertEquals(0, ((FlowLayout) story.findViewById(R.id.tags_container)).getChildCount());
        assertFalse(story.findViewById(R.id.like_button).isEnabled());
        assertFalse(story.findViewById(R.id.share_button).isClickable());
        story.findViewById(R.id.movella_author).performClick();
        assertEquals(text(R.string.connection_warning_user_profile), toast());
        // Showing a story offline from the passed JSON does not store it in the local database.
        assertNull(db.findMovella(1002));
    }

    @Test
    public void likeAndFavouriteFollowTheSignedInUser() {
        logIn("dan@example.com", "dan123");
        MovellaActivity story = openStory("1002");
        // Before any tap, dan has neither liked nor favourited 1002, so the plain heart is shown.
        assertEquals(R.drawable.heart_btn, imageOf(story, R.id.like_button));
        story.findViewById(R.id.like_button).performClick();
        // The icon changes only once the like has gone through, so the test waits instead of
        // asserting at once.
        waitFor(() -> imageOf(story, R.id.like_button) == R.drawable.heart_on_btn);
        story.findViewById(R.id.favourite_button).performClick();
        waitFor(() -> imageOf(story, R.id.favourite_button) == R.drawable.star_on_btn);

        // the state is the web service's: a new page fetches it
        MovellaActivity again = openStory("1002");
        waitFor(() -> imageOf(again, R.id.like_button) == R.drawable.heart_on_btn);
        waitFor(() -> imageOf(again, R.id.favourite_button) == R.drawable.star_on_btn);
        again.findViewById(R.id.like_button).performClick();
        waitFor(() -> imageOf(again, R.id.like_button) == R.drawable.heart_btn);
        again.findViewById(R.id.favourite_button).performClick();
        waitFor(() -> imageOf(again, R.id.favourite_button) == R.drawable.star_btn);

        // Polls the service directly until both flags for the signed-in user read false, which
        // proves the second page's taps reached the service and did not only change icons.
        waitFor(() -> Connection.get("movella/1002/actions?check=" + Helper.randomString())
                .equals("{\"attr\":{\"like\":false,\"favourite\":false}}"));
    }

    @Test
    public void shareSendsTheStoryLink() {
        MovellaActivity story = openStory("1001");
        story.findViewById(R.id.share_button).performClick();
        // Share starts a chooser wrapping an ACTION_SEND intent, so the send intent is read from
        // the chooser's EXTRA_INTENT.
        Intent chooser = nextStarted(story);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Only the ending is checked: the shared text may carry words before the link Helper
        // builds for id 1001.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(Helper.buildShareMovellaURL("1001")));
    }

    @Test
    public void aTagListsItsStoriesInTwoTabs() {
        MovellaActivity story = openStory("1003");
        FlowLayout tags = story.findViewById(R.id.tags_container);
        // The child at index 1, the second tag of story 1003, is vampires.
        assertEquals("vampires", ((TextView) tags.getChildAt(1)).getText().toString());
        tags.getChildAt(1).performClick();
        Intent intent = nextStarted(story);
        // The tag's text travels to the result screen in the Helper.TAG_LABEL extra and becomes
        // its title.
        assertEquals("vampires", intent.getStringExtra(Helper.TAG_LABEL));
        CategoryResultActivity result = follow(intent, CategoryResultActivity.class);
        assertEquals("vampires", result.getSupportActionBar().getTitle());
        assertEquals(2, ((TabLayout) result.findViewById(R.id.tabs)).getTabCount());
        GridView grid = HomeTest.grid(result, 0);
        waitFor(() -> HomeTest.titles(grid).size() == 3);
        // The first tab lists the tag's three stories in this order.
        assertEquals(Arrays.asList("Night Walk", "Moonlight", "The House at the End"), HomeTest.titles(grid));
    }

    /**
     * Sends a down and, 50 ms later, an up at the same point, x across and y fixed at 100. The
     * reader decides from x alone which way to turn, as the next test relies on.
     */
    private void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 100, 0));
    }

    @Test
    public void readDownloadsSavesAndOpensTheReaderThatTurnsPages() {
        // The read button is pressed while signed in as anna.
        logIn("anna@example.com", "anna123");
        MovellaActivity story = openStory("1003");
        story.findViewById(R.id.read_button).performClick();
        // Reading first downloads the story, and the reader is started only afterwards, so the
        // test waits for a started activity.
        waitFor(() -> shadowOf(story).peekNextStartedActivity() != null);
        Intent intent = nextStarted(story);
        assertEquals("1003", intent.getStringExtra("MOVELLA_ID"));
        Movella saved = new DatabaseHelper(app).findMovella(1003);
        // After the download, the local copy of 1003 holds all three chapters in full.
        assertEquals(3, saved.getFullChapters().length);

        ReaderActivity reader = follow(intent, ReaderActivity.class);
        // Opening the reader shows the tutorial toast first.
        assertEquals(text(R.string.tutorial_text), toast());
        TextView title = reader.findViewById(R.id.reader_chapter_title);
        View page = reader.findViewById(R.id.reader_scrollview);
        int width = reader.getWindowManager().getDefaultDisplay().getWidth();
        assertEquals("The House at the End: chapter 1", title.getText().toString());
        // A tap 10 pixels from the right edge moves forward: chapter 1 becomes chapter 2.
        tap(page, width - 10);
        assertEquals("The House at the End: chapter 2", title.getText().toString());
        tap(page, width - 10);
        // Two further right taps end on chapter 3, the last of the three; the check does not say
        // which of the two made the change.
        tap(page, width - 10);
        assertEquals("The House at the End: chapter 3", title.getText().toString());
        // A tap 10 pixels from the left edge goes back one, from chapter 3 to chapter 2.
        tap(page, 10);
        assertEquals("The House at the End: chapter 2", title.getText().toString());
        assertTrue(((TextView) reader.findViewById(R.id.reader_chapter)).getText().toString().contains("This is chapter 2"));

        // offline, the story page and the reader use the saved copy
        goOffline();
        // The read handler is called directly with a null view. Offline, it opens a fresh reader
        // from the saved copy, which starts again at chapter 1.
        story.readMovella(null);
        ReaderActivity offline = follow(nextStarted(story), ReaderActivity.class);
        assertEquals("The House at the End: chapter 1", ((TextView) offline.findViewById(R.id.reader_chapter_title)).getText().toString());
    }

    @Test
    public void aFailedDownloadSaysSoAndFreesTheStoryPage() {
        MovellaActivity story = openStory("1004");
        // The read button is pressed while the service is down. The loading screen must still end
        // GONE, so a failed download frees the page.
        whileServiceDown(() -> {
            story.findViewById(R.id.read_button).performClick();
            waitFor(() -> story.findViewById(R.id.loading_screen).getVisibility() == View.GONE);
        });
        assertEquals("An error occurred, please try later", toast());
        // No activity is started after the failure: nextStarted gives null.
        assertNull(nextStarted(story));
    }

    @Test
    public void mediaWithoutAYoutubeEntryShowsNoVideo() {
        MovellaActivity story = openStory("1012");
        assertEquals(Arrays.asList("HOME", "WALL", "FAVS", "VIDEO"), tabs(story));
        // Story 1012 has a media entry, so the VIDEO tab exists, but with no youtube item its
        // container stays empty.
        assertEquals(0, ((ViewGroup) tab(story, 3).findViewById(R.id.container)).getChildCount());
    }

    @Test
    public void videoTabOpensTheFirstYoutubeEntry() {
        MovellaActivity story = openStory("1001");
        MediaFragment media = fragments(story, MediaFragment.class).get(0);
        ViewGroup container = media.getView().findViewById(R.id.container);
        // Each video is a group inside the container. Its first child is the view that opens the
        // video.
        ViewGroup video = (ViewGroup) container.getChildAt(0);
        video.getChildAt(0).performClick();
        Intent view = nextStarted(story);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The first youtube entry is opened as an ACTION_VIEW intent for its YouTube watch URL.
        assertEquals("http://www.youtube.com/watch?v=dQw4w9WgXcQ", view.getDataString());
    }
}
