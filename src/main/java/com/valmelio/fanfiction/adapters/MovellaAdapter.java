/*
 * Binds Movella objects to grid cells inflated from element_layout. Each cell has one
 * MovellaListItem holder, which sizes the cell from the GridView's width and caches its child
 * views. Each getView call fills the title, the like, comment and view counts, the author name and
 * picture, and the cover. It then routes taps on the cover or title, on the author picture or
 * name, and on the close button to one listener set through setOnMovellaClickListner. The
 * download_image flag chooses the mode: when false, the close button is shown and cover bytes kept
 * on the Movella can stand in for network images.
 */
package com.valmelio.fanfiction.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.valmelio.fanfiction.R;
import com.valmelio.fanfiction.reference_objects.Movella;
import com.valmelio.fanfiction.utils.Helper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class MovellaAdapter extends ArrayAdapter<Movella> {
    private LayoutInflater mInflater;
    private ArrayList<Movella> valmelio;
    private int max_position = -1;
    private OnMovellaClickListner items_lisner;
    private Context context;
    private Resources resources;
    /**
     * When false, cells show a close button wired to onMovellaDelete. Stored cover bytes also
     * replace network loading when the device is offline or when the movella has no cover name.
     */
    private boolean downloadImage=true;

    /**
     * Callbacks the host implements; onUserClick receives null when the movella has no author.
     */
    public interface OnMovellaClickListner {
        void onMovellaClick(Movella movella);
        void onMovellaDelete(String movella_id);
        void onUserClick(String user_id);
    }

    /**
     * The list is handed to ArrayAdapter, which serves getItem and the count from it, and is also
     * kept in valmelio.
     */
    public MovellaAdapter(Context context, int textViewResourceId,
                          ArrayList<Movella> objects, boolean download_image) {
        super(context, textViewResourceId, objects);
        mInflater = LayoutInflater.from(context);
        resources = context.getResources();
        this.context = context;
        valmelio = objects;
        downloadImage = download_image;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MovellaListItem holder;
        // The parent is cast to GridView, so this adapter only works inside a GridView; building
        // the holder also sets the grid's column width and spacing.
        if (convertView == null) {
            convertView = mInflater.inflate(
                    R.layout.element_layout, null);
            holder = new MovellaListItem(context, (GridView) parent, convertView);
            // Visibility is set only on fresh inflation, and a recycled cell keeps it, since
            // downloadImage is fixed for the adapter's lifetime by the constructor.
            if(!downloadImage){
                ImageView close_icon = ((ImageView) convertView.findViewById(R.id.close_button));
                close_icon.setVisibility(View.VISIBLE);
            }
        } else {
            holder = (MovellaListItem) convertView.getTag();
        }
        // The child views are looked up again on every call, recycled or not, before the holder is
        // stored back as the tag.
        holder.info_container = ((RelativeLayout) convertView.findViewById(R.id.info_container));
        holder.cover = ((ImageView) convertView.findViewById(R.id.image_grid));
        holder.movella_title = ((TextView) convertView.findViewById(R.id.movella_title));
        holder.author = ((TextView) convertView.findViewById(R.id.movella_author));
        holder.num_like = ((TextView) convertView.findViewById(R.id.number_like));
        holder.num_readings = ((TextView) convertView.findViewById(R.id.number_readings));
        holder.num_message = ((TextView) convertView.findViewById(R.id.number_message));
        holder.author_picture = ((CircleImageView) convertView.findViewById(R.id.image_user));
        holder.image_readings = ((ImageView) convertView.findViewById(R.id.image_readings));
        holder.image_like = ((ImageView) convertView.findViewById(R.id.image_like));
        holder.image_message =((ImageView) convertView.findViewById(R.id.image_message));
        holder.close_button = (ImageView) convertView.findViewById(R.id.close_button);
        convertView.setTag(holder);
        final Movella movella = getItem(position);
        // If getItem returns null, the cell keeps whatever text and images it showed before.
        if (movella != null) {
            holder.movella_title.setText(movella.getTitle());
            holder.num_like.setText(movella.getNumlikes()+"");
            holder.num_message.setText(movella.getNumcomments()+"");
            holder.num_readings.setText(movella.getNumviews()+"");
            String url_string;
            // A recycled cell drops the earlier movella's author when this one has none.
            holder.author.setText("");
            // Reset first so a recycled cell never keeps the previous author's picture when this
            // movella has no author at all.
            holder.author_picture.setImageResource(R.drawable.profile_dummy);
            if(movella.getAuthor()!=null){
                if(movella.getAuthor().getDisplayname()!=null) holder.author.setText(movella.getAuthor().getDisplayname());
                if(movella.getAuthor().getPicture()!=null){
                    // Builds a 32 by 32 profile picture URL from the author id and picture name.
                    url_string = Helper.generateProfilePictureURL(movella.getAuthor().getId(),movella.getAuthor().getPicture(),32,32);
                    // Ion loads asynchronously into the view, showing the dummy while loading and
                    // if the load fails.
                    Ion.with(holder.author_picture)
                            .placeholder(R.drawable.profile_dummy)
                            .error(R.drawable.profile_dummy)
                            .load(url_string);
                }else{
                    holder.author_picture.setImageResource(R.drawable.profile_dummy);
                }
            }
            if(movella.getCover()!=null){
                url_string = Helper.generateCoverURL(movella.getId(),movella.getCover(),200,160);

                // Stored bytes are used only in no-download mode and only when offline; when
                // online, even a no-download cell loads the cover from the 200 by 160 URL.
                if(!downloadImage && !Helper.isOnline(context)){
                    if(movella.getCoverData()!=null) {

                        Bitmap bitmap = BitmapFactory.decodeByteArray(movella.getCoverData(), 0, movella.getCoverData().length);
                        holder.cover.setImageBitmap(bitmap);
                    }else{
                        holder.cover.setImageResource(R.drawable.cover_dummy);
                    }
                }else{
                    Ion.with(holder.cover)
                            .placeholder(R.drawable.cover_dummy)
                            .error(R.drawable.cover_dummy)
                            .load(url_string);
                }
            }else{
                // With no cover name, cells that don't download images can still show stored
                // bytes. Other cells, and those without bytes, show the dummy cover.
                if(!downloadImage){
                    if(movella.getCoverData()!=null) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(movella.getCoverData(), 0, movella.getCoverData().length);
                        holder.cover.setImageBitmap(bitmap);
                    }else{
                        holder.cover.setImageResource(R.drawable.cover_dummy);
                    }
                }else {
                    holder.cover.setImageResource(R.drawable.cover_dummy);
                }
            }
        }
        // Only no-download cells get a close listener, matching the button made visible at
        // inflation.
        if(!downloadImage)
            holder.close_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    items_lisner.onMovellaDelete(movella.getId());
                }
            });
        // Listeners are replaced on each bind, so taps on a recycled cell always refer to the
        // movella now at this position.
        holder.cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(items_lisner!=null) items_lisner.onMovellaClick(movella);
            }
        });
        holder.movella_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(items_lisner!=null) items_lisner.onMovellaClick(movella);
            }
        });
        holder.author_picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(items_lisner!=null) items_lisner.onUserClick(movella.getAuthor()!=null?movella.getAuthor().getId():null);
            }
        });
        holder.author.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(items_lisner!=null) items_lisner.onUserClick(movella.getAuthor()!=null?movella.getAuthor().getId():null);
            }
        });
        // Applies the holder's computed sizes; it does work only the first time for each holder.
        holder.resizeCell();

        return convertView;
    }

    /**
     * Until this is set, taps on the cover, title and author are ignored.
     */
    public void setOnMovellaClickListner(OnMovellaClickListner movellaClickListner) {
        this.items_lisner = movellaClickListner;
    }

}
