/*
 * Checks the rules under the screens directly rather than through full flows: the rating and age
 * gate of MovellaActivity.readMovella, Helper.fromEvent's mapping of an event to four strings,
 * DatabaseHelper's local library, and the texts of empty lists. Users, stories and events are
 * built from JSON with Gson instead of being fetched. The story page is opened offline with the
 * story JSON in the MOVELLA extra, so the age rule is decided from that JSON and the static User
 * session that read sets up.
 */
package com.valmelio.fanfiction.activities;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valmelio.fanfiction.R;
import com.valmelio.fanfiction.reference_objects.Event;
import com.valmelio.fanfiction.reference_objects.Movella;
import com.valmelio.fanfiction.reference_objects.User;
import com.valmelio.fanfiction.utils.DatabaseHelper;
import com.valmelio.fanfiction.utils.Helper;

import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The rules the screens rest on: the reading age check, events, the local library and the empty lists. */
public class RulesTest extends AppTestBase {

    /** Whether "Read" on an offline story page with this rating opens the reader, or else the toast it shows. */
    private String read(String rating, User reader) {
        // The given reader becomes the static current user; null leaves the session signed out.
        if (reader != null) {
            User.setCurrentUser(reader);
            User.setLoggedIn(true);
        }
        goOffline();
        // Builds a minimal story JSON and leaves out the rating key when rating is null, which
        // tests the unrated case.
        String story = "{\"id\":\"1003\",\"title\":\"T\",\"author\":{\"id\":\"1\"},\"tags\":[]" + (rating == null ? "" : ",\"rating\":\"" + rating + "\"") + "}";
        MovellaActivity page = start(MovellaActivity.class, new Intent(app, MovellaActivity.class).putExtra("MOVELLA", story));
        // readMovella is called directly, with a null view.
        page.readMovella(null);
        Intent reader_intent = nextStarted(page);
        // The answer is "reader" when an intent was started, otherwise the toast that the refusal
        // showed.
        return reader_intent != null ? "reader" : toast();
    }

    private User aged(Integer age) {
        User user = new Gson().fromJson("{\"id\":\"9\"}", User.class);
        // The birthdate is the current year minus age, on 15 June, in year-month-day form; with a
        // null age no birthdate is set.
        if (age != null) user.setBirthdate((Calendar.getInstance().get(Calendar.YEAR) - age) + "-06-15");
        return user;
    }

    @Test
    public void readingAgeCheck() {
        // Green and unrated stories open for anyone; yellow and red need a log in, and red refuses
        // a user with no birthdate; aged(13) is refused and aged(14) admitted for yellow, aged(16)
        // refused and aged(17) admitted for red; "RED" is treated like red.
        String tooYoung = text(R.string.too_young_to_read);
        assertEquals("reader", read("green", null));
        assertEquals("reader", read(null, null));
        assertEquals(text(R.string.age_restriction_not_logged_in), read("yellow", null));
        assertEquals(text(R.string.age_restriction_not_logged_in), read("red", null));
        assertEquals(text(R.string.no_birthdate_set), read("red", aged(null)));
        assertEquals(tooYoung, read("yellow", aged(13)));
        assertEquals("reader", read("yellow", aged(14)));
        assertEquals(tooYoung, read("red", aged(16)));
        assertEquals("reader", read("RED", aged(17)));
    }

    private Event event(String json) {
        return new Gson().fromJson(json, Event.class);
    }

    @Test
    public void eventsReadAsUserActionAndTarget() {
        // The same acting user, anna, is used in every event, so the first string is always her
        // name.
        String user = "\"user\":{\"id\":\"1\",\"displayname\":\"anna\"}";
        // fromEvent returns the user's name, the action text, the target's name and the target's
        // kind; status updates and author comments put the comment text as the action with no
        // target.
        assertArrayEquals(new String[]{"anna", "hello", null, null},
                Helper.fromEvent(event("{\"event\":\"user:statusupdate\"," + user + ",\"entity\":{\"comment\":{\"text\":\"hello\"}}}"), app));
        assertArrayEquals(new String[]{"anna", text(R.string.fanof), "ben", "user"},
                Helper.fromEvent(event("{\"event\":\"user:fanof\"," + user + ",\"entity\":{\"user\":{\"displayname\":\"ben\"}}}"), app));
        assertArrayEquals(new String[]{"anna", text(R.string.favourited_movella), "T", "movella"},
                Helper.fromEvent(event("{\"event\":\"user:bookshelf\"," + user + ",\"entity\":{\"movella\":{\"title\":\"T\"}}}"), app));
        assertArrayEquals(new String[]{"anna", text(R.string.joined_valmelio), null, null},
                Helper.fromEvent(event("{\"event\":\"user:joined\"," + user + ",\"entity\":{}}"), app));
        // A story comment shows the comment text against the story title; the chapter is not used.
        assertArrayEquals(new String[]{"anna", "nice", "T", "movella"},
                Helper.fromEvent(event("{\"event\":\"movella:comment\"," + user + ",\"entity\":{\"comment\":{\"text\":\"nice\"},\"chapter\":{\"subtitle\":\"C\"},\"movella\":{\"title\":\"T\"}}}"), app));
        assertArrayEquals(new String[]{"anna", text(R.string.added_chapter), "C", "movella"},
                Helper.fromEvent(event("{\"event\":\"movella:chapter\"," + user + ",\"entity\":{\"chapter\":{\"subtitle\":\"C\"}}}"), app));
        assertArrayEquals(new String[]{"anna", "new", null, null},
                Helper.fromEvent(event("{\"event\":\"authors:newcomment\"," + user + ",\"entity\":{\"comment\":{\"text\":\"new\"}}}"), app));
        // An unknown event type yields only the user's name.
        assertArrayEquals(new String[]{"anna", null, null, null},
                Helper.fromEvent(event("{\"event\":\"other:thing\"," + user + ",\"entity\":{}}"), app));
    }

    @Test
    public void libraryAddsReplacesFindsAndDeletes() {
        DatabaseHelper db = new DatabaseHelper(app);
        Movella story = new Gson().fromJson("{\"id\":\"1001\",\"title\":\"One\",\"author\":{\"id\":\"1\",\"displayname\":\"anna\"},"
                + "\"numlikes\":3,\"rating\":\"red\",\"synopsis\":\"S\"}", Movella.class);
        // The full chapters are stored with the story and read back below.
        story.setFullChapters(new Gson().fromJson("[{\"subtitle\":\"C1\",\"text\":\"x\"}]", com.valmelio.fanfiction.reference_objects.Chapter[].class));
        story.setLike(true);
        db.addMovella(story);
        // A second story with a one-byte cover, built with the constructor.
        db.addMovella(new Movella("1002", "Two", new byte[]{7}, false, true, null, null, 0));

        // findMovella takes the id as a number, although it is stored from a string.
        Movella found = db.findMovella(1001);
        assertEquals("One", found.getTitle());
        assertEquals("anna", found.getAuthor().getDisplayname());
        assertEquals("C1", found.getFullChapters()[0].getSubtitle());
        assertEquals(3, found.getNumlikes());
        assertEquals(true, found.isLike());
        assertEquals(false, found.isFavourite());
        // Stories read from the library are marked as coming from the database.
        assertEquals(true, found.isFromDb());
        // a story without a cover is kept but not listed
        assertEquals(Arrays.asList("Two"), Arrays.asList(db.findAllValmelio().get(0).getTitle()));
        assertEquals(1, db.findAllValmelio().size());

        // Giving story 1001 a cover and replacing it makes it listed, so two stories now show.
        story.setCoverData(new byte[]{1});
        story.setTitle("One again");
        db.replaceMovella(story);
        assertEquals("One again", db.findMovella(1001).getTitle());
        assertEquals(2, db.findAllValmelio().size());
        // Replacing an id that was never stored adds nothing.
        db.replaceMovella(new Movella("5", "Nobody", null, false, false, null, null, 0));
        assertNull(db.findMovella(5));

        // Deleting removes only the given id; 1002 stays.
        db.deleteMovella(1001);
        assertNull(db.findMovella(1001));
        assertNotNull(db.findMovella(1002));
    }

    private String emptyText(View list) {
        View text = list.findViewById(R.id.no_elements_text);
        // Lists load in the background, so the empty text is read only once it is visible.
        waitFor(() -> text.getVisibility() == View.VISIBLE);
        return ((TextView) text).getText().toString();
    }

    @Test
    public void emptyListsSaySo() {
        // User 3 has no favourites; the session is set only for FavouritesActivity and ended so
        // that the pages below open signed out.
        User.setCurrentUser(new Gson().fromJson("{\"id\":\"3\"}", User.class));
        User.setLoggedIn(true);
        FavouritesActivity favourites = start(FavouritesActivity.class, null);
        assertEquals(text(R.string.no_favs_author), emptyText(favourites.getWindow().getDecorView()));
        User.setLoggedIn(false);

        // Story 1004 has no favouriters, user 5 no followers and user 7 no published stories.
        MovellaActivity story = start(MovellaActivity.class, new Intent(app, MovellaActivity.class).putExtra("MOVELLA_ID", "1004"));
        assertEquals(text(R.string.no_favs_movella), emptyText(tab(story, 2)));

        AuthorActivity eve = start(AuthorActivity.class, new Intent(app, AuthorActivity.class).putExtra("USER_ID", "5"));
        assertEquals(text(R.string.no_followers), emptyText(tab(eve, 2)));
        AuthorActivity gina = start(AuthorActivity.class, new Intent(app, AuthorActivity.class).putExtra("USER_ID", "7"));
        assertEquals(text(R.string.no_published), emptyText(tab(gina, 4)));
    }

    @Test
    public void offlineMyReadingsShowSavedStories() {
        launchHome();
        Movella saved = new Movella("1001", "The Last Dragon", new byte[]{1, 2, 3}, false, false, null, null, 0);
        saved.setCover("c1");
        new DatabaseHelper(app).addMovella(saved);
        goOffline();
        MyReadingsActivity readings = start(MyReadingsActivity.class, null);
        GridView grid = readings.findViewById(R.id.grid_view_drawer);
        waitFor(() -> HomeTest.titles(grid).size() == 1);
        // Tapping the title opens the story with the whole Movella as JSON in the MOVELLA extra,
        // which lets it be read offline.
        row(grid, 0).findViewById(R.id.movella_title).performClick();
        Intent intent = nextStarted(readings);
        assertEquals("The Last Dragon", new Gson().fromJson(intent.getStringExtra("MOVELLA"), Movella.class).getTitle());
    }
}
