/*
 * Base activity that wraps each subclass's layout in a navigation drawer with a toolbar, a search
 * action and a login header. setContentView builds the drawer, the toolbar toggle and the
 * navigation listener. onResume then checks the drawer entry that matches the running class and
 * fills the header from the logged-in User, fetching and caching the profile bitmap. Drawer taps
 * go through getClassFromItem to choose a target screen, and getItemFromClass maps a class back to
 * its entry. Typed searches and ACTION_SEARCH intents both end in onQueryRecived. setContentView
 * must run before onResume or setDrawerBackArrow, and onCreateOptionsMenu before the drawer is
 * opened, because those read fields that these calls fill.
 */
package com.valmelio.fanfiction.activities;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.valmelio.fanfiction.R;
import com.valmelio.fanfiction.reference_objects.User;
import com.valmelio.fanfiction.utils.Helper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Random;

public class DrawerBarActivity extends TrackedFragmentActivity {

    /**
     * Holds the inflated drawer_layout at first, then is reassigned to the drawer_layout lookup
     * from the installed view tree.
     */
    protected DrawerLayout mDrawerLayout;

    /**
     * Root for the menu content. Used to inject layouts
     */
    protected RelativeLayout mContainerLayout;
    protected ActionBarDrawerToggle mDrawerToggle;

    /**
     * searchItem and searchView are filled only by onCreateOptionsMenu, and the drawer-open hook
     * uses searchView.
     */
    protected MenuItem searchItem;
    protected SearchView searchView;

    protected SearchManager searchManager;
    protected BroadcastReceiver mBroadcastReceiver;

    protected NavigationView mNavigationView;
    protected NetworkStateReceiver networkStateReceiver;

    protected boolean SEARCH_ENABLED = true;
    protected CallbackManager callbackManager;
    protected int current_selected_drawer_item;

    protected Button header_login_button;
    protected TextView header_username;
    protected CircleImageView header_profile_picture;

    public DrawerBarActivity() {
    }

    /**
     * Injects our layout into the default one
     */


    @Override
    public void setContentView(int layoutResID)
    {

        // Inflated with no parent because it becomes the activity's root view instead of being
        // added to another one.
        mDrawerLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.drawer_layout, null);
        mContainerLayout = (RelativeLayout) mDrawerLayout.findViewById(R.id.container);
        // The subclass layout is attached inside the drawer's container, so subclass views live
        // under the drawer rather than replacing it.
        getLayoutInflater().inflate(layoutResID, mContainerLayout, true);
        super.setContentView(mDrawerLayout);

        // Setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        // Must come before the getSupportActionBar calls below, which return the toolbar's action
        // bar only after this call.
        setSupportActionBar(toolbar);

        // Setup drawerlayout
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Passing the toolbar lets the toggle draw and animate the drawer icon there; the two
        // strings are its open and close descriptions.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_open,
                R.string.drawer_close)
        {
            @Override
            public void onDrawerClosed(View drawerView)
            {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);
                // Opening the drawer empties the search box, collapses it to its icon and drops
                // its focus.
                searchView.setQuery("", true);
                searchView.setIconified(true);
                searchView.clearFocus();

            }
        };

        // Registers the toggle for drawer slide events so its icon follows the drawer's open and
        // closed state.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Aligns the icon with the drawer's current state right after setup.
        mDrawerToggle.syncState();
        mNavigationView = (NavigationView) findViewById(R.id.navigation_view);
        mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener()
        {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem)
            {
                // The drawer closes on every tap, even when no screen is opened.
                mDrawerLayout.closeDrawers();

                // Only navigate when online
                Class activity_class = getClassFromItem(menuItem.getItemId());
                // Null means the id has no mapped screen, or the entry is favourites and no user
                // is logged in; getClassFromItem has already shown a toast in that case.
                if (activity_class != null)
                {
                    // When offline, the item is not checked and only a toast is shown.
                    if (Helper.isOnline(getBaseContext()))
                    {
                        menuItem.setChecked(true);
                        createIntentFromDrawerMenu(activity_class);

                    }
                    else
                    {
                        Helper.showToastLong(getBaseContext(), getText(R.string.better_online).toString());
                    }
                }

                // Only an entry whose screen opened, or the current one, stays checked; the current
                // screen's entry keeps its highlight otherwise.
                return menuItem.isChecked();
            }
        });


        if (mNavigationView != null)
        {

            // The header is inflated at runtime. Its three views are kept in fields so onResume
            // can refill them on every return to the screen.
            View header = mNavigationView.inflateHeaderView(R.layout.header);
            header_profile_picture = (CircleImageView) header.findViewById(R.id.profile_image);
            header_username = (TextView) header.findViewById(R.id.username);
            header_login_button = (Button) header.findViewById(R.id.login_button);


        }


    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (mNavigationView != null)
        {
            // Only the four drawer screens map to an item; any other class gives -1 and nothing is
            // checked.
            int item = getItemFromClass(this.getClass());
            if (item != -1)
            {
                mNavigationView.getMenu().findItem(item).setChecked(true);
            }
        }

        if (User.isLoggedIn())
        {
            header_login_button.setVisibility(View.GONE);

            header_username.setVisibility(View.VISIBLE);


            if (User.getCurrentUser().getPicture() != null)
            {
                String url_string = Helper.generateProfilePictureURL(User.getCurrentUser().getId(), User.getCurrentUser().getPicture(), 100, 100);
                // The bitmap cached on the current User is reused. The 100x100 download runs only
                // when no bitmap is cached yet.
                Bitmap temp_profile_picture = User.getCurrentUser().getUserPicture();

                if (temp_profile_picture == null)
                {
                    Ion.with(this)
                            .load(url_string)
                            .withBitmap()
                            .asBitmap()
                            .setCallback(new FutureCallback<Bitmap>()
                            {
                                @Override
                                public void onCompleted(Exception e, Bitmap result)
                                {
                                    // The callback runs after the download finishes, so the header
                                    // view is checked again at that point.
                                    if (header_profile_picture != null )
                                    {
                                        if (e == null)
                                        {
                                            // Caching the result lets later resumes on any screen
                                            // show the picture without downloading it again.
                                            User.getCurrentUser().setUserPicture(result);
                                            header_profile_picture.setImageBitmap(User.getCurrentUser().getUserPicture());
                                        }
                                        else
                                        {

                                            // Clearing the cache makes the next resume try the
                                            // download again. Meanwhile Ion loads a 64x64 URL into
                                            // the view, ending in "/" plus a random float so each
                                            // request URL differs, with the dummy image as
                                            // placeholder and on error.
                                            User.getCurrentUser().setUserPicture(null);
                                            Ion.with(header_profile_picture).deepZoom().placeholder(R.drawable.profile_dummy).error(R.drawable.profile_dummy).load(Helper.generateProfilePictureURL(User.getCurrentUser().getId(), User.getCurrentUser().getPicture(), 64, 64) + "/" + new Random().nextFloat());
                                        }
                                    }

                                }
                            });
                }
                else
                {
                    if (header_profile_picture != null)
                    {
                        header_profile_picture.setImageBitmap(temp_profile_picture);
                    }
                }
            }

            if (header_username != null)
            {
                header_username.setText(User.getCurrentUser().getDisplayname());
            }

        }
        else
        {
            // Logged-out state: show the login button, hide the name and reset the picture to the
            // dummy image.
            header_login_button.setVisibility(View.VISIBLE);


            header_username.setVisibility(View.GONE);
            header_profile_picture.setImageResource(R.drawable.profile_dummy);
        }
    }


    /**
     * CLEAR_TOP finishes any activities above an existing instance of the target, so repeated
     * drawer taps reuse one copy instead of stacking screens.
     */
    protected void createIntentFromDrawerMenu(Class activity_class)
    {
        Intent mainIntent = new Intent(this, activity_class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mainIntent);

    }

    /**
     * Maps a drawer item id to its screen class. It returns null for unmapped ids, and for
     * favourites when logged out, after showing the need-login toast.
     */
    protected Class getClassFromItem(int itemId)
    {
        Class c = null;
        switch (itemId)
        {

            case R.id.home:
                c = MainActivity.class;
                break;

            case R.id.search:
                c = SearchActivity.class;
                break;

            case R.id.read:
                c = MyReadingsActivity.class;
                break;

            case R.id.favourite:

                if (User.isLoggedIn())
                {
                    c = FavouritesActivity.class;
                } else
                {
                    Helper.showToastLong(getBaseContext(), getText(R.string.need_login).toString());
                }

                break;

        }
        return c;
    }


    /**
     * Inverse of getClassFromItem. equals matches only the exact class, so a subclass of a drawer
     * screen, or a screen such as LoginActivity, gets -1.
     */
    protected int getItemFromClass(Class activity_class)
    {
        int id = -1;
        if (activity_class.equals(MainActivity.class))
        {
            id = R.id.home;
        } else if (activity_class.equals(SearchActivity.class))
        {
            id = R.id.search;

        } else if (activity_class.equals(MyReadingsActivity.class))
        {
            id = R.id.read;

        } else if (activity_class.equals(FavouritesActivity.class))
        {
            id = R.id.favourite;

        }

        return id;

    }

    /**
     * Only set the back arrow into the toolbar
     * Should be called in onCreateOptionMenu(Menu menu);
     */

    protected void setDrawerBackArrow()
    {
        // Swaps the drawer icon for the theme's up arrow; tapping it finishes this activity
        // instead of opening the drawer. Needs mDrawerToggle from setContentView.
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        mDrawerToggle.setHomeAsUpIndicator(getDrawerToggleDelegate().getThemeUpIndicator());
        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                terminateActivity();
            }
        });
    }
    void terminateActivity()
    {
        finish();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Every drawer screen gets the same search action. Subclasses call this first and may then
        // hide the action.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        searchItem = menu.findItem(R.id.action_search);
        // Get the SearchView and set the searchable info
        searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) searchItem.getActionView();
        // Ties the view to this activity's searchable configuration, which is how ACTION_SEARCH
        // intents reach onNewIntent.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // Typed submissions pass false for is_voice; the intent path in onNewIntent passes
                // true.
                onQueryRecived(query, false);

                searchView.clearFocus();

                // Returning true marks the submit as handled, so SearchView does not launch its
                // own search intent.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                // False leaves each text change to SearchView's default handling.
                return false;

            }
        });

        searchView.setQueryHint("Search Valmelio...");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);

    }


    @Override
    protected void onNewIntent(Intent intent)
    {
        // Stores the new intent so later getIntent calls return it rather than the one that
        // created the activity.
        setIntent(intent);
        if (Intent.ACTION_SEARCH.equals(intent.getAction()))
        {

            String query = intent.getStringExtra(SearchManager.QUERY);
            onQueryRecived(query, true);
        }
    }

    /**
     * Empty hook for subclasses; query and is_voice arrive from both search paths above.
     */
    protected void onQueryRecived(String query, boolean is_voice)
    {

    }


    /**
     * Offline shows a toast. Otherwise a logged-out user gets the Facebook login screen with the
     * drawer closed, and a logged-in user gets their own profile.
     */
    public void openLogin(View v)
    {
        if (Helper.isOnline(this))
        {
            if (!User.isLoggedIn())
            {
                mDrawerLayout.closeDrawers();
                Intent mainIntent = new Intent(this, FacebookLogin.class);
                startActivity(mainIntent);
            }
            else
            {
                openUserActivity(v);
            }
        }
        else
        {
            Helper.showToastShort(this, getText(R.string.login_online).toString());
        }

    }

    /**
     * After logout, CLEAR_TASK together with NEW_TASK empties the back stack, so no screen from
     * the old session remains behind MainActivity.
     */
    public void onLogout(View v)
    {
        User.getCurrentUser().logout(this);

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Opens AuthorActivity with the current user's id under "USER_ID"; does nothing when logged
     * out.
     */
    public void openUserActivity(View v)
    {

        if (User.isLoggedIn())
        {
            Intent mainIntent = new Intent(this, AuthorActivity.class);
            mainIntent.putExtra("USER_ID", User.getCurrentUser().getId());
            startActivity(mainIntent);

        }

    }

}
