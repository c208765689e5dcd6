/*
 * Renders a list of Category items, each row showing the category label and an image. Ion loads
 * the image from the app's own drawable resources through an android.resource URI. Rows are
 * recycled through a CategoryListItem holder stored as the view tag. A tap on a row goes to the
 * single listener set through setOnCategoryClickListner, if one is set.
 */
package com.valmelio.fanfiction.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.valmelio.fanfiction.R;
import com.valmelio.fanfiction.reference_objects.Category;

import java.util.ArrayList;

public class CategoryAdapter extends ArrayAdapter<Category> {

    private LayoutInflater mInflater;
    private Resources resources;
    private Context context;

    /**
     * Null until setOnCategoryClickListner is called; until then, row taps do nothing.
     */
    private OnCategoryClickListner items_lisner;

    public CategoryAdapter(Context context, int textViewResourceId, ArrayList<Category> objects) {
        super(context, textViewResourceId, objects);
        this.mInflater = LayoutInflater.from(context);
        this.resources = context.getResources();
        this.context = context;
    }

    /**
     * Builds an android.resource URI string for the given resource id
     */
    private String getUriFromResource(int resource_id) {
        String uri_base = "android.resource://" + context.getPackageName() + "/";
        uri_base += resource_id;
        return uri_base;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CategoryListItem holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.category_item, null);
            holder = new CategoryListItem(convertView);

        } else {
            holder = (CategoryListItem) convertView.getTag();
        }

        // The widgets are looked up again on every call, even for a recycled row, so the holder
        // always points at this row's views.
        holder.label = (TextView) convertView.findViewById(R.id.category_label);
        holder.cover = (ImageView) convertView.findViewById(R.id.category_image);

        convertView.setTag(holder);

        final Category c = getItem(position);

        if (c != null) {
            try {
                // Ion shows cover_dummy while loading and when the resource fails to load. An
                // exception thrown while building the request is only logged, with the label as
                // the message.
                Ion.with(holder.cover).placeholder(R.drawable.cover_dummy)
                        .error(R.drawable.cover_dummy)
                        .load(getUriFromResource(c.getImage_resource_id()));
            } catch (Exception ex) {
                Log.e("image_resource_file ", c.getLabel());
            }

            holder.label.setText(c.getLabel());

            // A new listener is set on every bind, so a recycled row reports its current category,
            // captured as c. The listener reads items_lisner when clicked, so a listener set after
            // binding still receives the tap.
            holder.convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (items_lisner != null) {
                        items_lisner.onCategoryClick(c);
                    }
                }
            });
        }

        return convertView;
    }

    /**
     * 
     * @param category_lisner
     */
    public void setOnCategoryClickListner(OnCategoryClickListner category_lisner) {
        this.items_lisner = category_lisner;
    }

    public interface OnCategoryClickListner {
        public void onCategoryClick(Category category);
    }

}
