package com.valmelio.fanfiction.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.valmelio.fanfiction.R;
import com.valmelio.fanfiction.fragments.GridFragment;
import com.valmelio.fanfiction.utils.Helper;

/**
 * Keyword search screen holding one GridFragment that reruns in place for each new query.
 */
public class SearchActivity extends DrawerBarActivity {

	private String query_recived = "";
	private GridFragment search_fragment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity_layout);
		Bundle bundle = getIntent().getExtras();


		getSupportActionBar().setTitle("Explore");

		if (bundle != null)
			query_recived = bundle.getString(Helper.SEARCH_QUERY);

		// getString gives null when the key is absent. It is normalised to "" for the fragment and
		// analytics.
		if (query_recived == null)
			query_recived = "";

		search_fragment = new GridFragment();
		FragmentManager fm = getSupportFragmentManager();
		Bundle args= new Bundle();
		args.putSerializable(Helper.SEARCH_TYPE, GridFragment.SearchType.GENERIC_SEARCH);
		args.putString(Helper.SEARCH_QUERY, query_recived);
		search_fragment.setArguments(args);
		FragmentTransaction ft = fm.beginTransaction().replace(R.id.placeholder_search, search_fragment);
		ft.commit();

		// The fragment is not inside a ViewPager, so its visible hint is set here.
		search_fragment.setUserVisibleHint(true);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Puts the launching query back into the search box once the menu exists.
		searchView.setQuery(query_recived, true);
		searchView.setIconified(false);
		searchView.clearFocus();

		setDrawerBackArrow();

		return true;
	}
	@Override
	public void onStart() {
		super.onStart();
		super.startAnalytics("explore_search_by_keyword/" + query_recived);
	}

	@Override
	protected void onQueryRecived(String query, boolean is_voice) {
		// The tracked page uses query_recived, which still holds the query from the launching
		// intent.
		staticallyTrackPage("explore_search_by_keyword/" + query_recived, this);
		// Voice results are copied into the box; typed queries are already there.
		if (is_voice)
			searchView.setQuery(query, true);
		// The existing fragment reruns the search rather than a new activity being started.
		search_fragment.changeSearchQuery(query);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
}
