/*
 * Tests author profiles, follower lists, event walls and reply threads by opening AuthorActivity,
 * MovellaActivity and ActivityThread with id extras, waiting for lists that load in the
 * background, and then reading the list items and their row views. Following is changed by
 * clicking a row's button and checked through the button label and through reloaded lists.
 * Connection keeps GET answers cached for the whole process, so a test that expects a changed list
 * clears that cache before opening the screen again. Signed-in tests start with logIn; the others
 * run signed out.
 */
package com.valmelio.fanfiction.activities;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.valmelio.fanfiction.R;
import com.valmelio.fanfiction.fragments.AuthorGeneralFragment;
import com.valmelio.fanfiction.fragments.CommentsFragment;
import com.valmelio.fanfiction.reference_objects.Event;
import com.valmelio.fanfiction.reference_objects.Reply;
import com.valmelio.fanfiction.reference_objects.UserSimple;
import com.valmelio.fanfiction.utils.Connection;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Author profiles, following, walls and threads. */
public class PeopleTest extends AppTestBase {

    /**
     * AuthorActivity takes the profile id as a string in USER_ID.
     */
    private AuthorActivity openAuthor(String id) {
        return start(AuthorActivity.class, new Intent(app, AuthorActivity.class).putExtra("USER_ID", id));
    }

    /**
     * Reads the display names from the list's items rather than its rows, so the whole loaded list
     * is compared.
     */
    private List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (Object user : items(list)) names.add(((UserSimple) user).getDisplayname());
        return names;
    }

    @Test
    public void authorProfileShowsTheUserInSixTabs() {
        // Reaches the profile the way a user would, through the author link of story 1002, which
        // is by anna.
        MovellaActivity story = start(MovellaActivity.class, new Intent(app, MovellaActivity.class).putExtra("MOVELLA_ID", "1002"));
        waitFor(() -> textOf(story.getWindow().getDecorView(), R.id.movella_author).equals("anna"));
        story.findViewById(R.id.movella_author).performClick();
        Intent intent = nextStarted(story);
        assertEquals("1", intent.getStringExtra("USER_ID"));
        AuthorActivity author = follow(intent, AuthorActivity.class);
        TabLayout tabs = author.findViewById(R.id.tabs);
        // Six tabs; index 4 holds the published stories and index 5 the favourites, as used below.
        assertEquals(6, tabs.getTabCount());
        assertEquals("PUBLISHED", tabs.getTabAt(4).getText().toString());

        View home = fragments(author, AuthorGeneralFragment.class).get(0).getView();
        waitFor(() -> textOf(home, R.id.author_name).equals("anna"));
        assertEquals("Denmark", textOf(home, R.id.author_country));
        // Only the start of the counts line is checked.
        assertTrue(textOf(home, R.id.author_counts).startsWith("4 followers · 2 following · 4 published"));
        // Signed out on someone else's profile, the logout button is hidden.
        assertEquals(View.GONE, home.findViewById(R.id.logout_button).getVisibility());

        GridView published = tab(author, 4).findViewById(R.id.grid_view_drawer);
        waitFor(() -> HomeTest.titles(published).size() == 4);
        assertTrue(HomeTest.titles(published).containsAll(Arrays.asList("The Last Dragon", "Summer in Paris", "Encore", "Night Walk")));
        GridView favourites = tab(author, 5).findViewById(R.id.grid_view_drawer);
        waitFor(() -> HomeTest.titles(favourites).equals(Arrays.asList("Backstage")));
    }

    @Test
    public void followAndUnfollowFromAUserList() {
        // As cleo, anna's followers tab at index 2 lists ben, dan, eve and gina; cleo does not
        // follow ben yet, so his button reads follow and changes to following at once on click,
        // without waiting for the server.
        logIn("cleo@example.com", "cleo123");
        AuthorActivity anna = openAuthor("1");
        ListView fans = tab(anna, 2).findViewById(R.id.follower_list);
        waitFor(() -> names(fans).equals(Arrays.asList("ben", "dan", "eve", "gina")));
        Button follow = row(fans, 0).findViewById(R.id.follow_button);
        assertEquals(text(R.string.follow), follow.getText().toString());
        follow.performClick();
        assertEquals(text(R.string.following), follow.getText().toString());

        // cleo's following tab at index 3 now lists ben, followed just above; unfollowing him from
        // here flips the label back.
        AuthorActivity cleo = openAuthor("3");
        ListView follows = tab(cleo, 3).findViewById(R.id.follower_list);
        waitFor(() -> names(follows).equals(Arrays.asList("ben")));
        Button unfollow = row(follows, 0).findViewById(R.id.follow_button);
        assertEquals(text(R.string.following), unfollow.getText().toString());
        unfollow.performClick();
        assertEquals(text(R.string.follow), unfollow.getText().toString());

        // lists are kept in the GET cache of the process: a new process asks again
        Connection.clearCache();
        AuthorActivity again = openAuthor("3");
        View empty = tab(again, 3);
        // After the cache is cleared, the reloaded following list is empty and shows its empty
        // text.
        waitFor(() -> empty.findViewById(R.id.no_elements_text).getVisibility() == View.VISIBLE);
        assertEquals(text(R.string.no_following), textOf(empty, R.id.no_elements_text));
    }

    @Test
    public void aLongListOfFansLoadsItsNextPageWithItsFollowingState() {
        // Profile 6 has 11 fans, more than one page, so the eleventh, rosa, arrives with the next
        // page; hugo follows her, so her button must also come to read following once her state
        // has loaded.
        logIn("hugo@example.com", "hugo123");
        ListView fans = tab(openAuthor("6"), 2).findViewById(R.id.follower_list);
        waitFor(() -> names(fans).size() == 11);
        assertEquals("rosa", names(fans).get(10));
        waitFor(() -> ((Button) row(fans, 10).findViewById(R.id.follow_button)).getText().toString().equals(text(R.string.following)));
    }

    @Test
    public void signedOutFollowAsksForALogInAndAStoryListsItsFavouriters() {
        // A story's favouriters tab, also at index 2, uses the same follower list layout, listing
        // ben and dan for story 1001.
        MovellaActivity story = start(MovellaActivity.class, new Intent(app, MovellaActivity.class).putExtra("MOVELLA_ID", "1001"));
        ListView favouriters = tab(story, 2).findViewById(R.id.follower_list);
        waitFor(() -> names(favouriters).equals(Arrays.asList("ben", "dan")));
        // Signed out, follow only shows a toast asking for a log in.
        row(favouriters, 0).findViewById(R.id.follow_button).performClick();
        assertEquals(text(R.string.need_login_action), toast());
    }

    @Test
    public void wallsListEventsAndATapOpensTheThread() {
        AuthorActivity anna = openAuthor("1");
        // The wall is the CommentsFragment's follower_list; anna's holds four events, newest
        // first.
        ListView wall = fragments(anna, CommentsFragment.class).get(0).getView().findViewById(R.id.follower_list);
        waitFor(() -> items(wall).size() == 4);
        View newest = row(wall, 0);
        assertEquals("anna", textOf(newest, R.id.username));
        assertEquals(text(R.string.published_movella), textOf(newest, R.id.text));
        assertEquals("Night Walk", textOf(newest, R.id.tothis));

        // signed out, a thread without replies asks for a log in
        newest.performClick();
        assertEquals(text(R.string.event_no_replies_login), toast());
        // Nothing is started when the thread is refused.
        assertNull(nextStarted(anna));
        // The oldest event, in row 3, has replies, so even signed out it opens the thread with the
        // event's id in the eventid extra.
        row(wall, 3).performClick();
        Intent intent = nextStarted(anna);
        assertEquals("20161201100000", intent.getStringExtra("eventid"));

        MovellaActivity story = start(MovellaActivity.class, new Intent(app, MovellaActivity.class).putExtra("MOVELLA_ID", "1001"));
        // The story page adds its CommentsFragment later, so the test waits for it before looking
        // up the list.
        waitFor(() -> !fragments(story, CommentsFragment.class).isEmpty());
        ListView storyWall = fragments(story, CommentsFragment.class).get(0).getView().findViewById(R.id.follower_list);
        waitFor(() -> items(storyWall).size() == 2);
        // For a chapter event the chapter's subtitle carries the story title and the chapter
        // number.
        assertEquals("The Last Dragon: chapter 3", ((Event) items(storyWall).get(0)).getEntity().getChapter().getSubtitle());
    }

    @Test
    public void anEmptyWallSaysSo() {
        // cleo has no wall events, so the empty text shows.
        AuthorActivity cleo = openAuthor("3");
        View wall = fragments(cleo, CommentsFragment.class).get(0).getView();
        waitFor(() -> wall.findViewById(R.id.no_elements_text).getVisibility() == View.VISIBLE);
        assertEquals(text(R.string.no_comments), textOf(wall, R.id.no_elements_text));
    }

    /**
     * The thread list mixes Reply items with other rows; only the replies' texts are collected, in
     * list order.
     */
    private List<String> replies(ListView list) {
        List<String> texts = new ArrayList<>();
        for (Object item : items(list)) {
            if (item instanceof Reply) texts.add(((Reply) item).getText());
        }
        return texts;
    }

    @Test
    public void threadShowsTheEventAndItsRepliesAndTakesANewOne() {
        logIn("ben@example.com", "ben123");
        ActivityThread thread = start(ActivityThread.class, new Intent(app, ActivityThread.class).putExtra("eventid", "20161203100000"));
        ListView list = thread.findViewById(R.id.at_listview);
        // This thread has one reply before the new one is posted.
        waitFor(() -> replies(list).size() == 1);
        assertEquals("anna", textOf(thread.getWindow().getDecorView(), R.id.at_author));
        assertEquals(text(R.string.favourited_movella), textOf(thread.getWindow().getDecorView(), R.id.at_text));
        assertEquals("The House at the End", textOf(thread.getWindow().getDecorView(), R.id.at_context));

        // Signed in, the comment box is the list's header, so row 0 is the box and not a reply.
        View header = row(list, 0);
        EditText comment = header.findViewById(R.id.comment_text);
        // Text made only of spaces is refused locally with the empty_comment toast.
        comment.setText("   ");
        header.findViewById(R.id.comment_send).performClick();
        assertEquals(text(R.string.empty_comment), toast());

        comment.setText("Me too!");
        header.findViewById(R.id.comment_send).performClick();
        // The new reply is listed before the existing one, and the box is emptied only after a
        // successful post.
        waitFor(() -> replies(list).equals(Arrays.asList("Me too!", "Scary one.")));
        assertEquals("", comment.getText().toString());
    }

    @Test
    public void aReplyThatCannotBePostedStaysInTheBox() {
        logIn("ben@example.com", "ben123");
        ActivityThread thread = start(ActivityThread.class, new Intent(app, ActivityThread.class).putExtra("eventid", "20161201100000"));
        ListView list = thread.findViewById(R.id.at_listview);
        // Waits for the header, the comment box, before using row 0.
        waitFor(() -> list.getHeaderViewsCount() == 1);
        View header = row(list, 0);
        EditText comment = header.findViewById(R.id.comment_text);
        comment.setText("Lost?");
        // While the service is down, the post fails with the connection toast, and the typed text
        // must stay in the box so it can be sent again.
        whileServiceDown(() -> {
            header.findViewById(R.id.comment_send).performClick();
            waitFor(() -> text(R.string.error_check_connection).equals(toast()));
        });
        assertEquals("Lost?", comment.getText().toString());
    }

    @Test
    public void signedOutThreadHasNoCommentBox() {
        ActivityThread thread = start(ActivityThread.class, new Intent(app, ActivityThread.class).putExtra("eventid", "20161201100000"));
        ListView list = thread.findViewById(R.id.at_listview);
        waitFor(() -> replies(list).size() == 2);
        assertEquals(Arrays.asList("Great chapter.", "Reading it now!"), replies(list));
        // Signed out, the list has no header, so there is no comment box.
        assertEquals(0, list.getHeaderViewsCount());
    }
}
