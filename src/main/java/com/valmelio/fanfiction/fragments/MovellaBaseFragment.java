/*
 * Loads a movella, the follows and fans of a user, the current user's follows, and pages of users
 * who favourited a movella, each through Connection.get. Each nested AsyncTask builds a path from
 * fragment fields, then fetches and parses the reply with Gson in doInBackground. On the UI
 * thread, onPostExecute stores or appends the result into a shared field and then calls an empty
 * hook that a subclass overrides. Set movella_id, user_id and the paging fields before calling
 * execute, because doInBackground reads them. The list fields are created on first use and the
 * tasks only append to them, so running a task again adds more entries.
 */
package com.valmelio.fanfiction.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.google.gson.Gson;
import com.valmelio.fanfiction.reference_objects.Movella;
import com.valmelio.fanfiction.reference_objects.User;
import com.valmelio.fanfiction.reference_objects.UserSimple;
import com.valmelio.fanfiction.utils.Connection;

import java.util.ArrayList;

import org.json.JSONObject;

public class MovellaBaseFragment extends Fragment {

    /**
     * Holds the last movella that parsed to a non-null object; it stays null until
     * RetrieveMovellaAsync succeeds.
     */
    protected Movella mMovella;

    /**
     * Users who favourited movella_id, gathered one page per RetrieveMovellaFavouriteAsync run.
     */
    protected ArrayList<UserSimple> movella_followers;
    protected String movella_id;
    protected ArrayList<UserSimple> users;
    /**
     * After each page parses, the offset grows by main_limit, so the favourited requests go 0, 10,
     * 20 with the default limit.
     */
    protected int main_offset = 0;
    protected int main_limit = 10;
    protected int main_total_users = 0;
    /**
     * following holds whom user_id follows, followers holds fans of user_id, and user_following
     * holds whom the current user follows.
     */
    protected ArrayList<UserSimple> following;
    protected ArrayList<UserSimple> followers;
    protected ArrayList<UserSimple> user_following;

    protected String user_id;

    /**
     * Called on the UI thread only after mMovella has been replaced; empty here so that subclasses
     * can react.
     */
    protected void manageMovellaResult() {
    }

    protected void manageFollowingResult() {
    }

    protected void manageUserFollowingResult() {
    }

    protected void manageFollowersResult() {
    }

    protected void manageMovellaFavourite() {
    }

    /**
     * Fetches movella_id and turns the body into a Movella on the UI thread.
     */
    protected class RetrieveMovellaAsync extends AsyncTask<Context, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(Context... params) {

            // If the request throws, the empty string is returned; Gson parses empty input to
            // null, so the check below leaves mMovella unchanged.
            String _valmelio = "";

            try {

                String searchUrl = "movella/" + movella_id;

                _valmelio= Connection.get(searchUrl);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return _valmelio;

        }

        @Override
        protected void onPostExecute(String transferedValmelio) {
            super.onPostExecute(transferedValmelio);

            //TODO: Add failCallback

            Gson gson = new Gson();
            Movella result = gson.fromJson(transferedValmelio,Movella.class);

            // A failed request keeps any movella already loaded, and the hook only runs with a
            // movella built from a server reply.
            if (result != null) {
                mMovella = result;
                manageMovellaResult();
            }

        }
    }

    /**
     * Fetches the users that user_id follows and appends them to following.
     */
    protected class RetrieveFollowingAsync extends AsyncTask<Context, Integer, UserSimple[]> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected UserSimple[] doInBackground(Context... params) {

            UserSimple[] _users = null;

            try {

                String searchUrl = "user/" + user_id + "/follows";

                String response = Connection.get(searchUrl);

                JSONObject completeResponse = new JSONObject(response);

                // A missing or non-integer total throws here, so the task returns null and no
                // users are added.
                _users = new UserSimple[(Integer)completeResponse.get("total")];

                Gson userSimplerGson = new Gson();
                // This array replaces the one sized from total, so the count of users comes from
                // the users field itself.
                _users = userSimplerGson.fromJson(completeResponse.get("users").toString(), UserSimple[].class);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return _users;

        }

        @Override
        protected void onPostExecute(UserSimple[] transferedUsers) {
            super.onPostExecute(transferedUsers);

            //TODO: Add failCallback

            if (following == null) {
                // Created even when the request failed, so the hook below sees a non-null list.
                following = new ArrayList<>();
            }
            // Nothing to add when the request failed
            if (transferedUsers != null) {
                for (int i = 0; i < transferedUsers.length; i++) {
                    following.add(transferedUsers[i]);
                }
            }

            // Runs after failures too, with the list unchanged, so overrides must handle that
            // case.
            manageFollowingResult();

        }
    }

    /**
     * Same flow as RetrieveFollowingAsync but for the current user. Any exception while building
     * the path or fetching is caught and yields null.
     */
    protected class RetrieveUserFollowingAsync extends AsyncTask<Context, Integer, UserSimple[]> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected UserSimple[] doInBackground(Context... params) {

            UserSimple[] _users = null;

            try {

                String searchUrl = "user/" + User.getCurrentUser().getId()+ "/follows";

                String response = Connection.get(searchUrl);

                JSONObject completeResponse = new JSONObject(response);

                _users = new UserSimple[(Integer)completeResponse.get("total")];

                Gson userSimplerGson = new Gson();
                _users = userSimplerGson.fromJson(completeResponse.get("users").toString(), UserSimple[].class);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return _users;

        }

        @Override
        protected void onPostExecute(UserSimple[] transferedUsers) {
            super.onPostExecute(transferedUsers);

            //TODO: Add failCallback

            if (user_following == null) {
                user_following = new ArrayList<>();
            }
            // Nothing to add when the request failed
            if (transferedUsers != null) {
                for (int i = 0; i < transferedUsers.length; i++) {
                    user_following.add(transferedUsers[i]);
                }
            }

            manageUserFollowingResult();

        }
    }

    /**
     * Fetches the fans of user_id and appends them to followers.
     */
    protected class RetrieveFollowersAsync extends AsyncTask<Context, Integer, UserSimple[]> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected UserSimple[] doInBackground(Context... params) {

            UserSimple[] _users = null;

            try {

                String searchUrl = "user/" + user_id + "/fans";

                String response = Connection.get(searchUrl);

                JSONObject completeResponse = new JSONObject(response);

                _users = new UserSimple[(Integer)completeResponse.get("total")];

                Gson userSimplerGson = new Gson();
                _users = userSimplerGson.fromJson(completeResponse.get("users").toString(), UserSimple[].class);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return _users;

        }

        @Override
        protected void onPostExecute(UserSimple[] transferedUsers) {
            super.onPostExecute(transferedUsers);

            //TODO: Add failCallback

            if (followers == null) {
                followers = new ArrayList<>();
            }
            // Nothing to add when the request failed
            if (transferedUsers != null) {
                for (int i = 0; i < transferedUsers.length; i++) {
                    followers.add(transferedUsers[i]);
                }
            }

            manageFollowersResult();

        }
    }

    /**
     * Fetches one page of users who favourited movella_id, using main_limit and main_offset.
     */
    protected class RetrieveMovellaFavouriteAsync extends AsyncTask<Context, Integer, UserSimple[]> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected UserSimple[] doInBackground(Context... params) {

            UserSimple[] _users = null;

            try {

                // With limit 10 and offset 0 the path is
                // movella/<id>/favourited?limit=10&offset=0.
                String searchUrl = "movella/" + movella_id + "/favourited?limit=" + main_limit + "&offset=" + main_offset;


                String response = Connection.get(searchUrl);

                JSONObject completeResponse = new JSONObject(response);

                Gson userSimplerGson = new Gson();
                _users = userSimplerGson.fromJson(completeResponse.get("users").toString(), UserSimple[].class);

                // Advanced only after the users parsed, so a failed page is requested again at the
                // same offset on the next run.
                main_offset += main_limit;

            } catch (Exception e) {
                e.printStackTrace();
            }

            return _users;

        }

        @Override
        protected void onPostExecute(UserSimple[] transferedUsers) {
            super.onPostExecute(transferedUsers);

            //TODO: Add failCallback

            if (movella_followers == null) {
                movella_followers = new ArrayList<>();
            }
            // Nothing to add when the request failed
            if (transferedUsers != null) {
                for (int i = 0; i < transferedUsers.length; i++) {
                    movella_followers.add(transferedUsers[i]);
                }
            }

            // Called after each page has been appended, including an empty or failed one.
            manageMovellaFavourite();

        }
    }
}
