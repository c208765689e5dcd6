/*
 * Drives the app from the launcher through the home screen, My Readings, search, Explore and the
 * drawer. Each test checks, against the web service's fixed catalogue, what each grid lists and
 * which screen each action starts. Tests begin with launchHome or a directly started activity.
 * They wait with waitFor until background loads reach the grid's adapter, and read titles from
 * adapter items rather than drawn cells. settle lets a next-page request the grid triggered finish
 * before checks that need a stable list.
 */
package com.valmelio.fanfiction.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.valmelio.fanfiction.R;
import com.valmelio.fanfiction.fragments.GridFragment;
import com.valmelio.fanfiction.reference_objects.Category;
import com.valmelio.fanfiction.reference_objects.Movella;
import com.valmelio.fanfiction.utils.DatabaseHelper;
import com.valmelio.fanfiction.utils.Helper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Home grids, My Readings, search, Explore and the drawer. */
public class HomeTest extends AppTestBase {

    /**
     * Each adapter item is read as a Movella; while the grid has no adapter yet the list is empty.
     */
    static List<String> titles(GridView grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            titles.add(((Movella) grid.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    /** The grid of the tab at position in a screen's pager, loaded once it is shown. */
    static GridView grid(FragmentActivity activity, int position) {
        // position indexes the GridFragments the fragment manager holds, so it reaches only tabs
        // whose fragment has already been created.
        return (GridView) fragments(activity, GridFragment.class).get(position).getView().findViewById(R.id.grid_view_drawer);
    }

    @Test
    public void homeShowsMostRecentAndMostPopularPagedByScrolling() {
        MainActivity home = launchHome();
        assertEquals(Arrays.asList("MOST RECENT", "MOST POPULAR", "MY READINGS"), tabs(home));
        GridView recent = grid(home, 0);
        // the first page holds 10 stories; the grid asks for the next as it nears its end
        waitFor(() -> titles(recent).size() == 12);
        // Waits until no further page is in flight, so the checks below see the final list.
        settle(home);
        // Twelve distinct titles prove that no page was appended twice.
        assertEquals(12, new java.util.HashSet<>(titles(recent)).size());
        assertEquals("Night Walk", titles(recent).get(0));
        assertEquals("The Last Dragon", titles(recent).get(11));
        assertFalse(titles(recent).contains("Own Story One"));

        // tab switches the pager to position 1 so its fragment is created and starts loading.
        GridView popular = tab(home, 1).findViewById(R.id.grid_view_drawer);
        waitFor(() -> titles(popular).size() == 12);
        assertEquals("The House at the End", titles(popular).get(0));
        assertEquals("The Last Dragon", titles(popular).get(1));
    }

    private void saveReading(String id, String title) {
        DatabaseHelper db = new DatabaseHelper(app);
        // Written straight to the database, as a saved reading would be, before the drawer opens
        // My Readings.
        db.addMovella(new Movella(id, title, new byte[]{1, 2}, false, false, null, null, 0));
    }

    @Test
    public void myReadingsListsSavedStoriesAndDeletesOneAfterConfirming() {
        MainActivity home = launchHome();
        saveReading("1001", "The Last Dragon");
        saveReading("1003", "The House at the End");
        // performIdentifierAction runs the drawer item's handler, as a tap would.
        home.mNavigationView.getMenu().performIdentifierAction(R.id.read, 0);
        MyReadingsActivity readings = follow(nextStarted(home), MyReadingsActivity.class);
        GridView grid = readings.findViewById(R.id.grid_view_drawer);
        waitFor(() -> titles(grid).size() == 2);

        View cell = row(grid, 0);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.close_button).getVisibility());
        // these saved stories have no author: a tap on one says so
        cell.findViewById(R.id.movella_author).performClick();
        cell.findViewById(R.id.image_user).performClick();
        assertEquals(text(R.string.error_check_connection), toast());
        // Neither tap started a profile screen.
        assertNull(nextStarted(readings));
        cell.findViewById(R.id.close_button).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Cancelling the confirmation leaves both readings in the database.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(2, new DatabaseHelper(app).findAllValmelio().size());

        cell.findViewById(R.id.close_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle lets the UI update that follows the deletion run before the grid is read.
        idle();
        assertEquals(Arrays.asList("The House at the End"), titles(grid));
        // The row is gone from the database, not only from the grid.
        assertNull(new DatabaseHelper(app).findMovella(1001));
    }

    @Test
    public void myReadingsTabOnHomeAndTheEmptyText() {
        MainActivity home = launchHome();
        TextView empty = tab(home, 2).findViewById(R.id.no_elements_text);
        // This test saves no readings, so the tab shows its empty text once loading ends.
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(text(R.string.no_reading), empty.getText().toString());
    }

    @Test
    public void keywordSearchOpensResultsAndANewQueryRerunsInPlace() {
        MainActivity home = launchHome();
        // Submitting from home starts SearchActivity with the query as an extra rather than
        // searching in place.
        home.searchView.setQuery("dragon", true);
        Intent intent = nextStarted(home);
        assertEquals("dragon", intent.getStringExtra(Helper.SEARCH_QUERY));
        SearchActivity search = follow(intent, SearchActivity.class);
        GridView grid = search.findViewById(R.id.grid_view_drawer);
        waitFor(() -> titles(grid).size() == 2);
        assertTrue(titles(grid).containsAll(Arrays.asList("The Last Dragon", "Dragon Riders")));
        // Settling first keeps a late page of the first query from landing among the new results.
        settle(search);

        search.searchView.setQuery("laughing matters", true);
        waitFor(() -> titles(grid).equals(Arrays.asList("Laughing Matters")));
        // The second query runs in the same SearchActivity; no new screen is started.
        assertNull(nextStarted(search));
        // While search results are shown, the category grid stays hidden.
        assertEquals(View.GONE, search.findViewById(R.id.category_grid).getVisibility());
    }

    @Test
    public void aNewQueryLoadsItsNextPagesToo() {
        // "e" matches 14 stories, more than one page of 10, so reaching 14 needs the grid's
        // next-page request.
        SearchActivity search = start(SearchActivity.class, new Intent(app, SearchActivity.class).putExtra(Helper.SEARCH_QUERY, "e"));
        GridView grid = search.findViewById(R.id.grid_view_drawer);
        waitFor(() -> titles(grid).size() == 14);
        settle(search);
        search.searchView.setQuery("a", true);
        // 13 is more than one page, so this count proves that the new query's next page was loaded
        // as well.
        waitFor(() -> titles(grid).size() == 13);
    }

    /** Lets the page that the grid asks for as it nears its end arrive too. */
    static void settle(FragmentActivity activity) {
        // Twenty rounds of idling and 10 ms sleeps give a background fetch time to post its
        // result; then the progress bar must hide.
        for (int i = 0; i < 20; i++) {
            idle();
            android.os.SystemClock.sleep(10);
        }
        View progress = activity.findViewById(R.id.progressbar1);
        waitFor(() -> progress.getVisibility() != View.VISIBLE);
    }

    @Test
    public void searchWithoutResultsSaysSo() {
        // "zzzz" matches no story, so the grid stays empty and the no-results text appears.
        SearchActivity search = start(SearchActivity.class, new Intent(app, SearchActivity.class).putExtra(Helper.SEARCH_QUERY, "zzzz"));
        TextView empty = search.findViewById(R.id.no_elements_text);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(text(R.string.no_search_results), empty.getText().toString());
    }

    @Test
    public void exploreShowsCategoriesAndFandomsAndOpensTheirStories() {
        MainActivity home = launchHome();
        home.mNavigationView.getMenu().performIdentifierAction(R.id.search, 0);
        SearchActivity explore = follow(nextStarted(home), SearchActivity.class);
        assertEquals("Explore", explore.getSupportActionBar().getTitle());
        GridView categories = explore.findViewById(R.id.category_grid);
        waitFor(() -> items(categories).size() == 7);
        // Item 4 is a fandom rather than a category and carries its own drawable.
        Category harryPotter = (Category) items(categories).get(4);
        assertEquals("Harry Potter", harryPotter.getLabel());
        assertFalse(harryPotter.isCategory());
        assertEquals(R.drawable.harrypotter_image, harryPotter.getImage_resource_id());

        row(categories, 4).performClick();
        Intent intent = nextStarted(explore);
        // Tapping a fandom opens CategoryResultActivity with SearchType CATEGORIES.
        assertEquals(CategoryResultActivity.SearchType.CATEGORIES, intent.getSerializableExtra(Helper.SEARCH_TYPE));
        CategoryResultActivity result = follow(intent, CategoryResultActivity.class);
        assertEquals(Arrays.asList("MOST RECENT", "MOST POPULAR"), tabs(result));
        GridView grid = grid(result, 0);
        waitFor(() -> titles(grid).size() == 4);
        assertEquals(Arrays.asList("Dragon Riders", "Jokes for Wizards", "Potions Class", "The Last Dragon"), titles(grid));
    }

    @Test
    public void aCategoryListsItsOwnStories() {
        launchHome();
        SearchActivity explore = start(SearchActivity.class, new Intent(app, SearchActivity.class));
        GridView categories = explore.findViewById(R.id.category_grid);
        waitFor(() -> items(categories).size() == 7);
        row(categories, 3).performClick();
        Intent intent = nextStarted(explore);
        // Item 3 is a category, marked by IS_CATEGORY true.
        assertTrue(intent.getBooleanExtra(Helper.IS_CATEGORY, false));
        CategoryResultActivity result = follow(intent, CategoryResultActivity.class);
        assertEquals("Humour", result.getSupportActionBar().getTitle());
        GridView grid = grid(result, 0);
        waitFor(() -> titles(grid).size() == 2);
        assertEquals(Arrays.asList("Laughing Matters", "Jokes for Wizards"), titles(grid));
    }

    @Test
    public void favouritesNeedALogIn() {
        MainActivity home = launchHome();
        home.mNavigationView.getMenu().performIdentifierAction(R.id.favourite, 0);
        // Logged out, the favourites item only shows a toast and starts no screen.
        assertEquals(text(R.string.need_login), toast());
        assertNull(nextStarted(home));

        FavouritesActivity favourites = start(FavouritesActivity.class, null);
        // Started directly while logged out, FavouritesActivity adds no grid fragment.
        assertTrue(fragments(favourites, GridFragment.class).isEmpty());
    }

    @Test
    public void favouritesShowTheSignedInUsersFavourites() {
        // logIn goes through StandardLogin and clears the started activities, so nextStarted below
        // sees only the drawer's intent.
        logIn("anna@example.com", "anna123");
        MainActivity home = start(MainActivity.class, null);
        home.mNavigationView.getMenu().performIdentifierAction(R.id.favourite, 0);
        FavouritesActivity favourites = follow(nextStarted(home), FavouritesActivity.class);
        GridView grid = grid(favourites, 0);
        waitFor(() -> titles(grid).size() == 1);
        assertEquals("Backstage", titles(grid).get(0));
    }

    @Test
    public void drawerOfflineAndHeader() {
        MainActivity home = launchHome();
        assertEquals(View.VISIBLE, home.header_login_button.getVisibility());
        // With no active network, the drawer's search item and the header login button only show
        // toasts.
        goOffline();
        home.mNavigationView.getMenu().performIdentifierAction(R.id.search, 0);
        assertEquals(text(R.string.better_online), toast());
        home.header_login_button.performClick();
        assertEquals(text(R.string.login_online), toast());
        assertNull(nextStarted(home));
    }
}
