/*
 * Reader that loads a stored story from the local DatabaseHelper by the "MOVELLA_ID" extra and
 * shows one chapter at a time as HTML in a ScrollView. A touch listener tells taps from scrolls by
 * comparing the up position with the down position against a density-scaled threshold. A tap on
 * the right half moves forward and a tap on the left half moves back, within the bounds of the
 * chapter array. currentChapterIndex, chapters and the last touch coordinates are the state these
 * steps share.
 */
package com.valmelio.fanfiction.activities;

import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valmelio.fanfiction.R;
import com.valmelio.fanfiction.reference_objects.Chapter;
import com.valmelio.fanfiction.reference_objects.Movella;
import com.valmelio.fanfiction.utils.DatabaseHelper;
import com.valmelio.fanfiction.utils.Helper;

public class ReaderActivity extends DrawerBarActivity {

    private DatabaseHelper db;
    protected Movella mMovella;
    private String movella_id;
    private Chapter[] chapters;
    private int currentChapterIndex;
    private LinearLayout linearLayout;
    private ScrollView reader_scrollview;
    private TextView chapterTitleTextView;
    private TextView chapterTextView;


    /**
     * These start far off screen, so an up event with no down before it never counts as a tap.
     */
    private float last_touch_x = 1000000, last_touch_y = 1000000;
    /**
     * Raw value; onCreate converts it to pixels before any touch can arrive.
     */
    private float threshold = 15;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reader_layout);

        db = new DatabaseHelper(getBaseContext());

        setupViews();

        Helper.showToastLong(this, getText(R.string.tutorial_text).toString());

        // Halved, then scaled by density: 15 / 2 * 2.0 gives 15 px on a density-2 screen, and
        // 11.25 px at density 1.5.
        threshold = threshold / 2 * getResources().getDisplayMetrics().density;
        readMovellaFromBundleAndDB();



    }


    private void readMovellaFromBundleAndDB(){
        Bundle bundle = getIntent().getExtras();
        if (bundle != null){
            movella_id = bundle.getString("MOVELLA_ID");
            try{
                Helper.Log("Looking for valmelio with id: " + movella_id);
                // A null or non-numeric id throws NumberFormatException, which is caught here;
                // mMovella stays null and no chapter is shown.
                mMovella = db.findMovella(Long.parseLong(movella_id));
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        else{
            Helper.Log("BUNDLE IS NULL");
        }
        if (mMovella != null){
            chapters = mMovella.getFullChapters();
            // Opens at the chapter index stored with the story rather than at the first chapter.
            currentChapterIndex = mMovella.getCurrentChapterIndex();
            updateChapterViews();
        }
        else{
            Helper.Log("SOMETHING IS BROKEN HERE, MMOVELLAS IS NULL");
        }
    }

    private void updateChapterViews(){
        Helper.Log("current chapter index: " + currentChapterIndex);
        Helper.Log("chapter 0: " + chapters[0].getText());

        String currentChapter = this.chapters[currentChapterIndex].getText();
        // Chapter text is HTML and is rendered as styled text. The view scrolls back to the top
        // for each new chapter.
        chapterTextView.setText(Html.fromHtml(currentChapter));
        chapterTitleTextView.setText(this.chapters[currentChapterIndex].getSubtitle());
        reader_scrollview.scrollTo(0,0);
    }
    private void setupViews(){
        this.chapterTitleTextView = (TextView) findViewById(R.id.reader_chapter_title);
        this.chapterTextView = (TextView) findViewById(R.id.reader_chapter);
        this.linearLayout = (LinearLayout) findViewById(R.id.reader_container_layout);
        this.reader_scrollview = (ScrollView) findViewById(R.id.reader_scrollview);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Width in pixels at setup. The halfway split below uses integer division, so a width of
        // 1080 gives 540, and a tap at x 600 moves forward.
        final int screen_width = size.x;

        Helper.Log("screen_width:" + screen_width);

        // A tap on the right half moves to the next chapter, on the left half to the previous one
        this.reader_scrollview.setOnTouchListener(new ScrollView.OnTouchListener() {
            int last_event_type = -1;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Helper.Log("touch something event: " + event.getActionMasked() + " with downtime: " + event.getDownTime());

                // The down position is the reference that the up position is compared with.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN){
                    last_touch_x = event.getX();
                    last_touch_y = event.getY();
                }
                if(event.getActionMasked() == MotionEvent.ACTION_UP){
                    if(isTapEvent(event.getX(), event.getY())){
                        Helper.Log("Tapped screen on X: " + event.getX());
                        screenTapped(event.getX() > screen_width/2);
                        // Returning true consumes the tap's up event. Every other event returns
                        // false, so the ScrollView still scrolls.
                        return true;

                    }

                }
                else {
                    last_event_type = event.getActionMasked();
                }
                return false;
            }
        });



    }

    private boolean isTapEvent(float current_x, float current_y){
        // Both axes must move less than the threshold. The comparison is strict, so a move of
        // exactly the threshold counts as a scroll.
        if (Math.abs(current_x - last_touch_x) < threshold && Math.abs(current_y - last_touch_y) < threshold){
            return true;
        }
        else
            return false;
    }

    private void screenTapped(boolean rightSide){
        boolean shouldUpdate;
        if (rightSide){
            shouldUpdate = increaseChapterIndex();
        }
        else{
            shouldUpdate = decreaseChapterIndex();
        }

        // Nothing is redrawn when the reader is already at the first or last chapter.
        if (shouldUpdate)
            updateChapterViews();
    }

    private boolean increaseChapterIndex(){
        // The last index is length - 1; there the index stays put and false is returned.
        if (currentChapterIndex == this.chapters.length - 1){
            return false;
        }
        else
            currentChapterIndex++;
        return true;
    }

    private boolean decreaseChapterIndex(){
        if (currentChapterIndex == 0){
            return false;
        }
        else{
            currentChapterIndex--;
            return true;
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        super.startAnalytics("reader/" + movella_id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        setDrawerBackArrow();

        getSupportActionBar().setTitle("Reader");

        searchView.clearFocus();
        searchView.setVisibility(View.GONE);
        searchItem.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }
}
