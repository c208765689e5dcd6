/*
 * Caches one reply row's name, text, time and picture views for reuse.
 */
package com.valmelio.fanfiction.adapters;

import android.widget.ImageView;
import android.widget.TextView;

public class ReplyListItem {
    public TextView username;
    public TextView text;
    public TextView when;
    public ImageView picture;
}
