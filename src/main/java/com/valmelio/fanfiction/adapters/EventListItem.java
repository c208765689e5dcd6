/*
 * Caches the six widgets of an event row so EventListAdapter looks them up only once per inflated
 * view.
 */
package com.valmelio.fanfiction.adapters;

import android.widget.ImageView;
import android.widget.TextView;

public class EventListItem {

	   public TextView username;
	   public TextView text;
	   public TextView tothis;
	   public TextView when;
	   public TextView num_replies;
	   public ImageView picture;

}
