/*
 * Shows the user's reading list as a single MY_READINGS GridFragment in the container, with the
 * search entry hidden. When MainActivity starts it after the connection drops, the extra
 * "CONNECTION_STATE" set to "UNAVAILABLE" makes it refresh the grid's adapter and tell the user
 * about the redirect.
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
import com.valmelio.fanfiction.utils.Helper;

public class MyReadingsActivity extends DrawerBarActivity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myreadings_layout);

		GridFragment myreadings_fragment = new GridFragment();
		FragmentManager fm = getSupportFragmentManager();
		Bundle args= new Bundle();
		args.putSerializable(Helper.SEARCH_TYPE, GridFragment.SearchType.MY_READINGS);
		myreadings_fragment.setArguments(args);
		FragmentTransaction ft = fm.beginTransaction().replace(R.id.container, myreadings_fragment);
		ft.commit();

		// The fragment sits alone rather than in a pager, so it is marked visible here.
		myreadings_fragment.setUserVisibleHint(true);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null){
			String connection_state = bundle.getString("CONNECTION_STATE");
			if (connection_state != null){
				// Only the exact value "UNAVAILABLE" triggers the refresh and the toast. Any other
				// or missing value is treated as a normal visit.
				if (connection_state.equals("UNAVAILABLE")){
					myreadings_fragment.updateAdapter();
					Helper.showToastLong(this, getText(R.string.redirect).toString());
				}
			}
		}
	}

	@Override
	public void onStart(){
		super.onStart();
		super.startAnalytics("myReadingsPage/");

	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		setDrawerBackArrow();

		getSupportActionBar().setTitle("Currently Reading");

		searchView.clearFocus();
		searchView.setVisibility(View.GONE);
		searchItem.setVisible(false);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		return super.onOptionsItemSelected(item);
	}
}
