/*
 * Lists users with their picture, display name, last-online time and a follow button. A local list
 * of UserFollowing records decides each button's label, and updateUserFollowing merges outside
 * records into it. Tapping the button flips the label at once and starts a PostBecomeFan task.
 * That task sends DELETE to the user's fan endpoint when the list marks the user as followed, and
 * PUT otherwise. On a non-empty response it flips or adds the cached record. Tapping the picture
 * opens AuthorActivity for that user, and guests see Follow and get a login toast when they tap
 * it.
 */
package com.valmelio.fanfiction.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.valmelio.fanfiction.R;
import com.valmelio.fanfiction.activities.AuthorActivity;
import com.valmelio.fanfiction.reference_objects.User;
import com.valmelio.fanfiction.reference_objects.UserFollowing;
import com.valmelio.fanfiction.reference_objects.UserSimple;
import com.valmelio.fanfiction.utils.Connection;
import com.valmelio.fanfiction.utils.Helper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FollowersAdapter extends ArrayAdapter<UserSimple> {

    private LayoutInflater mInflater;
    private Resources resources;
    private Context context;

    private ArrayList<UserSimple> users;
    /**
     * Starts empty, so until updateUserFollowing runs every user shows as not followed.
     * PostBecomeFan finds records in it by getId.
     */
    private ArrayList<UserFollowing> following;

    public FollowersAdapter(Context context, int textViewResourceId, ArrayList<UserSimple> objects) {
        super(context, textViewResourceId, objects);
        this.mInflater = LayoutInflater.from(context);
        this.resources = context.getResources();
        this.context = context;
        this.following = new ArrayList<UserFollowing>();
        this.users = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FollowersListItem holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.follower_item, null);
            holder = new FollowersListItem(convertView);
        } else {
            holder = (FollowersListItem) convertView.getTag();

        }

        // Looked up on every bind, recycled or not, so the holder matches this row's views.
        holder.profile_name = (TextView) convertView.findViewById(R.id.follower_name);
        holder.profile_image = (ImageView) convertView.findViewById(R.id.follower_image);
        holder.follow_button = (Button) convertView.findViewById(R.id.follow_button);
        holder.last_online = (TextView) convertView.findViewById(R.id.follower_item_lastonlinetimestamp);
        

        convertView.setTag(holder);

        final UserSimple user = getItem(position);

        if (user != null) {
            if (user.getPicture() != null) {
                String url_string = Helper.generateProfilePictureURL(user.getId(), user.getPicture(), 64, 64);
                Ion.with(holder.profile_image).deepZoom().placeholder(R.drawable.profile_dummy).error(R.drawable.profile_dummy).load(url_string);
            } else {
                holder.profile_image.setImageResource(R.drawable.profile_dummy);
            }

            holder.profile_name.setText(user.getDisplayname());
            holder.last_online.setText(Helper.getTimeDiff(user.getLastonline()));
            holder.profile_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    manageClickonUser(user.getId());
                }
            });

            // following is set in the constructor and never reassigned, so the label depends only
            // on login state and Helper.IsUserFollowing.
            if (User.isLoggedIn() && following != null) {
                if (Helper.IsUserFollowing(following, user.getId())) {
                    holder.follow_button.setText(context.getText(R.string.following).toString());
                } else {
                    holder.follow_button.setText(context.getText(R.string.follow).toString());
                }
            } else {
                holder.follow_button.setText(context.getText(R.string.follow).toString());
            }
            // Final copy of the holder, so the click listener can change this row's button label.
            final FollowersListItem item = holder;
            holder.follow_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!User.isLoggedIn()) {
                        Helper.showToastShort(context, context.getText(R.string.need_login_action).toString());
                    } else {
                        // The label flips right away from the cached state, before the server
                        // answers; the cache itself changes only in onPostExecute.
                        if (Helper.IsUserFollowing(following, user.getId())) {
                            item.follow_button.setText(context.getText(R.string.follow).toString());
                        } else {
                            item.follow_button.setText(context.getText(R.string.following).toString());
                        }
                        manageFanClick(user);
                    }
                }
            });
        }

        return convertView;
    }

    /**
     * Become a fan/follow an user
     * 
     * @param user
     */
    protected void manageFanClick(UserSimple user) {
        // Reads the cached state at click time and hands it to the task with the id, so the task
        // knows which method to send and what to record afterwards.
        boolean is_fan = Helper.IsUserFollowing(following, user.getId());
        PostBecomeFan task = new PostBecomeFan(is_fan, user.getId());
        task.execute(context);
    }

    /**
     * Set the user_list of followed user
     * 
     * @param user_following
     */
    public void updateUserFollowing(UserFollowing[] user_following) {
        // A null array is ignored. Records already in the list, as judged by contains, are
        // skipped, so repeated calls add no duplicates, and existing records are not updated.
        if (user_following != null) {
            for (int i = 0; i < user_following.length; i++) {
                if (!following.contains(user_following[i])) {
                    following.add(user_following[i]);
                }
            }
        }
    }

    /**
     * Redirect to the profile
     * 
     * @param user_id
     */
    public void manageClickonUser(String user_id) {
        // Opens the author profile, passing the id as the USER_ID extra.
        Intent mainIntent = new Intent(context, AuthorActivity.class);
        mainIntent.putExtra("USER_ID", user_id);
        context.startActivity(mainIntent);
    }

    /**
     * Asynck task to handle become a Fan (will be a follower)
     * 
     * 
     */
    protected class PostBecomeFan extends AsyncTask<Context, Integer, String> {
        /**
         * Copies of the state at click time, so the result is applied to the right user even if
         * rows are rebound meanwhile.
         */
        private boolean is_fan_thread;
        private String user_id_thread;

        public PostBecomeFan(boolean is_fan, String user_id) {
            this.is_fan_thread = is_fan;
            this.user_id_thread = user_id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Context... params) {
            String response = "";
            try {
                List<NameValuePair> actions_params = new ArrayList<NameValuePair>(2);
                // The verb travels as a method parameter in a POST. For example, is_fan false
                // sends method=PUT to user/<id>/fan.
                String method = (is_fan_thread) ? "DELETE" : "PUT";
                actions_params.add(new BasicNameValuePair("method", method));
                response = Connection.post("user/" + user_id_thread + "/fan", actions_params);
            } catch (Exception ex) {

                // Any failure leaves the response empty, which onPostExecute treats as no change.
                ex.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            // A failed request (no response) leaves the cached flag as it was.
            if (response.length() == 0) {
                return;
            }
            // Flips the cached flag on the first entry matching this user, so the next click sends
            // the opposite method. A user not in the list yet gets an entry.
            for (int i = 0; i < following.size(); i++) {
                if (following.get(i).getId().equals(user_id_thread)) {
                    following.get(i).getAttr().setFan(!is_fan_thread);
                    return;
                }
            }
            following.add(new UserFollowing(user_id_thread, !is_fan_thread));
        }
    }
}
