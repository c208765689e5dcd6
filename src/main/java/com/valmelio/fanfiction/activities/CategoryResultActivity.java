/*
 * Shows stories for one category, fandom or tag in two tabs: most recent and most popular. The
 * Intent extras choose the mode through this class's own SearchType and supply the id, labels and
 * category flag. setupViewPager turns them into GridFragment arguments, with GridFragment's
 * matching search type and an UPDATED or TOP_RATED group. The same mode later picks the action-bar
 * title and, for categories only, the analytics screen name.
 */
package com.valmelio.fanfiction.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.valmelio.fanfiction.R;
import com.valmelio.fanfiction.fragments.GridFragment;
import com.valmelio.fanfiction.utils.DatabaseHelper;
import com.valmelio.fanfiction.utils.Helper;

import java.util.ArrayList;
import java.util.List;

public class CategoryResultActivity extends DrawerBarActivity {
        
	private String category_id;
	private String category_label;
	private DatabaseHelper db;
	private boolean is_category;
	private SharedPreferences preferences;
	private String tag_label;
	private ViewPager viewPager;
	private String newLang = "";
	/**
	 * Used as is only when the Intent has no extras. If extras exist without SEARCH_TYPE,
	 * bundle.get returns null, neither branch in setupViewPager runs, and the pager gets no
	 * adapter.
	 */
	private SearchType search_type = SearchType.CATEGORIES;

    private TabLayout tabLayout;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main_activity);
        
    	Bundle bundle = getIntent().getExtras();
    	if (bundle != null) {        		
    		search_type = (SearchType) bundle.get(Helper.SEARCH_TYPE);
    		// Reads as false when missing. It chooses between fandom and category in analytics and
    		// is passed on to the fragments.
    		is_category = bundle.getBoolean(Helper.IS_CATEGORY);
    		category_id = bundle.getString(Helper.CATEGORY_ID);
    		category_label = bundle.getString(Helper.CATEGORY_LABEL);
    		tag_label = bundle.getString(Helper.TAG_LABEL);           		
    	}
        
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);
        
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
    }
    
    @Override
	public void onStart() {
    	super.onStart();
    	// Only the categories mode reports analytics. A false is_category is logged as a fandom
    	// and a true one as a category, each with the label appended.
    	if (search_type == SearchType.CATEGORIES) {
    		if (is_category == false) {
            	super.startAnalytics("explore_fandoms_" + category_label);    
    		}
    		else {
            	super.startAnalytics("explore_category_" + category_label);
    		}        		
    	}
	}
 
	private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // The two branches differ only in the GridFragment search type and in the key they pass
        // on: a category id or a tag label.
        if (search_type == SearchType.CATEGORIES) {    
	        GridFragment most_recent = new GridFragment();
	        GridFragment most_popular = new GridFragment();	        
	        
	        Bundle _bundle_recent = new Bundle();
	        _bundle_recent.putSerializable(Helper.SEARCH_TYPE, GridFragment.SearchType.CATEGORIES);
	        _bundle_recent.putSerializable(Helper.SEARCH_GROUP, GridFragment.SearchGroup.UPDATED);
	        most_recent.setArguments(_bundle_recent);
	        
	        Bundle _bundle_popular = new Bundle();
	        _bundle_popular.putSerializable(Helper.SEARCH_TYPE, GridFragment.SearchType.CATEGORIES);
	        _bundle_popular.putSerializable(Helper.SEARCH_GROUP, GridFragment.SearchGroup.TOP_RATED);
	        most_popular.setArguments(_bundle_popular);
	        
	        // A null or empty id adds neither key, so the fragments get only the search type and
	        // group. Example: category_id "" skips this block, and is_category is not passed
	        // either.
	        if (category_id != null && !category_id.isEmpty()) {
	        	_bundle_recent.putBoolean(Helper.IS_CATEGORY, is_category);
	        	_bundle_recent.putString(Helper.CATEGORY_ID, category_id);
	        	_bundle_popular.putBoolean(Helper.IS_CATEGORY, is_category);
	        	_bundle_popular.putString(Helper.CATEGORY_ID, category_id);	        	
	        }
	                
	        adapter.addFragment(most_recent, "MOST RECENT");
	        adapter.addFragment(most_popular, "MOST POPULAR");	               
	        viewPager.setAdapter(adapter);
        }        
        else if (search_type == SearchType.TAGS) {        	
        	GridFragment most_recent = new GridFragment();
	        GridFragment most_popular = new GridFragment();	  
	        
	        Bundle _bundle_recent = new Bundle();
	        _bundle_recent.putSerializable(Helper.SEARCH_TYPE, GridFragment.SearchType.TAGS);
	        // The tag label goes to both tabs, even when it is null.
	        _bundle_recent.putString(Helper.TAG_LABEL, tag_label);
	        _bundle_recent.putSerializable(Helper.SEARCH_GROUP, GridFragment.SearchGroup.UPDATED);
	        most_recent.setArguments(_bundle_recent);
	        
	        Bundle _bundle_popular = new Bundle();
	        _bundle_popular.putSerializable(Helper.SEARCH_TYPE, GridFragment.SearchType.TAGS);
	        _bundle_popular.putString(Helper.TAG_LABEL, tag_label);
	        _bundle_popular.putSerializable(Helper.SEARCH_GROUP, GridFragment.SearchGroup.TOP_RATED);
	        most_popular.setArguments(_bundle_popular);
	                
	        adapter.addFragment(most_recent, "MOST RECENT");
	        adapter.addFragment(most_popular, "MOST POPULAR");	               
	        viewPager.setAdapter(adapter);         	
        	
        }
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);					 		
		
		setDrawerBackArrow();
		
		// The title follows the mode. A null mode matches neither branch, so no title is set here.
		if (search_type == SearchType.CATEGORIES) {
			getSupportActionBar().setTitle(category_label);
		}		
		else if (search_type == SearchType.TAGS) {
			getSupportActionBar().setTitle(tag_label);
		}
        searchView.clearFocus();
		searchView.setVisibility(View.GONE);
		searchItem.setVisible(false);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);								
	}
    
    class ViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * Kept parallel to mFragmentTitleList; addFragment appends to both, so a position indexes
         * a page and its title.
         */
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

    /**
     * Separate from GridFragment.SearchType; setupViewPager maps each value here to the
     * GridFragment value of the same name.
     */
    public enum SearchType {
        CATEGORIES,
        TAGS
    }
    
}
