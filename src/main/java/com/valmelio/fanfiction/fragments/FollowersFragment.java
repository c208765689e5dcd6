/*
 * Shows a paged list of users for one of three queries, chosen from the arguments bundle: users
 * who favourited a movella, a user's fans, or the users a user follows. The first page is
 * requested once the fragment is both visible and has a view. After that, the scroll listeners
 * request further pages of main_limit users as the end of the list nears. RetrieveListAsync
 * fetches and parses a page; for a logged-in user it hands the page through users_to_check to
 * RetrieveUserFollowingAsync, which fetches follow states for those users before appending them to
 * the shared users list, while a guest's page is appended straight away. Both tasks feed the same
 * FollowersAdapter, created on the first result and notified of changes afterwards.
 */
package com.valmelio.fanfiction.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valmelio.fanfiction.R;
import com.valmelio.fanfiction.adapters.FollowersAdapter;
import com.valmelio.fanfiction.reference_objects.Movella;
import com.valmelio.fanfiction.reference_objects.User;
import com.valmelio.fanfiction.reference_objects.UserFollowing;
import com.valmelio.fanfiction.reference_objects.UserSimple;
import com.valmelio.fanfiction.utils.Connection;
import com.valmelio.fanfiction.utils.Helper;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Built with an empty constructor; all inputs arrive through the arguments bundle read in
 * onCreateView.
 */
public class FollowersFragment extends Fragment {


    /**
     * Chooses both the endpoint that RetrieveListAsync queries and which scroll listener
     * setupListView installs.
     */
    public static enum FollowerType {
        MOVELLA_FAVOURITE, FOLLOWERS, FOLLOWING
    }

    private FollowerType follower_type;

    protected ProgressBar progressBar1;
    private ListView listview;
    private View main_view;
    private FollowersAdapter followers_adapter;
    protected Context context;

    protected String movella_id;
    protected String user_id;

    /*
     * Main PART
     */
    protected ArrayList<UserSimple> users;
    /**
     * Offset of the next page to request. RetrieveListAsync advances it by main_limit only after a
     * response parses, so a failed request asks for the same page on the next fetch.
     */
    protected int main_offset = 0;
    protected int main_limit = 10;
    protected TextView no_element_text;

    /*
     * User specific part
     */
    protected UserSimple[] users_to_check;
    protected ArrayList<UserFollowing> user_following;
    /**
     * Index into users_to_check where the next following-state request starts, used for fans and
     * follows only; reset to 0 for each new page.
     */
    protected int user_offset = 0;
    protected int user_limit = 20;
    /**
     * firstRun records that the page has once been shown to the user; isViewShown records that
     * this first fetch has been started, so onCreateView can start it if the hint came before the
     * view existed.
     */
    private boolean isViewShown = false;
    private boolean firstRun = false;
    protected Movella mMovella ;

    public FollowersFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context = getContext();
        Bundle bundle = getArguments();

        if (bundle != null) {
            // A missing key leaves its field null; with no type, every list request ends in the
            // catch block, since switching on a null enum throws.
            follower_type = (FollowerType) bundle.get(Helper.FOLLOWER_TYPE);
            movella_id = bundle.getString("MOVELLA_ID");
            user_id = bundle.getString("USER_ID");
        }
        main_view = inflater.inflate(R.layout.followers_listview, container, false);
        progressBar1 = (ProgressBar) main_view.findViewById(R.id.progressbar1);
        // Both indicators start hidden; the async tasks show and hide the progress bar around each
        // request.
        progressBar1.setVisibility(View.INVISIBLE);
        no_element_text = (TextView) main_view.findViewById(R.id.no_elements_text);
        no_element_text.setVisibility(View.INVISIBLE);
        setupListView();
        // A view made again for a kept fragment shows the users already loaded.
        if (followers_adapter != null) {
            listview.setAdapter(followers_adapter);
        }
        // Starts the first load here when setUserVisibleHint saw the page become visible before
        // its view existed; isViewShown then stays true, so a view made again later does not load
        // again.
        if(!isViewShown && firstRun){
            isViewShown = true;
            fetchData();
        }

        return main_view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Loads only the first time the page becomes visible, since firstRun then stays true.
        // Without a view yet, the load is left to onCreateView.
        if (this.getView() != null && !firstRun && isVisibleToUser) {
            isViewShown = true;
            firstRun = true;
            fetchData();
        } else if (this.getView() == null && !firstRun && isVisibleToUser){
            isViewShown = false;
            firstRun = true;
        }
    }

    /**
     * Each call starts a new task that requests the page at the current main_offset.
     */
    private void fetchData() {
        RetrieveListAsync task = new RetrieveListAsync();
        task.execute(context);
    }

    private void setupListView() {

        listview = (ListView) main_view.findViewById(R.id.follower_list);

        // Fans and follows get a listener that also fetches following states in batches while
        // scrolling; other types only page the user list.
        if (follower_type == FollowerType.FOLLOWERS
                || follower_type == FollowerType.FOLLOWING) {
            listview.setOnScrollListener(new AbsListView.OnScrollListener() {

                private int max_reached = 0;
                private int visibleThreshold = 12;
                private int previousTotal = 0;
                // Starts true so the listener waits for the first page: onScroll runs with a count
                // of 0 before any data, and 0 is not above previousTotal.
                private boolean loading = true;

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {


                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {

                    // As for other lists, the next page of users is requested near the end, once
                    // the earlier page has arrived.
                    if (loading && totalItemCount > previousTotal) {
                        loading = false;
                        previousTotal = totalItemCount;
                    }
                    // Example: with 10 users loaded and 8 visible from position 0, 10 - 8 = 2 is
                    // within 0 + 12, so the next page is requested at once, and loading blocks
                    // more requests until the count grows.
                    if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                        fetchData();
                        loading = true;
                    }

                    // Load the next batch of following states each time a multiple of the threshold is reached
                    if ((firstVisibleItem + visibleItemCount) % visibleThreshold == 0) {
                        // max_reached limits each multiple to one request, so scrolling back to 12
                        // after reaching 24 starts nothing. Example: items 4 to 11 visible gives 4
                        // + 8 = 12, 12 % 12 == 0 and 12 > 0, so one following-state task starts.
                        if( max_reached < (firstVisibleItem + visibleItemCount) ){
                            max_reached = (firstVisibleItem + visibleItemCount);
                            RetrieveUserFollowingAsync task = new RetrieveUserFollowingAsync();
                            task.execute(context);
                        }
                    }
                }
            });

        } else { // normal elements

            listview.setOnScrollListener(new AbsListView.OnScrollListener() {
                private int visibleThreshold = 10;
                private int currentPage = 0;
                private int previousTotal = 0;
                private boolean loading = true;

                @Override
                public void onScrollStateChanged(AbsListView view,
                                                 int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {

                    if (loading) {
                        if (totalItemCount > previousTotal) {
                            loading = false;
                            previousTotal = totalItemCount;
                            currentPage++;
                        }
                    }

                    // Same rule as the other listener but with a threshold of 10; here the task is
                    // created directly instead of through fetchData.
                    if (!loading
                            && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {

                        RetrieveListAsync task = new RetrieveListAsync();
                        task.execute(context);
                        loading = true;
                    }
                }
            });
        }
    }

    protected class RetrieveListAsync extends AsyncTask<Context, Integer, UserSimple[]> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar1.setVisibility(View.VISIBLE);
        }

        @Override
        protected UserSimple[] doInBackground(Context... params) {
            String searchUrl;
            Gson gson;
            JSONObject completeResponse;
            UserSimple[] result = null;
            try {

                // The favourites path is the starting value, so the default branch keeps it.
                searchUrl = "movella/" + movella_id
                        + "/favourited?limit=" + main_limit + "&offset="
                        + main_offset;
                switch (follower_type) {
                    case MOVELLA_FAVOURITE:
                        searchUrl = "movella/" + movella_id
                                + "/favourited?limit=" + main_limit + "&offset="
                                + main_offset;
                        break;
                    case FOLLOWERS:
                        searchUrl = "user/" + user_id + "/fans?limit="
                                + main_limit + "&offset=" + main_offset;
                        break;
                    case FOLLOWING:
                        searchUrl = "user/" + user_id
                                + "/follows?limit=" + main_limit + "&offset="
                                + main_offset;
                        break;
                    default:
                        break;
                }
                // Any failure here or in parsing, including a response without a users key, goes
                // to the catch block and the task returns null.
                String response = Connection.get(searchUrl);
                completeResponse = new JSONObject(response);

                gson = new Gson();
                result = gson.fromJson(completeResponse.get("users").toString(),
                        UserSimple[].class);

                main_offset = main_offset + main_limit;

            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(UserSimple[] transferedUsers) {
            super.onPostExecute(transferedUsers);

            // && binds tighter than ||. The message shows for a failed first page, or for an
            // empty one when main_offset equals main_limit, which with both at 10 means the first
            // page.
            if (transferedUsers == null && main_offset == 0 || transferedUsers != null && transferedUsers.length == 0
                    && main_offset == main_limit) {
                // Nothing to show
                no_element_text.setVisibility(View.VISIBLE);
                switch (follower_type) {
                    case MOVELLA_FAVOURITE:
                        no_element_text.setText(R.string.no_favs_movella);
                        break;
                    case FOLLOWERS:
                        no_element_text.setText(R.string.no_followers);
                        break;
                    case FOLLOWING:
                        no_element_text.setText(R.string.no_following);
                        break;
                    default:
                        break;
                }
            }

            // When logged in, the page is not added here; RetrieveUserFollowingAsync adds it after
            // fetching whether the user follows each one, so users and their states appear
            // together.
            if (User.isLoggedIn()) {
                // A null page from a failed request is passed on too; the next task then sends no
                // ids and adds nothing.
                users_to_check = transferedUsers;
                user_offset = 0;
                final RetrieveUserFollowingAsync retrieveUserFollowingAsync = new RetrieveUserFollowingAsync();
                retrieveUserFollowingAsync.execute();

            } else {

                if (users == null) {
                    users = new ArrayList<UserSimple>();
                }
                if (transferedUsers != null) {
                    for (int i = 0; i < transferedUsers.length; i++) {
                        users.add(transferedUsers[i]);
                    }
                }
                // The adapter is created on the first page and given the users list; later pages
                // are appended to that list and announced with notifyDataSetChanged.
                if (followers_adapter == null) {
                    followers_adapter = new FollowersAdapter(context, R.layout.follower_item,
                            users);
                    listview.setAdapter(followers_adapter);
                } else {
                    followers_adapter.notifyDataSetChanged();
                }
            }
            progressBar1.setVisibility(View.INVISIBLE);
        }
    }

    protected class RetrieveUserFollowingAsync extends
            AsyncTask<Context, Integer, UserFollowing[]> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar1.setVisibility(View.VISIBLE);
        }

        @Override
        protected UserFollowing[] doInBackground(Context... params) {
            String searchUrl;
            Gson gson;
            UserFollowing[] result = null;
            try {
                // Builds a query of repeated id parameters, one per user, ending with a
                // cachebuster value from Helper.randomString.
                searchUrl = "user/actions/?";

                if (users_to_check != null) {
                    if (follower_type == FollowerType.FOLLOWERS
                            || follower_type == FollowerType.FOLLOWING) {
                        // Example: a page of 10 users with user_limit 20 gives temp_limit 10; with
                        // user_offset 0, 0 + 10 is not below 10, so cycle_limit is 10, ids 0 to 9
                        // are sent and user_offset becomes 10. A later call for the same page then
                        // adds no ids.
                        int temp_limit = user_limit;
                        if(users_to_check.length < temp_limit) temp_limit = users_to_check.length;
                        int cycle_limit;

                        if((user_offset+temp_limit) < users_to_check.length){
                            cycle_limit = user_offset+temp_limit;
                        } else {
                            cycle_limit = users_to_check.length;
                        }

                        for (int i = user_offset; i < cycle_limit; i++) {
                            searchUrl += "id=" + users_to_check[i].getId() + "&";
                        }
                        user_offset = cycle_limit;
                    } else {
                        // Other types send every id of the page in one request.
                        for ( int i = 0; i < users_to_check.length; i++ ) {
                            searchUrl += "id=" + users_to_check[i].getId() + "&";
                        }
                    }

                }

                searchUrl = searchUrl + "cachebuster="
                        + Helper.randomString();
                String response = Connection.get(searchUrl);
                gson = new Gson();
                // The body is parsed directly as a JSON array, unlike the list endpoint, whose
                // users sit under a key.
                result = gson.fromJson(response, UserFollowing[].class);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(UserFollowing[] transferedUsers) {
            super.onPostExecute(transferedUsers);

            // Created here too, since a logged-in user's first page reaches the list only through
            // this task.
            if (users == null) {
                users = new ArrayList<UserSimple>();
            }

            if (users_to_check != null) {
                if (follower_type == FollowerType.FOLLOWERS
                        || follower_type == FollowerType.FOLLOWING) {
                    // For fans and follows, each page's users are added once. Later calls, from
                    // scrolling, only bring following states for more of the same users.
                    for (int i = 0; i < users_to_check.length; i++) {
                        // contains compares with UserSimple's equals, so duplicates are judged by
                        // that method.
                        if (!users.contains(users_to_check[i])) {
                            users.add(users_to_check[i]);
                        }
                    }
                } else { // NORMAL USERS
                    // Other types have no scroll-driven following requests, so each page arrives
                    // here once and is appended in full.
                    for (int i = 0; i < users_to_check.length; i++) {
                        users.add(users_to_check[i]);
                    }
                }

            }

            if (followers_adapter == null) {
                followers_adapter = new FollowersAdapter(context, R.layout.follower_item,
                        users);
                // Following states are handed over before the adapter is attached; a null result
                // from a failed request is passed on as it is.
                followers_adapter.updateUserFollowing(transferedUsers);
                listview.setAdapter(followers_adapter);

            } else {
                followers_adapter.updateUserFollowing(transferedUsers);
                followers_adapter.notifyDataSetChanged();
            }
            progressBar1.setVisibility(View.INVISIBLE);
        }

    }





}
