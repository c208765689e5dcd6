/*
 * Search screen that places a GENERIC_SEARCH GridFragment using the query from the
 * Helper.SEARCH_QUERY extra. When that query is empty, it also fetches and shows a grid of
 * categories and fandoms. Later queries from the search box go to the same fragment through
 * changeSearchQuery and hide the category grid. onCreateOptionsMenu refills the box, because the
 * search view exists only once the menu is built.
 */
package com.valmelio.fanfiction.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;

import com.valmelio.fanfiction.R;
import com.valmelio.fanfiction.adapters.CategoryAdapter;
import com.valmelio.fanfiction.fragments.GridFragment;
import com.valmelio.fanfiction.reference_objects.Category;
import com.valmelio.fanfiction.utils.Connection;
import com.valmelio.fanfiction.utils.Helper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keyword search screen holding one GridFragment that reruns in place for each new query. Opened
 * without a query, it shows the categories and fandoms to explore until a query comes.
 */
public class SearchActivity extends DrawerBarActivity {

	private String query_recived = "";
	private GridFragment search_fragment;
	private GridView category_grid;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity_layout);
		Bundle bundle = getIntent().getExtras();


		getSupportActionBar().setTitle("Explore");

		if (bundle != null)
			query_recived = bundle.getString(Helper.SEARCH_QUERY);

		// A missing extra leaves null here; turning it into "" lets isEmpty below run and keeps
		// "null" out of the tracked path.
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

		search_fragment.setUserVisibleHint(true);

		// category_grid is looked up only in this branch, so it stays null when the screen opens
		// with a query, hence the null check in onQueryRecived.
		if (query_recived.isEmpty()) {
			category_grid = (GridView) findViewById(R.id.category_grid);
			category_grid.setVisibility(View.VISIBLE);
			new RetrieveCategoriesAsync().execute(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Puts the launching query back into the search box once the menu exists, without
		// submitting it again: the fragment already searches for it.
		searchView.setQuery(query_recived, false);
		searchView.setIconified(false);
		searchView.clearFocus();

		setDrawerBackArrow();

		return true;
	}
	@Override
	public void onStart() {
		super.onStart();
		// For example, the query "dragons" gives "explore_search_by_keyword/dragons".
		super.startAnalytics("explore_search_by_keyword/" + query_recived);
	}

	@Override
	protected void onQueryRecived(String query, boolean is_voice) {
		// The new query replaces the launching one, for this page and for later onStart tracking.
		query_recived = query;
		staticallyTrackPage("explore_search_by_keyword/" + query_recived, this);
		// A spoken query never went through the text box, so it is written there as well.
		if (is_voice)
			searchView.setQuery(query, true);
		search_fragment.changeSearchQuery(query);
		if (category_grid != null)
			category_grid.setVisibility(View.GONE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Loads the categories and the fandoms. A tap on one lists its stories in CategoryResultActivity.
	 */
	protected class RetrieveCategoriesAsync extends AsyncTask<Context, Integer, ArrayList<Category>> {

		@Override
		protected ArrayList<Category> doInBackground(Context... params) {
			ArrayList<Category> categories = new ArrayList<Category>();
			try {
				// Expects one object holding a "categories" array and a "fandoms" array.
				// Categories are added first with the flag true, then fandoms with the flag false.
				JSONObject response = new JSONObject(Connection.get("movella/categories"));
				addCategories(categories, response.getJSONArray("categories"), true);
				addCategories(categories, response.getJSONArray("fandoms"), false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return categories;
		}

		private void addCategories(ArrayList<Category> categories, JSONArray items, boolean is_category) throws Exception {
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				categories.add(new Category(item.getString("id"), item.getString("label"), is_category));
			}
		}

		@Override
		protected void onPostExecute(ArrayList<Category> categories) {
			// Runs on the UI thread; an empty list shows an empty grid.
			CategoryAdapter adapter = new CategoryAdapter(SearchActivity.this, R.layout.category_item, categories);
			adapter.setOnCategoryClickListner(new CategoryAdapter.OnCategoryClickListner() {
				@Override
				public void onCategoryClick(Category category) {
					Intent intent = new Intent(SearchActivity.this, CategoryResultActivity.class);
					intent.putExtra(Helper.SEARCH_TYPE, CategoryResultActivity.SearchType.CATEGORIES);
					// The id alone does not say whether it is a category or a fandom, so the flag
					// is passed along with it.
					intent.putExtra(Helper.IS_CATEGORY, category.isCategory());
					intent.putExtra(Helper.CATEGORY_ID, category.getId());
					intent.putExtra(Helper.CATEGORY_LABEL, category.getLabel());
					startActivity(intent);
				}
			});
			category_grid.setAdapter(adapter);
		}
	}
}
