/*
 * Fetches one user's profile from user/<USER_ID> on a background task and fills the tab's views
 * with it. onCreateView inflates the layout, reads the id and starts RetrieveUserAsync. The result
 * reaches manageUserResult only if the fetch and parse succeeded and the fragment is still
 * attached. The log out button is shown only when someone is logged in and the fetched id equals
 * the current user's id.
 */
package com.valmelio.fanfiction.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.koushikdutta.ion.Ion;
import com.valmelio.fanfiction.R;
import com.valmelio.fanfiction.reference_objects.User;
import com.valmelio.fanfiction.utils.Connection;
import com.valmelio.fanfiction.utils.Helper;

/**
 * A profile's HOME tab: loads user/<USER_ID> and shows it. The signed-in user's own profile also
 * gets the log out button, whose layout click handler is DrawerBarActivity.onLogout.
 */
public class AuthorGeneralFragment extends Fragment {

    private View main_view;
    private String user_id;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        main_view = inflater.inflate(R.layout.author_layout_general, container, false);
        Bundle bundle = getArguments();
        // Without arguments user_id stays null, and the concatenation in doInBackground then
        // yields the path user/null.
        if (bundle != null) {
            user_id = bundle.getString("USER_ID");
        }
        RetrieveUserAsync task = new RetrieveUserAsync();
        // The view is returned at once, still empty; manageUserResult fills it when the task
        // finishes.
        task.execute(getContext());
        return main_view;
    }

    protected void manageUserResult(User user) {
        ((TextView) main_view.findViewById(R.id.author_name)).setText(user.getDisplayname());
        ((TextView) main_view.findViewById(R.id.author_description)).setText(user.getDescription());
        ((TextView) main_view.findViewById(R.id.author_country)).setText(user.getCountry());
        ((TextView) main_view.findViewById(R.id.author_member_since)).setText(getString(R.string.member_since, Helper.getTimeDiff(user.getMemberSince())));
        ((TextView) main_view.findViewById(R.id.author_last_online)).setText(getString(R.string.last_online, Helper.getTimeDiff(user.getLastOnline())));
        ((TextView) main_view.findViewById(R.id.author_counts)).setText(getString(R.string.author_counts, user.getFollowers(), user.getFollowing(), user.getPublishedValmelio(), user.getFavourites(), user.getComments()));

        ImageView picture = (ImageView) main_view.findViewById(R.id.author_picture);
        // With a picture name, Ion loads a 100 by 100 URL built from the id and the name, and
        // shows the dummy image both while loading and on error.
        if (user.getPicture() != null) {
            Ion.with(picture).deepZoom().placeholder(R.drawable.profile_dummy).error(R.drawable.profile_dummy).load(Helper.generateProfilePictureURL(user.getId(), user.getPicture(), 100, 100));
        } else {
            picture.setImageResource(R.drawable.profile_dummy);
        }

        // Short-circuiting keeps getCurrentUser from being called when nobody is logged in and
        // skips the equals call when the fetched id is null.
        boolean own_profile = User.isLoggedIn() && user.getId() != null && user.getId().equals(User.getCurrentUser().getId());
        main_view.findViewById(R.id.logout_button).setVisibility(own_profile ? View.VISIBLE : View.GONE);
    }

    protected class RetrieveUserAsync extends AsyncTask<Context, Integer, User> {

        @Override
        protected User doInBackground(Context... params) {
            User user = null;
            try {
                // Any failure, from the network or from parsing, is only printed, and the task
                // returns null.
                user = new Gson().fromJson(Connection.get("user/" + user_id), User.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return user;
        }

        @Override
        protected void onPostExecute(User user) {
            super.onPostExecute(user);
            // isAdded matters because getString on a detached fragment throws
            // IllegalStateException, and the result could arrive after the user has left.
            if (user != null && isAdded()) {
                manageUserResult(user);
            }
        }
    }
}
