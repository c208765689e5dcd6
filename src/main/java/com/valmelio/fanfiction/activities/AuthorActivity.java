/*
 * Builds an author's profile as six swipeable tabs: home, wall comments, followers, following,
 * published works and favourites. The author's id comes from the USER_ID extra and goes into each
 * tab fragment's arguments. A type value in those arguments makes the two FollowersFragment tabs
 * and the two GridFragment tabs show different lists. ViewPagerAdapter keeps the fragments and
 * their titles in two lists filled in the same order, so a tab's position indexes both.
 */
package com.valmelio.fanfiction.activities;

import android.content.Context;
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
import com.valmelio.fanfiction.fragments.AuthorGeneralFragment;
import com.valmelio.fanfiction.fragments.CommentsFragment;
import com.valmelio.fanfiction.fragments.FollowersFragment;
import com.valmelio.fanfiction.fragments.GridFragment;
import com.valmelio.fanfiction.utils.Helper;

import java.util.ArrayList;
import java.util.List;

public class AuthorActivity extends DrawerBarActivity{  
        
    /**
     * Null when the Intent has no extras. It is still passed to every tab and used in the
     * analytics path.
     */
    private String user_id;
    private Context context;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private AuthorGeneralFragment authorGeneralFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.movella_layout);
        
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
        	user_id = bundle.getString("USER_ID");
        }
               
        this.context = this;
        
        this.viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The pager gets its adapter before setupWithViewPager, which builds the tabs from the
        // adapter's page titles.
        setupViewPager(viewPager);
        
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Scrollable mode lets the six titles run past the screen width instead of squeezing them.
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);        
    }
 
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());               
        authorGeneralFragment = new AuthorGeneralFragment();
        CommentsFragment comment_fragment = new CommentsFragment();
        FollowersFragment followersFragment = new FollowersFragment();
        // Same class as followersFragment; the FOLLOWING type in its arguments selects the other
        // list.
        FollowersFragment followingFragment = new FollowersFragment();
        
        GridFragment published_valmelio = new GridFragment();
        // Same class as published_valmelio; AUTHOR_FAVORITES instead of AUTHOR_VALMELIO picks the
        // favourites list.
        GridFragment favourites_valmelio = new GridFragment();
 
        Bundle _bundle_home = new Bundle(); 
        _bundle_home.putString("USER_ID", user_id);
        authorGeneralFragment.setArguments(_bundle_home);
         
        Bundle _bundle_wall = new Bundle();
        _bundle_wall.putSerializable(Helper.COMMENT_TYPE, CommentsFragment.CommentType.USER);
        _bundle_wall.putString("USER_ID", user_id);
        comment_fragment.setArguments(_bundle_wall);
        
        Bundle _bundle_followers = new Bundle();
        _bundle_followers.putString("USER_ID", user_id);
        _bundle_followers.putSerializable(Helper.FOLLOWER_TYPE, FollowersFragment.FollowerType.FOLLOWERS);
        followersFragment.setArguments(_bundle_followers);
        
        Bundle _bundle_following = new Bundle();
        _bundle_following.putString("USER_ID", user_id);
        _bundle_following.putSerializable(Helper.FOLLOWER_TYPE, FollowersFragment.FollowerType.FOLLOWING);
        followingFragment.setArguments(_bundle_following);

         
        Bundle _bundle_published = new Bundle();
        _bundle_published.putSerializable(Helper.SEARCH_TYPE, GridFragment.SearchType.AUTHOR_VALMELIO);
        _bundle_published.putString("USER_ID", user_id);
        published_valmelio.setArguments(_bundle_published);
        
        Bundle _bundle_favourites = new Bundle();
        _bundle_favourites.putSerializable(Helper.SEARCH_TYPE, GridFragment.SearchType.AUTHOR_FAVORITES);
        _bundle_favourites.putString("USER_ID", user_id);
        favourites_valmelio.setArguments(_bundle_favourites);
                
		// The limit counts pages on each side of the current one. A value of 6 covers all five
		// other tabs, so none are destroyed as the user swipes.
		viewPager.setOffscreenPageLimit(6); 
		
        // The adding order fixes the tab order, and these strings become the tab labels.
        adapter.addFragment(authorGeneralFragment, "HOME");        
        adapter.addFragment(comment_fragment, "WALL");
        adapter.addFragment(followersFragment, "FOLLOWERS");
        adapter.addFragment(followingFragment, "FOLLOWING");
        adapter.addFragment(published_valmelio, "PUBLISHED");
        adapter.addFragment(favourites_valmelio, "FAVS");
        viewPager.setAdapter(adapter);  
        
    }
    
 
    @Override
	public void onStart() {
    	super.onStart();
    	super.startAnalytics("profile/" + user_id);    	       	       
	}
    
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);					 		
		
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
	
    class ViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * Kept parallel to mFragmentTitleList: addFragment appends to both, so index i holds a
         * page and its title.
         */
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();
 
        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }
 
        @Override
        public Fragment getItem(int position) {
            // Returns the same instances created in setupViewPager. A position outside the list
            // throws IndexOutOfBoundsException.
            return mFragmentList.get(position);
        }
 
        @Override
        public int getCount() {
            return mFragmentList.size();
        }
 
        /**
         * No notifyDataSetChanged is called here, so pages must be added before the pager is given
         * the adapter, as setupViewPager does.
         */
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
