/*
 * Holds the widgets of one category row together with the row view itself, so CategoryAdapter can
 * reuse them through the view tag.
 */
package com.valmelio.fanfiction.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class CategoryListItem {

	   public TextView label;
	   public ImageView cover;
	   public View convertView;

	   public CategoryListItem(View convertView) {
	       this.convertView = convertView;
	   }

}
