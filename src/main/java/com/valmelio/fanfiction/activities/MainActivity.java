/*
 * Home screen that restores the saved login or an anonymous locale from shared preferences, then
 * shows three GridFragment tabs (recent, popular, my readings) in a ViewPager tied to a TabLayout.
 * onCreate must call getExtras before getPrefs, because getPrefs reads the newLang field that
 * getExtras sets. Search queries go to SearchActivity under Helper.SEARCH_QUERY. A lost connection
 * sends the user to MyReadingsActivity with a CONNECTION_STATE extra, which that screen reads.
 */
package com.valmelio.fanfiction.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.valmelio.fanfiction.R;
import com.valmelio.fanfiction.fragments.GridFragment;
import com.valmelio.fanfiction.reference_objects.User;
import com.valmelio.fanfiction.utils.DatabaseHelper;
import com.valmelio.fanfiction.utils.Helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainActivity extends DrawerBarActivity implements NetworkStateReceiver.NetworkStateReceiverListener  {
	
	private ViewPager viewPager;
	private TabLayout tabLayout;
	private SharedPreferences preferences;

	/**
	 * Language code from the "updateLANG" extra. getExtras sets it to null when there is none, and
	 * getPrefs takes null to mean no language change.
	 */
	private String newLang = "";
	private DatabaseHelper db;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Listens for connectivity broadcasts so that networkUnavailable can redirect to the
		// offline reading list.
		networkStateReceiver = new NetworkStateReceiver();
		networkStateReceiver.addListener(this);
		registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		db = new DatabaseHelper(getBaseContext());

		getExtras();
		getPrefs();
		setContentView(R.layout.main_activity);


		viewPager = (ViewPager) findViewById(R.id.viewpager);
		setupViewPager(viewPager);

		// The pager already has its adapter, so setupWithViewPager builds one tab per page from
		// getPageTitle.
		tabLayout = (TabLayout) findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(viewPager);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The page path holds the user id when logged in, for example "home/LoggedIn/42", and is
		// "home/Anonymous" otherwise.
		String tracked_page = "";
		if (User.isLoggedIn()){
			tracked_page = "home/LoggedIn/" + User.getCurrentUser().getId();
		}
		else{
			tracked_page = "home/Anonymous";
		}
		TrackedFragmentActivity.staticallyTrackPage(tracked_page, this);

		FlurryAgent.onStartSession(this, TrackedFragmentActivity.FLURRY_API_KEY);
	}

	private void setupViewPager(ViewPager viewPager) {
		ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
		
		GridFragment most_recent = new GridFragment();
		GridFragment most_popular = new GridFragment();
		Bundle args= new Bundle();
		
		
		args.putSerializable(Helper.SEARCH_TYPE, GridFragment.SearchType.POPULAR);
		args.putSerializable(Helper.SEARCH_GROUP, GridFragment.SearchGroup.UPDATED);
		most_recent.setArguments(args);


		// Each fragment needs its own Bundle, so args is replaced with a fresh one rather than
		// edited; the earlier fragment keeps its arguments.
		args= new Bundle();
		args.putSerializable(Helper.SEARCH_TYPE, GridFragment.SearchType.POPULAR);
		args.putSerializable(Helper.SEARCH_GROUP, GridFragment.SearchGroup.TOP_RATED);
		most_popular.setArguments(args);

		GridFragment my_readings = new GridFragment();
		args= new Bundle();
		args.putSerializable(Helper.SEARCH_TYPE, GridFragment.SearchType.MY_READINGS);
		my_readings.setArguments(args);
		// Tabs follow insertion order: index 0 is MOST RECENT, 1 is MOST POPULAR and 2 is MY
		// READINGS.
		adapter.addFragment(most_recent, "MOST RECENT");
		adapter.addFragment(most_popular, "MOST POPULAR");
		adapter.addFragment(my_readings , "MY READINGS");
		// Keep all three tabs loaded
		viewPager.setOffscreenPageLimit(2);
		viewPager.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		return true;
	}

	@Override
	protected void onQueryRecived(String query, boolean is_voice) {

		Intent mainIntent = new Intent(this, SearchActivity.class);
		mainIntent.putExtra(Helper.SEARCH_QUERY, query);
		startActivity(mainIntent);

		// Empties and collapses the search box so that it is blank when the user comes back to
		// this screen.
		searchView.setQuery("", true);
		searchView.setIconified(true);
		searchView.clearFocus();
		
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Pager adapter over two index-aligned lists. addFragment appends to both, so position n
	 * always has a fragment and its tab title. Fragments must be added before setAdapter.
	 */
	class ViewPagerAdapter extends FragmentPagerAdapter {
		private final List<Fragment> mFragmentList = new ArrayList<>();
		private final List<String> mFragmentTitleList = new ArrayList<>();

		public ViewPagerAdapter(FragmentManager manager) {
			super(manager);
		}

		@Override
		public Fragment getItem(int position) {
			return mFragmentList.get(position);
		}

		@Override
		public int getCount() {
			return mFragmentList.size();
		}

		public void addFragment(Fragment fragment, String title) {
			mFragmentList.add(fragment);
			mFragmentTitleList.add(title);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mFragmentTitleList.get(position);
		}
	}
	private void getExtras() {
		Bundle extras = getIntent().getExtras();
		try{
			// A missing extras Bundle throws here, and the catch sets newLang to null. A Bundle
			// without the key also gives null.
			newLang = extras.getString("updateLANG");
		}catch (Exception e){
			newLang = null;
		}
	}
	private void getPrefs(){
		preferences = getSharedPreferences(Helper.PREF_FILE, MODE_PRIVATE);
		String userJSON = preferences.getString("userJSON", "");
		String userTOKEN = preferences.getString("userTOKEN", "");
		Long userEXPIRE = preferences.getLong("userEXPIRE", 0);
		// An empty stored JSON means there is no saved login, so the anonymous branch below picks
		// a locale instead.
		if (userJSON.length() > 0){
			Gson gson = new Gson();
			User savedUser = gson.fromJson(userJSON, User.class);

			// The new language is applied to the saved user and written back with commit, which
			// writes synchronously, so later reads of "userJSON" see it.
			if (newLang != null){
				savedUser.setLang(newLang);
				String newUserJSON = gson.toJson(savedUser, User.class);
				preferences.edit().putString("userJSON", newUserJSON).commit();
                Helper.anonymousLocale = newLang;
			}
			User.setCurrentUser(savedUser);
			// The expiry is stored as epoch milliseconds; the default of 0 gives the epoch itself.
			User.setExpire(new Date(userEXPIRE));
			User.setLoggedIn(true);
			User.setToken(userTOKEN);
		}
		else{
			// A locale saved on an earlier run wins over the device language. Either way it is
			// stored again below.
			String phoneLocale = preferences.getString("phoneLOCALE", "");
			if (phoneLocale.length() == 0){
				// Takes the locale's language code. For example, "English (United States)" gives
				// "en" and "Portuguese (Brazil)" gives "pt".
				phoneLocale = getResources().getConfiguration().locale.getLanguage();
			}
            Helper.anonymousLocale = phoneLocale;
			preferences.edit().putString("phoneLOCALE", phoneLocale).commit();

		}
	}

	@Override
	public void networkAvailable() {

	}

	@Override
	public void networkUnavailable() {
		// NEW_TASK together with CLEAR_TASK ends this task, so Back from the reading list does not
		// return here.
		Intent intent = new Intent(MainActivity.this, MyReadingsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("CONNECTION_STATE", "UNAVAILABLE");
		startActivity(intent);
	}
}
