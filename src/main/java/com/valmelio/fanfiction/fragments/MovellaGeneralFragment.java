/*
 * Shows one movella's details page and lets the user like, favourite, share, browse its tags and
 * start reading it. The movella arrives either serialized in the fragment arguments or by id
 * through RetrieveMovellaAsync, and manageMovellaResult fills the views from mMovella.
 * RetrieveEventsAsync loads the signed-in user's like and favourite state, SetMovellaActionsAsync
 * posts toggles, and both update the icons and flags only through setPositiveActions and
 * setNegativeActions. readMovella applies an age check and then, when online,
 * RetrieveChaptersAsync downloads the chapters, saves the movella locally and opens
 * ReaderActivity. Helper.isOnline decides whether the buttons work, whether tags appear and where
 * the cover image comes from.
 */
package com.valmelio.fanfiction.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.valmelio.fanfiction.R;
import com.valmelio.fanfiction.activities.AuthorActivity;
import com.valmelio.fanfiction.activities.CategoryResultActivity;
import com.valmelio.fanfiction.activities.ReaderActivity;
import com.valmelio.fanfiction.reference_objects.Chapter;
import com.valmelio.fanfiction.reference_objects.Movella;
import com.valmelio.fanfiction.reference_objects.User;
import com.valmelio.fanfiction.utils.Connection;
import com.valmelio.fanfiction.utils.DatabaseHelper;
import com.valmelio.fanfiction.utils.Helper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONException;
import org.json.JSONObject;

public class MovellaGeneralFragment extends MovellaBaseFragment{


    /**
     * Downloads every chapter of the current movella, stores the movella with its chapters in the
     * local database and then opens the reader; it is started only from readMovella once the age
     * check has passed and the device is online.
     */
    protected class RetrieveChaptersAsync extends AsyncTask<Context, Integer, Chapter[]> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading screen stays up until onPostExecute hides it on either the success or
            // the error path.
            loading_screen.setVisibility(View.VISIBLE);
        }

        @Override
        protected Chapter[] doInBackground(Context... params) {
            // Stays null if the request or the Gson parse throws, which onPostExecute treats as a
            // failure and reports with a toast.
            Chapter[] _chapters = null;
            try {
                String response =  Connection.get("movella/"+ movella_id +"/chapters");
                Gson valmelioGson  = new Gson();
                _chapters = valmelioGson.fromJson(response, Chapter[].class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return _chapters;
        }

        protected void onPostExecute(Chapter[] transferedChapter) {
            super.onPostExecute(transferedChapter);
            if(transferedChapter != null){
                DatabaseHelper db = new DatabaseHelper(getContext());
                // The chapters are attached before saving, so the stored record is complete when
                // ReaderActivity opens with only the id.
                mMovella.setFullChapters(transferedChapter);
                try {
                    // Looks the movella up by its numeric id to decide between inserting a new row
                    // and replacing the existing one, so a movella read twice is stored once.
                    Movella temp = db.findMovella(Long.parseLong(mMovella.getId()));
                    if (temp == null) {
                        db.addMovella(mMovella);
                        db.close();
                    } else {
                        db.replaceMovella(mMovella);
                        db.close();
                    }
                    loading_screen.setVisibility(View.GONE);
                    Intent reader = new Intent(getContext(), ReaderActivity.class);
                    reader.putExtra("MOVELLA_ID", mMovella.getId());
                    getContext().startActivity(reader);
                } finally {
                    db.close();
                }

            }else{
                loading_screen.setVisibility(View.GONE);
                Helper.showToastShort(getContext(), "An error occurred, please try later");
            }
        }
    }


    /**
     * Root of the inflated layout, kept so manageMovellaResult can find its views after
     * onCreateView returns.
     */
    private View main_view;
    private RelativeLayout loading_screen;
    private ImageView movella_image;
    private ImageView like_button;
    private ImageView favourite_button;
    private ImageView flag_button;
    private ImageView share_button;

    /**
     * Local mirror of the server state, read by managePositiveNegativeActionsClick to choose
     * between like and unlike; it changes only after a server response, never at click time.
     */
    private boolean is_movella_like = false;
    private boolean is_movella_favourite = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState) {
        main_view =  inflater.inflate(R.layout.movella_layout_general, container, false);
        loading_screen = (RelativeLayout) main_view.findViewById(R.id.loading_screen);

        like_button = (ImageView) main_view.findViewById(R.id.like_button);
        favourite_button = (ImageView) main_view.findViewById(R.id.favourite_button);
        flag_button = (ImageView) main_view.findViewById(R.id.flag_button);
        share_button = (ImageView) main_view.findViewById(R.id.share_button);

        // Click handlers are attached only when online; offline the like, favourite and share
        // buttons are disabled instead, so they do nothing until the fragment is recreated.
        if(Helper.isOnline(getContext())){
            like_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    managePositiveNegativeActionsClick(true);
                }
            });

            favourite_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    managePositiveNegativeActionsClick(false);
                }
            });

            share_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getText(R.string.share_reading).toString());
                    // The shared text is the share_reading string followed directly by the
                    // movella's public URL, and the subject is that same string alone.
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getText(R.string.share_reading).toString() + Helper.buildShareMovellaURL(movella_id));
                    startActivity(Intent.createChooser(sharingIntent, "Share via"));
                }
            });

        }else{
            like_button.setEnabled(false);
            like_button.setClickable(false);

            share_button.setEnabled(false);
            share_button.setClickable(false);

            favourite_button.setEnabled(false);
            favourite_button.setClickable(false);
        }

        Bundle bundle = getArguments();
        // The loading screen is shown before any data source is chosen and is hidden at the end of
        // manageMovellaResult.
        loading_screen.setVisibility(View.VISIBLE);
        if(bundle != null){
            String movella_serialized = bundle.getString("MOVELLA");
            // A serialized movella lets the page render immediately without a network call; only
            // when it is absent or fails to parse to an object is the id used to fetch it.
            mMovella = new Gson().fromJson(movella_serialized, Movella.class);
            if(mMovella != null){
                movella_id = mMovella.getId();
                manageMovellaResult();
            }else {
                movella_id = bundle.getString("MOVELLA_ID");
                RetrieveMovellaAsync task = new RetrieveMovellaAsync();
                task.execute(getContext());
            }
            // The like and favourite state is fetched in both cases, since it belongs to the user
            // and is not part of the serialized movella.
            RetrieveEventsAsync task2 = new RetrieveEventsAsync();
            task2.execute(getContext());
        }
        return main_view;
    }

    /**
     * Routes a click to the opposite of the current state: is_like true picks like or unlike,
     * false picks favourite or unfavourite.
     */
    private void managePositiveNegativeActionsClick(boolean is_like){
        if(is_like){
            if(is_movella_like){
                unlike();
            }else{
                like();
            }
        }else{
            if(is_movella_favourite){
                unfavourite();
            }else{
                favourite();
            }
        }
    }

    /**
     * Fills every view from mMovella, so mMovella must be set and main_view inflated before it
     * runs; it also hides the loading screen at the end.
     */
    protected void manageMovellaResult(){
        TextView movella_title = (TextView) main_view.findViewById(R.id.movella_title);
        movella_title.setText(mMovella.getTitle());
        TextView movella_author = (TextView) main_view.findViewById(R.id.movella_author);
        movella_author.setText(mMovella.getAuthor().getDisplayname());
        movella_author.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked at click time, not at render time, so an author link
                // rendered online still refuses to open after the connection drops.
                if(Helper.isOnline(getContext())){
                    openAuthorActivity(mMovella.getAuthor().getId());
                }else{
                    Helper.showToastShort(getContext(), getText(R.string.connection_warning_user_profile).toString());
                }

            }
        });
        TextView movella_num_reading = (TextView) main_view.findViewById(R.id.number_readings);
        // Each count is written in front of the label already in the layout, so a views label of
        // "readings" with 1234 views becomes "1234 readings".
        String temp = " " + movella_num_reading.getText();
        movella_num_reading.setText(Integer.toString(mMovella.getNumviews())+ temp);
        TextView movella_num_like = (TextView) main_view.findViewById(R.id.number_like);
        temp = " " + movella_num_like.getText();
        movella_num_like.setText(Integer.toString(mMovella.getNumlikes())+ temp);
        TextView movella_num_comments = (TextView) main_view.findViewById(R.id.number_comments);
        temp = " " + movella_num_comments.getText();
        movella_num_comments.setText(Integer.toString(mMovella.getNumcomments())+ temp);
        TextView movella_num_favourite = (TextView) main_view.findViewById(R.id.number_favourite);
        temp = " " + movella_num_favourite.getText();
        movella_num_favourite.setText(Integer.toString(mMovella.getNumfavourites())+ temp);
        TextView blurb = (TextView) main_view.findViewById(R.id.blurb);
        blurb.setText(mMovella.getSynopsis());
        FlowLayout layout = (FlowLayout) main_view.findViewById(R.id.tags_container);
        LayoutInflater mInflater;
        mInflater = LayoutInflater.from(getContext());
        Button b;
        // Tags are shown only when online, because each tag button opens a search that needs the
        // network.
        if(Helper.isOnline(getContext())){
            int length;

            // At most nine tags are shown: a movella with 12 tags gets buttons for the first 9,
            // one with 4 gets all 4.
            if (mMovella.getTags().length <= 9) {
                length = mMovella.getTags().length;
            } else {
                length = 9;
            }

            Helper.Log("Showing " + length + " tags");
            for (int i=0; i<length; i++) {
                b = (Button) mInflater.inflate(R.layout.tag_button, layout, false);
                b.setText(mMovella.getTags()[i]);

                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startSearchTags(v);
                    }
                });

                layout.addView(b);
            }
        }

        movella_image = (ImageView) main_view.findViewById(R.id.movella_image);
        if(Helper.isOnline(getContext())){
            String url_string = Helper.generateCoverURL(mMovella.getId(), mMovella.getCover(), 200, 160);
            // This first load only shows the cover, with the dummy image as placeholder and on
            // error.
            Ion.with(movella_image).deepZoom().placeholder(R.drawable.cover_dummy).error(R.drawable.cover_dummy).load(url_string);


            // A second load of the same URL gets the bitmap itself so it can be shrunk to 160 by
            // 200, JPEG-compressed at quality 75 and stored in mMovella as coverData for offline
            // display.
            Ion.with(getContext()).load(url_string).asBitmap().setCallback(new FutureCallback<Bitmap>() {
                @Override
                public void onCompleted(Exception e, Bitmap bitmap) {
                    movella_image.setImageBitmap(bitmap);
                    try {
                        Bitmap bt = Bitmap.createScaledBitmap(bitmap, 160, 200, false);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bt.compress(Bitmap.CompressFormat.JPEG, 75, stream);
                        byte[] imageInByte = stream.toByteArray();
                        mMovella.setCoverData(imageInByte);
                    } catch (Exception e1) {
                        // If scaling or compressing the downloaded bitmap throws, the dummy cover
                        // is compressed and stored instead so coverData still holds an image; if
                        // even that fails, only the dummy is displayed.
                        try {
                            Bitmap bt = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.cover_dummy), 160, 200, false);
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            bt.compress(Bitmap.CompressFormat.JPEG, 75, stream);
                            byte[] imageInByte = stream.toByteArray();
                            mMovella.setCoverData(imageInByte);
                            movella_image.setImageResource(R.drawable.cover_dummy);
                        } catch (Exception exc) {
                            exc.printStackTrace();
                            movella_image.setImageResource(R.drawable.cover_dummy);
                        }
                    }
                }
            });
        }else {
            // Offline, the cover comes only from bytes saved earlier, with the dummy image when
            // none were saved.
            if(mMovella.getCoverData() != null){
                Bitmap bitmap = BitmapFactory.decodeByteArray(mMovella.getCoverData(), 0, mMovella.getCoverData().length);
                movella_image.setImageBitmap(bitmap);
            }else{
                movella_image.setImageResource(R.drawable.cover_dummy);
            }
        }
        loading_screen.setVisibility(View.GONE);
    }

    //CALL A NEW ACTIVITY WITH THE TAG RESULTS
    private void startSearchTags(View v) {
        Button tag_button = (Button) v;
        // Concatenating with an empty string turns the button's CharSequence text into the String
        // passed as the tag extra.
        String tag = "" + tag_button.getText();
        Intent mainIntent = new Intent(getContext(), CategoryResultActivity.class);
        mainIntent.putExtra(Helper.TAG_LABEL, tag);
        mainIntent.putExtra(Helper.SEARCH_TYPE, CategoryResultActivity.SearchType.TAGS);
        startActivity(mainIntent);
    }


    /**
     * Fetches whether the signed-in user has liked and favourited this movella; when no one is
     * signed in no request is made and the result is an empty string.
     */
    protected class RetrieveEventsAsync extends AsyncTask<Context, Integer, String> {
        @Override
        protected String doInBackground(Context... params) {
            String values = "";
            try {
                if(User.isLoggedIn()){
                    // A random string appended as a query parameter makes each request URL differ
                    // from the previous one.
                    values =  Connection.get("movella/"+ movella_id +"/actions?chachebuster=" + Helper.randomString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return values;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isBusy = true;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(User.isLoggedIn()){
                try {
                    // The response's attr field is converted to a string and parsed again as an
                    // object holding the like and favourite booleans.
                    String actions_s = new JSONObject(result).get("attr").toString();
                    JSONObject actions = new JSONObject(actions_s);
                    boolean liked = actions.getBoolean("like");
                    boolean favourited = actions.getBoolean("favourite");
                    setPositiveActions(liked, favourited);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            isBusy = false;
        }
    }

    /**
     * Only a true argument has an effect, so setPositiveActions(true, false) turns the heart on
     * without touching the favourite star or its flag.
     */
    private void setPositiveActions(boolean liked, boolean favourited){
        if(liked){
            like_button.setImageResource(R.drawable.heart_on_btn);
            is_movella_like = true;
        }
        if(favourited){
            favourite_button.setImageResource(R.drawable.star_on_btn);
            is_movella_favourite = true;
        }
    }

    /**
     * Mirror of setPositiveActions: a true argument switches that icon off and clears its flag, a
     * false one leaves it as it is.
     */
    private void setNegativeActions(boolean liked, boolean favourited){
        if(liked){
            like_button.setImageResource(R.drawable.heart_btn);
            is_movella_like = false;
        }
        if(favourited){
            favourite_button.setImageResource(R.drawable.star_btn);
            is_movella_favourite = false;
        }
    }

    protected void openAuthorActivity(String user_id){
        Intent mainIntent = new Intent(getContext(), AuthorActivity.class);
        mainIntent.putExtra("USER_ID", user_id);
        startActivity(mainIntent);
    }

    /**
     * These fields are the parameters of the next SetMovellaActionsAsync. like, unlike, favourite
     * and unfavourite set them just before execute, and each task keeps its own copy, so a second
     * action started meanwhile does not change what the first one posts and reports.
     */
    private String action = "like";
    private String action_value = "yes";
    private boolean isBusy = false;
    /**
     * Posts one like or favourite change for the current movella and, on a non-empty response,
     * updates the matching icon and flag.
     */
    protected class SetMovellaActionsAsync extends AsyncTask<Context, Integer, String> {
        /**
         * Copied from the outer fields when the task is constructed, which is why like, unlike,
         * favourite and unfavourite must assign them before creating the task.
         */
        private final String action = MovellaGeneralFragment.this.action;
        private final String action_value = MovellaGeneralFragment.this.action_value;

        @Override
        protected String doInBackground(Context... params) {
            String values = "";
            try {
                List<NameValuePair> actions_params = new ArrayList<NameValuePair>(2);
                // Favourite requests carry the value as a method parameter and like requests as an
                // operation parameter.
                if(action.equalsIgnoreCase("favorite")){
                    actions_params.add(new BasicNameValuePair("method", action_value));
                }else{
                    actions_params.add(new BasicNameValuePair("operation", action_value));
                }

                // The action becomes the last path segment: favourite() posts method=PUT to
                // movella/<id>/favorite, while unlike() posts operation=no to movella/<id>/like.
                values =  Connection.post("movella/"+ movella_id +"/"+ action, actions_params);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return values;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isBusy = true;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The icons follow the action that was requested, unless the request failed and gave
            // no response.
            if(result.length() == 0){
                Helper.showToastShort(getContext(), getText(R.string.error_check_connection).toString());
            }else if(action.equalsIgnoreCase("like")){
                // For likes, yes turns the heart on and any other value turns it off.
                if(action_value.equalsIgnoreCase("yes")){
                    setPositiveActions(true, false);
                }else{
                    setNegativeActions(true, false);
                }
            }else{
                // For favourites, PUT turns the star on and any other value turns it off.
                if(action_value.equalsIgnoreCase("PUT")){
                    setPositiveActions(false, true);
                }else{
                    setNegativeActions(false, true);
                }
            }
            isBusy = false;
        }
    }

    /**
     * The four methods below differ only in the action and value pair they set before starting a
     * task: like/yes, like/no, favorite/PUT and favorite/DELETE.
     */
    private void like(){
        action = "like";
        action_value = "yes";
        SetMovellaActionsAsync task = new SetMovellaActionsAsync();
        task.execute(getContext());
    }

    private void unlike(){
        action = "like";
        action_value = "no";
        SetMovellaActionsAsync task = new SetMovellaActionsAsync();
        task.execute(getContext());
    }

    private void favourite(){
        action = "favorite";
        action_value = "PUT";
        SetMovellaActionsAsync task = new SetMovellaActionsAsync();
        task.execute(getContext());
    }

    private void unfavourite(){
        action = "favorite";
        action_value = "DELETE";
        SetMovellaActionsAsync task = new SetMovellaActionsAsync();
        task.execute(getContext());
    }

    /**
     * Applies the age check for restricted ratings and, if reading is allowed, either downloads
     * chapters first when online or opens the reader directly with the movella id when offline;
     * nothing happens while mMovella is null.
     */
    public void readMovella(View v){
        if(mMovella != null){
            DatabaseHelper db = new DatabaseHelper(getContext());
            String tempRating = mMovella.getRating();
            // Only movellas with a non-null rating that is red or yellow need the check; any other
            // movella skips straight to reading.
            Boolean requiresAgeControl = tempRating != null && (mMovella.isRatingRed() || mMovella.isRatingYellow());
            Boolean canBeShown = true;
            @SuppressWarnings("unused")
            Movella temp = db.findMovella(Long.parseLong(mMovella.getId()));
            db.close();

            if (requiresAgeControl) {
                canBeShown = false;
                // A user who is not signed in has no birthdate to check, so restricted movellas
                // are refused with a message.
                if (!User.isLoggedIn()) {
                    Helper.showToastLong(getContext(), getText(R.string.age_restriction_not_logged_in).toString());
                } else {
                    try {
                        long tempBirthdate = User.getCurrentUser().getBirthdatelong();
                        // A stored birthdate of 0 is treated as not set and the movella is
                        // refused.
                        if (tempBirthdate == 0) {
                            Helper.showToastLong(getContext(), getText(R.string.no_birthdate_set).toString());
                        } else {
                            int tempAge = Helper.ageFromMilliseconds(tempBirthdate);
                            Helper.Log("AGE: " + tempAge);
                            // An age above the red minimum allows both ratings; an age above only
                            // the yellow minimum allows yellow movellas and refuses red ones; any
                            // lower age refuses both.
                            if (tempAge > Helper.MINIMUM_AGE_FOR_RED_MOVELLA) {
                                canBeShown = true;
                            } else if (tempAge > Helper.MINIMUM_AGE_FOR_YELLOW_MOVELLA) {
                                if (mMovella.isRatingYellow()) {
                                    canBeShown = true;
                                } else {
                                    Helper.showToastLong(getContext(), getText(R.string.too_young_to_read).toString());
                                }
                            } else {
                                Helper.showToastLong(getContext(), getText(R.string.too_young_to_read).toString());
                            }
                        }
                    } catch (Exception e) {
                        Helper.showToastLong(getContext(), getText(R.string.no_birthdate_set).toString());
                        canBeShown = false;
                    }
                }
            }

            // Online, the chapters are fetched and saved before the reader opens; offline, the
            // reader opens at once without downloading anything.
            if(canBeShown){
                if(Helper.isOnline(getContext())){
                    RetrieveChaptersAsync task_chapter = new RetrieveChaptersAsync();
                    task_chapter.execute(getContext());
                }else{
                    Intent reader = new Intent(getContext(), ReaderActivity.class);
                    reader.putExtra("MOVELLA_ID", mMovella.getId());
                    getContext().startActivity(reader);
                }
            }
        }
    }
}
