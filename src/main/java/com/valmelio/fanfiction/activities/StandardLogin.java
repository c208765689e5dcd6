/*
 * Shows two LoginFragment tabs in a ViewPager, log in first and sign up second, each told its role
 * through the IS_LOGIN argument. startLogin and startRegistration copy the form values into the
 * inherited fields, clear useFacebook, and then start LoginAsync or RegisterAsync.
 */
package com.valmelio.fanfiction.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.valmelio.fanfiction.R;
import com.valmelio.fanfiction.fragments.LoginFragment;

import java.util.Calendar;

/**
 * E-mail log in and sign up, one LoginFragment tab each.
 */
public class StandardLogin extends LoginActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        // Both fragments are created once, and getItem returns these same instances for positions
        // 0 and 1.
        final Fragment[] pages = {loginFragment(true), loginFragment(false)};
        // getPageTitle indexes this array by the same position as pages, so the two arrays must
        // stay in the same order.
        final String[] titles = {"LOG IN", "SIGN UP"};
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }

    /**
     * The IS_LOGIN flag travels in the fragment's arguments bundle: true for the log in tab, false
     * for sign up.
     */
    private Fragment loginFragment(boolean is_login) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putBoolean("IS_LOGIN", is_login);
        fragment.setArguments(args);
        return fragment;
    }

    public void startLogin(String email, String password) {
        emailData = email;
        passwordData = password;
        // The fields are set before the task starts; useFacebook false marks this as an e-mail
        // login.
        useFacebook = false;
        new LoginAsync().execute(getBaseContext());
    }

    public void startRegistration(String email, String password, String username, Calendar birthdate, boolean newsletter) {
        newsletter_check = newsletter;
        emailData = email;
        passwordData = password;
        usernameData = username;
        // The Calendar is stored as passed, so later changes to that object are seen through
        // datePickerCalendar.
        datePickerCalendar = birthdate;
        useFacebook = false;
        new RegisterAsync().execute(getBaseContext());
    }
}
