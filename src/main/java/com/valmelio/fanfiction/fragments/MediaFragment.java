/*
 * Reads a Movella serialized as JSON from the "MOVELLA" argument and, if it has YouTube media,
 * adds a tappable video thumbnail to the layout's container. The thumbnail is loaded with Ion from
 * the video's eid, and a play icon is drawn over it as the container's foreground. Tapping it
 * opens the video's web address through an ACTION_VIEW intent, which lets the system choose the
 * app.
 */
package com.valmelio.fanfiction.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.koushikdutta.ion.Ion;
import com.valmelio.fanfiction.R;
import com.valmelio.fanfiction.reference_objects.Movella;
import com.valmelio.fanfiction.reference_objects.Youtube;

public class MediaFragment extends Fragment {

    private View main_view;
    private String movella_id;
    private Movella mMovella;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        main_view = inflater.inflate(R.layout.media_layout, container, false);
        Bundle bundle = getArguments();
        if(bundle!=null){
            String movella_serialized = bundle.getString("MOVELLA");
            // A missing "MOVELLA" string makes Gson return null, and the layout is then shown with
            // nothing added.
            mMovella = new Gson().fromJson(movella_serialized, Movella.class);
            if(mMovella!=null){
                movella_id = mMovella.getId();
                if(mMovella.getMedia()!=null && mMovella.getMedia().getYoutube()!=null
                        && mMovella.getMedia().getYoutube().length>0){
                    // Only the first YouTube entry is shown. Media without one adds nothing.
                    final Youtube video = mMovella.getMedia().getYoutube()[0];

                    FrameLayout youtubeContainer = new FrameLayout(this.getContext());
                    ImageView videoThumb = new ImageView(this.getContext());
                    videoThumb.setImageResource(R.drawable.video);
                    videoThumb.setPadding(10, 10, 10, 10);
                    // The local video drawable stands in while the image loads and if loading
                    // fails.
                    Ion.with(videoThumb)
                            .deepZoom()
                            .placeholder(R.drawable.video)
                            .error(R.drawable.video)
                            .load("http://i.ytimg.com/vi/"+video.getEid()+"/hqdefault.jpg");

                    videoThumb.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://www.youtube.com/watch?v=" + video.getEid())));
                        }
                    });


                    youtubeContainer.addView(videoThumb);
                    // The play icon is drawn over the thumbnail, centred, as the FrameLayout's
                    // foreground.
                    youtubeContainer.setForeground(getResources().getDrawable(R.drawable.playvideo));
                    youtubeContainer.setForegroundGravity(Gravity.CENTER);
                    // The layout's container view must be a RelativeLayout for this cast.
                    RelativeLayout rl = (RelativeLayout) main_view.findViewById(R.id.container);
                    rl.addView(youtubeContainer);

                }

            }
        }
        return main_view;
    }

}
