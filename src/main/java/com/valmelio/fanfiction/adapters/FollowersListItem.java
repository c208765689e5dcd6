/*
 * Holds the widgets of one follower row and the row view, kept as the view tag so FollowersAdapter
 * can bind a recycled row without creating a new holder.
 */
package com.valmelio.fanfiction.adapters;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class FollowersListItem {

	   public TextView profile_name;
	   public ImageView profile_image;
	   public Button follow_button;
	   public View convertView;
	   public TextView last_online;

	   public FollowersListItem(View convertView) {
	       this.convertView = convertView;
	   }

}
