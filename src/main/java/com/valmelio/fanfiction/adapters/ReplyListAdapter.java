/*
 * Shows a list of Reply objects as rows inflated from replylist_item. A ReplyListItem holder
 * caches the four child views when a row is first inflated and is read back from the tag on reuse.
 * Each bind fills the name and text from Helper.fromReply and the date through Helper.getTimeDiff.
 * It also loads a 32 by 32 profile picture with Ion, falling back to a dummy image. A null list
 * counts as zero rows.
 */
package com.valmelio.fanfiction.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.valmelio.fanfiction.R;
import com.valmelio.fanfiction.reference_objects.Reply;
import com.valmelio.fanfiction.utils.Helper;

import java.util.ArrayList;

public class ReplyListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private ArrayList<Reply> replies;
    private Context context;

    public ReplyListAdapter(Context context,
                            ArrayList<Reply> objects) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        replies = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ReplyListItem holder;
        if (convertView == null) {
            convertView = mInflater.inflate(
                    R.layout.replylist_item, null);
            holder = new ReplyListItem();
            holder.username = (TextView) convertView.findViewById(R.id.username);
            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.when = (TextView) convertView.findViewById(R.id.when);
            holder.picture = (ImageView) convertView.findViewById(R.id.picture);

            convertView.setTag(holder);

        } else {
            holder = (ReplyListItem) convertView.getTag();
        }

        // Element 0 fills the username view and element 1 fills the text view.
        String[] eventObj = Helper.fromReply(replies.get(position), context);
        holder.username.setText(eventObj[0]);
        holder.text.setText(eventObj[1]);
        holder.when.setText(Helper.getTimeDiff(replies.get(position).getDate()));

        // Without a picture the dummy is set explicitly, so a recycled row drops the previous
        // user's picture.
        if(replies.get(position).getUser().getPicture()!=null){
            Ion.with(holder.picture)
                    .deepZoom()
                    .placeholder(R.drawable.profile_dummy)
                    .error(R.drawable.profile_dummy)
                    .load(Helper.generateProfilePictureURL(replies.get(position).getUser().getId()
                            ,replies.get(position).getUser().getPicture(),32,32));
        }else{
            holder.picture.setImageResource(R.drawable.profile_dummy);
        }
        return convertView;
    }

    @Override
    public int getCount() {
        return replies != null ? replies.size() : 0;
    }

    @Override
    public Reply getItem(int position) {
        return replies.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift whenever the list changes.
        return position;
    }
}
