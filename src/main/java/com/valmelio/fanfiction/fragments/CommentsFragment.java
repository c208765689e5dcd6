/*
 * Pages through a wall's events. The URL is built once from COMMENT_TYPE and the id. Each
 * RetrieveEventsAsync fetches limit events starting at offset and appends them to the list the
 * adapter shows. The fields loading, offset and total coordinate the scroll listener with these
 * tasks: a new page starts only when no task is running, offset is below the server's total, and
 * the last row is visible. onCreateView requests the first page directly.
 */
package com.valmelio.fanfiction.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valmelio.fanfiction.R;
import com.valmelio.fanfiction.adapters.EventListAdapter;
import com.valmelio.fanfiction.reference_objects.Event;
import com.valmelio.fanfiction.utils.Connection;
import com.valmelio.fanfiction.utils.Helper;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

/**
 * The WALL tab of a user (USER_ID) or a story (MOVELLA_ID): its events, a page of 10 at a time,
 * the next page loading as the list nears its end.
 */
public class CommentsFragment extends Fragment {

    public enum CommentType {
        USER, MOVELLA
    }

    private CommentType comment_type;
    private String wall_url;
    private ArrayList<Event> events = new ArrayList<Event>();
    private EventListAdapter adapter;
    private ProgressBar progressBar1;
    private TextView no_element_text;
    /**
     * offset advances by limit after each page that parses. total stays 0 until the first
     * response, so scrolling cannot fetch before the first page has arrived.
     */
    private int offset = 0;
    private int limit = 10;
    private int total = 0;
    private boolean loading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        comment_type = (CommentType) bundle.get(Helper.COMMENT_TYPE);
        if (comment_type == CommentType.USER) {
            wall_url = "user/" + bundle.getString("USER_ID") + "/wall";
        } else {
            wall_url = "movella/" + bundle.getString("MOVELLA_ID") + "/wall";
        }

        View main_view = inflater.inflate(R.layout.followers_listview, container, false);
        progressBar1 = (ProgressBar) main_view.findViewById(R.id.progressbar1);
        no_element_text = (TextView) main_view.findViewById(R.id.no_elements_text);
        no_element_text.setVisibility(View.INVISIBLE);
        ListView listview = (ListView) main_view.findViewById(R.id.follower_list);
        adapter = new EventListAdapter(getContext(), events, comment_type == CommentType.USER);
        listview.setAdapter(adapter);
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: total 25. After the first page offset is 10, and reaching row 10 of 10
                // fetches offset 10. Then offset 20 fetches the last five. At offset 30 no further
                // request is made.
                if (!loading && offset < total && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    new RetrieveEventsAsync().execute(getContext());
                }
            }
        });
        // The first load bypasses the scroll check, which would fail while total is 0.
        new RetrieveEventsAsync().execute(getContext());
        return main_view;
    }

    protected class RetrieveEventsAsync extends AsyncTask<Context, Integer, Event[]> {

        @Override
        protected void onPreExecute() {
            // loading is set on the main thread before the background work, so onScroll calls
            // during the fetch cannot start a second task.
            loading = true;
            progressBar1.setVisibility(View.VISIBLE);
        }

        @Override
        protected Event[] doInBackground(Context... params) {
            Event[] page = null;
            try {
                // The random cachebuster makes every request URL differ, even for a repeat of the
                // same page.
                JSONObject response = new JSONObject(Connection.get(wall_url + "?limit=" + limit + "&offset=" + offset + "&cachebuster=" + Helper.randomString()));
                total = response.getInt("total");
                page = new Gson().fromJson(response.get("events").toString(), Event[].class);
                // offset moves only after parsing succeeds; after a failure the same page is asked
                // for again on the next scroll to the end.
                offset += limit;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return page;
        }

        @Override
        protected void onPostExecute(Event[] page) {
            if (page != null) {
                Collections.addAll(events, page);
                adapter.notifyDataSetChanged();
            }
            // The empty text also appears when the first fetch fails and nothing has been loaded.
            if (events.isEmpty()) {
                no_element_text.setText(R.string.no_comments);
                no_element_text.setVisibility(View.VISIBLE);
            }
            progressBar1.setVisibility(View.INVISIBLE);
            // loading is cleared only after the new page is in the adapter and the progress bar is
            // hidden.
            loading = false;
        }
    }
}
