/*
 * Favourites drawer screen: when a user is logged in, a GridFragment set to AUTHOR_FAVORITES with
 * that user's id fills the container, and otherwise the plain layout stays. The toolbar shows a
 * back arrow and the title, with search hidden.
 */
package com.valmelio.fanfiction.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.valmelio.fanfiction.R;
import com.valmelio.fanfiction.fragments.GridFragment;
import com.valmelio.fanfiction.reference_objects.User;
import com.valmelio.fanfiction.utils.Helper;

/**
 * Drawer screen that shows the logged-in user's favourite valmelio in a GridFragment.
 */
public class FavouritesActivity extends DrawerBarActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before the fragment transaction, because this call builds the drawer and the
        // container view the fragment goes into.
        setContentView(R.layout.favourites_layout);

        if (User.isLoggedIn())
        {
            GridFragment favourites_valmelio = new GridFragment();
            FragmentManager fm = getSupportFragmentManager();
            Bundle args = new Bundle();
            args.putSerializable(Helper.SEARCH_TYPE, GridFragment.SearchType.AUTHOR_FAVORITES);
            args.putString("USER_ID", User.getCurrentUser().getId());

            favourites_valmelio.setArguments(args);
            // replace removes whatever fragment already sits in the container view before adding
            // this one.
            FragmentTransaction ft = fm.beginTransaction().replace(R.id.container, favourites_valmelio);
            ft.commit();
            favourites_valmelio.setUserVisibleHint(true);

        }



    }

    @Override
    public void onStart()
    {
        super.onStart();
        super.startAnalytics("favouritesPage/");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // Runs after super so that searchView, searchItem and the toggle already exist.
        setDrawerBackArrow();
        getSupportActionBar().setTitle("Favourites");
        searchView.clearFocus();
        searchView.setVisibility(View.GONE);
        searchItem.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        return super.onOptionsItemSelected(item);
    }
}
