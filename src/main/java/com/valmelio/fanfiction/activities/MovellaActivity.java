/*
 * Story detail screen that receives a story either as Gson JSON in the "MOVELLA" extra or as a
 * "MOVELLA_ID" to fetch. With the JSON, it shows only a MovellaGeneralFragment in the container.
 * With only an id, RetrieveMovellaAsync downloads the story, and its onPostExecute builds a tabbed
 * pager of general info, comments and favourites, plus a video tab when the story has media.
 * mMovella and movella_id are shared by the fetch, the pager setup and analytics.
 */
package com.valmelio.fanfiction.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.gson.Gson;
import com.valmelio.fanfiction.R;
import com.valmelio.fanfiction.fragments.CommentsFragment;
import com.valmelio.fanfiction.fragments.FollowersFragment;
import com.valmelio.fanfiction.fragments.MediaFragment;
import com.valmelio.fanfiction.fragments.MovellaGeneralFragment;
import com.valmelio.fanfiction.reference_objects.Movella;
import com.valmelio.fanfiction.reference_objects.UserSimple;
import com.valmelio.fanfiction.utils.Connection;
import com.valmelio.fanfiction.utils.Helper;

import java.util.ArrayList;
import java.util.List;

public class MovellaActivity extends DrawerBarActivity {
	/**
	 * Shared with the background task, which replaces it on the UI thread in onPostExecute.
	 */
	protected Movella mMovella;
	private String movella_id;
	protected ArrayList<UserSimple> user_following;
	private Context context;
	protected View main_view;
	private ViewPager viewPager;
	private TabLayout tabLayout;
	/**
	 * Points at the fragment currently shown, whether it was placed directly or in the pager, so
	 * readMovella reaches the live one.
	 */
	private MovellaGeneralFragment movellaGeneralFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.movella_layout);
		Bundle bundle = getIntent().getExtras();

		context=this;
		if (bundle != null) {
			String movella_serialized = bundle.getString("MOVELLA");

			// Gson returns null for a null string, so a missing "MOVELLA" extra falls through to
			// the fetch-by-id branch.
			mMovella = new Gson().fromJson(movella_serialized, Movella.class);

			if(mMovella != null){
				movella_id = mMovella.getId();
				getSupportActionBar().setTitle(mMovella.getTitle());
				movellaGeneralFragment = new MovellaGeneralFragment();
				Bundle args = new Bundle();
				args.putString("MOVELLA_ID", movella_id);
				args.putString("MOVELLA", movella_serialized);
				movellaGeneralFragment.setArguments(args);


				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction().replace(R.id.container, movellaGeneralFragment);
				ft.commit();
			}
			else {
				movella_id = bundle.getString("MOVELLA_ID");

				RetrieveMovellaAsync task = new RetrieveMovellaAsync();
				// setupMovellaActivity is not called here; the tabs appear only after the download
				// finishes.
				task.execute(this);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// With no extras, movella_id is still null and the tracked path becomes
		// "movellaDetails/null".
		super.startAnalytics("movellaDetails/" + movella_id);
	}

	private void setupMovellaActivity(){
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		setupViewPager(viewPager);

		tabLayout = (TabLayout) findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(viewPager);
	}

	private void setupViewPager(ViewPager viewPager) {
		ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

		// Serialized once and shared by the general and media fragments. It stays null when the
		// story could not be loaded, and the fragments then get only the id.
		String movella_serialized = null;
		if(mMovella != null)
			movella_serialized = new Gson().toJson(mMovella);

		movellaGeneralFragment = new MovellaGeneralFragment();
		CommentsFragment comment_fragment = new CommentsFragment();
		FollowersFragment followersFragment = new FollowersFragment();

		Bundle args = new Bundle();
		args.putString("MOVELLA_ID", movella_id);
		args.putString("MOVELLA", movella_serialized);
		movellaGeneralFragment.setArguments(args);

		args= new Bundle();
		args.putSerializable(Helper.COMMENT_TYPE, CommentsFragment.CommentType.MOVELLA);
		args.putString("MOVELLA_ID", movella_id);
		comment_fragment.setArguments(args);

		args = new Bundle();
		args.putString("MOVELLA_ID", movella_id);
		args.putSerializable(Helper.FOLLOWER_TYPE, FollowersFragment.FollowerType.MOVELLA_FAVOURITE);
		followersFragment.setArguments(args);

		// A limit of 5 is above the largest page count of 4, so every tab stays loaded.
		viewPager.setOffscreenPageLimit(5);
		adapter.addFragment(movellaGeneralFragment, "HOME");
		adapter.addFragment(comment_fragment, "WALL");
		adapter.addFragment(followersFragment, "FAVS");
		MediaFragment media_fragment = null;
		// The outer check guards getMedia, so a failed load gives three tabs and no video tab.
		if(mMovella != null)
		if(mMovella.getMedia() != null) {
			media_fragment = new MediaFragment();
			args= new Bundle();
			args.putString("MOVELLA", movella_serialized);
			media_fragment.setArguments(args);
			adapter.addFragment(media_fragment, "VIDEO");
		}
		viewPager.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Detail screens show a back arrow and hide the search entry.
		setDrawerBackArrow();

		searchView.clearFocus();
		searchView.setVisibility(View.GONE);
		searchItem.setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Forwards a view click to the general fragment, which holds the reading action.
	 */
	public void readMovella(View v){
		movellaGeneralFragment.readMovella(v);
	}


	protected class RetrieveMovellaAsync extends AsyncTask<Context, Integer, String> {
		

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Context... params) {

			String _valmelio = "";

			try {
				// The request path is "movella/" plus the id, for example "movella/123". Any
				// failure is printed and the empty string is returned.
				String searchUrl =  "movella/" + movella_id;
				_valmelio = Connection.get(searchUrl);

			} catch (Exception e) {

				e.printStackTrace();
			}

			return _valmelio;
		}

		@Override
		protected void onPostExecute(String transferedValmelio) {

			super.onPostExecute(transferedValmelio);

			Gson gson = new Gson();
			// An empty response parses to null, which leads to the error toast below.
			mMovella = gson.fromJson(transferedValmelio, Movella.class);
			if(mMovella != null){
				getSupportActionBar().setTitle(mMovella.getTitle());
			}else{
				Helper.showToastShort(MovellaActivity.this, getText(R.string.error_check_connection).toString());
			}
			// Runs on the UI thread and builds the tabs even when mMovella is null; a toast has
			// then told of the failed request.
			setupMovellaActivity();
		}
	}

	/**
	 * Same parallel-list adapter as the home screen: titles and fragments share indices, and pages
	 * are added before setAdapter.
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
}
