/*
 * Binds a list of Event objects to eventlist_item rows. The three texts come from
 * Helper.fromEvent, and the time comes from the comment date or, failing that, the event id. Each
 * row also shows a shortened reply count and a 32x32 profile picture. One click listener, shared
 * by the row and each of its widgets, opens ActivityThread for the event. Taps on the picture,
 * name or target text do not navigate, and a guest tapping an event with no replies gets a login
 * toast instead.
 */
package com.valmelio.fanfiction.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.valmelio.fanfiction.R;
import com.valmelio.fanfiction.activities.ActivityThread;
import com.valmelio.fanfiction.reference_objects.Event;
import com.valmelio.fanfiction.reference_objects.User;
import com.valmelio.fanfiction.utils.Helper;

import java.util.ArrayList;

public class EventListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context context;
	private ArrayList<Event> events;
	private Boolean showMovellaContext;

	public EventListAdapter(Context context, ArrayList<Event> events, Boolean showMovellaContext) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		this.events = events;
		this.showMovellaContext = showMovellaContext;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the adapter can be built before data arrives.
		return (events != null) ? events.size() : 0;
	}

	@Override
	public Event getItem(int position) {
		return events.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		EventListItem holder;
		// Widgets are looked up only when a row is inflated; recycled rows get them back from the
		// tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.eventlist_item, null);
			holder = new EventListItem();
			holder.username = (TextView) convertView.findViewById(R.id.username);
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.tothis = (TextView) convertView.findViewById(R.id.tothis);
			holder.when = (TextView) convertView.findViewById(R.id.when);
			holder.num_replies = (TextView) convertView.findViewById(R.id.num_replies);
			holder.picture = (ImageView) convertView.findViewById(R.id.picture);

			convertView.setTag(holder);
		} else {
			holder = (EventListItem) convertView.getTag();

		}

		// Index 0 fills the username, 1 the text and 2 the tothis label.
		String[] eventObj = Helper.fromEvent(events.get(position), context);

		holder.username.setText(eventObj[0]);
		holder.text.setText(eventObj[1]);
		holder.tothis.setText(eventObj[2]);

		// -1 marks a missing comment date. Any exception on the way, such as a null entity or
		// comment, leaves the marker in place.
		long long_then = -1;
		try {
			long_then = events.get(position).getEntity().getComment().getDate();
		} catch (Exception e) {

		}
		// Fall back to the date encoded in the event id
		if (long_then == -1) {
			long_then = Helper.idToDate(events.get(position).getId());
		}

		holder.when.setText(Helper.getTimeDiff(long_then));

		// The reply count is turned into a string before Helper.shortenInt formats it.
		holder.num_replies.setText(Helper.shortenInt("" + events.get(position).getTotalReplies()));

		// Rows without a picture get the placeholder directly, which also replaces any image left
		// over from a recycled row.
		if (events.get(position).getUser().getPicture() != null) {
			String url_string = Helper.generateProfilePictureURL(events.get(position).getUser().getId(), events.get(position).getUser().getPicture(), 32, 32);
			Ion.with(holder.picture).deepZoom().placeholder(R.drawable.profile_dummy).error(R.drawable.profile_dummy).load(url_string);
		} else {
			holder.picture.setImageResource(R.drawable.profile_dummy);
		}
		
		// A new listener is built on every bind and captures this position, so a recycled row
		// opens its current event.
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps on the picture, username or tothis end here without opening anything; the
				// row, text, time and reply count reach the default case.
				switch (v.getId()) {
				case R.id.picture:
				case R.id.username:
					events.get(position).getUser().getId();
					break;

				case R.id.tothis:
					break;

				default:
					Event tempEvent = events.get(position);
					// Guests can open only threads that already have replies; a logged-in user can
					// open any thread.
					if(!User.isLoggedIn() && tempEvent.getTotalReplies()==0){
						Helper.showToastShort(context, context.getText(R.string.event_no_replies_login).toString());
					}else{				
						String eventid = tempEvent.getId();
						Intent activityThread = new Intent(context, ActivityThread.class);
						activityThread.putExtra("eventid", eventid);
						context.startActivity(activityThread);
					}
					break;

				}

			}
		};
		
        convertView.setOnClickListener(clickListener);
		holder.username.setOnClickListener(clickListener);
		holder.text.setOnClickListener(clickListener);
		holder.tothis.setOnClickListener(clickListener);
		holder.when.setOnClickListener(clickListener);
		holder.num_replies.setOnClickListener(clickListener);
		holder.picture.setOnClickListener(clickListener);
		

		return convertView;
	}

}
