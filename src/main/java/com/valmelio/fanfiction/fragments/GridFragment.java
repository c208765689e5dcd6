/*
 * Shows a scrolling grid of Movella items whose source is picked by the fragment arguments: a
 * remote list, search, category, tag or author query, or the locally stored readings.
 * RetrieveListAsync builds the request URL from search_type and search_group and fetches one page
 * of `limit` items starting at `offset`. It parses "total" and "items" from the JSON reply and
 * appends the items to valmelioArrayList, the single list behind the one adapter. The first fetch
 * waits until the fragment is visible, and the scroll listener then asks for more pages near the
 * end of the grid. changeSearchQuery resets the offset, the list and the listener, so paging
 * starts again from the first page.
 */
package com.valmelio.fanfiction.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valmelio.fanfiction.R;
import com.valmelio.fanfiction.activities.AuthorActivity;
import com.valmelio.fanfiction.activities.MovellaActivity;
import com.valmelio.fanfiction.adapters.MovellaAdapter;
import com.valmelio.fanfiction.reference_objects.Movella;
import com.valmelio.fanfiction.reference_objects.User;
import com.valmelio.fanfiction.utils.Connection;
import com.valmelio.fanfiction.utils.DatabaseHelper;
import com.valmelio.fanfiction.utils.Helper;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class GridFragment extends Fragment {

    private View main_view;
    private Context context;
    private GridView gridView;
    private MovellaAdapter movella_adapter;
    /**
     * Backing list shared with movella_adapter, so every change here must be followed by a notify
     * for the grid to redraw.
     */
    private ArrayList<Movella> valmelioArrayList;

    /**
     * Rebuilt on every background run from the current search fields.
     */
    private String searchUrl;
    /**
     * Page size sent with each request; onPostExecute also compares offset with it to spot the
     * first page.
     */
    private int limit = 10;

    /**
     * Becomes true the first time a MY_READINGS task finishes; only after that does onResume
     * reload readings from db.
     */
    private boolean db_opened = false;
    private DatabaseHelper db;
    private boolean most_recent = true;
    private boolean search_for_category = false;
    private String searched;

    /**
     * Query fragments appended to Helper.MOVELLALIST_BASE_URL to choose between the updated and
     * the top-rated list.
     */
    private String TOP_RATED_SEARCH = "list=toprated";
    private String UPDATED_SEARCH = "list=updated";

    /**
     * isViewShown and firstRun together make sure the first fetch runs exactly once, either from
     * setUserVisibleHint or, if the view did not exist yet, from onResume.
     */
    private boolean isViewShown = false;
    private boolean firstRun = false;
    private int called = 0;

    /**
     * Defaults used only when no arguments are given; a bundle overwrites both with whatever it
     * holds.
     */
    private SearchType search_type = SearchType.POPULAR;
    private SearchGroup search_group = SearchGroup.UPDATED;
    private String search_query = "";
    private String tag_label;
    private boolean is_category;
    private String category_id;
    private String user_id;

    protected ProgressBar progressBar1;
    protected TextView no_element_text;
    /**
     * Start index of the next page; advanced by limit after each response and reset to 0 by
     * changeSearchQuery.
     */
    private int offset = 0;
    /**
     * Total count reported by the server in the "total" field of the last reply.
     */
    private int num_total;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = this.getContext();
        Bundle bundle = getArguments();
        if (bundle!=null){
            // The enums are stored in the bundle as serializable values and cast back here.
            search_type = (SearchType)bundle.get(Helper.SEARCH_TYPE);
            search_group = (SearchGroup)bundle.get(Helper.SEARCH_GROUP);
            search_query = bundle.getString(Helper.SEARCH_QUERY);
            tag_label = bundle.getString(Helper.TAG_LABEL);
            is_category = bundle.getBoolean(Helper.IS_CATEGORY);
            category_id = bundle.getString(Helper.CATEGORY_ID);
            user_id = bundle.getString("USER_ID");
            // A non-empty category id marks the fragment as a category search.
            if(category_id!=null&&!category_id.isEmpty()){
                search_for_category = true;
            }
        }
        main_view = inflater.inflate(R.layout.movella_list_layout, container, false);
        // A fresh list each time the view is created, so results from an earlier view are not
        // kept.
        valmelioArrayList = new ArrayList<>();

        progressBar1 = (ProgressBar)main_view.findViewById(R.id.progressbar1);
        // The spinner and the empty text stay hidden until a task runs or a result comes back
        // empty.
        progressBar1.setVisibility(View.INVISIBLE);
        no_element_text = (TextView)main_view.findViewById(R.id.no_elements_text);
        no_element_text.setVisibility(View.INVISIBLE);
        // The scroll listener is installed before any data arrives; it does not fetch while the
        // grid is empty.
        setupGridView();
        return main_view;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Once the database has been opened, each resume reloads the readings so the grid matches
        // the stored rows.
        if(search_type == SearchType.MY_READINGS&&db_opened){
            updateMyReadings();
        }
        // Handles the case where the fragment became visible before its view existed:
        // setUserVisibleHint set firstRun but left isViewShown false, so the deferred first fetch
        // happens here.
        if(!isViewShown&&firstRun){
            isViewShown = true;
            fetchData();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The first time the fragment becomes visible with a view, it fetches at once; firstRun
        // stops later visibility changes from fetching again.
        if (this.getView() != null&&!firstRun&&isVisibleToUser) {
            isViewShown = true;
            firstRun = true;
            fetchData();
        } else if(this.getView()==null&&!firstRun&&isVisibleToUser){
            isViewShown = false;
            firstRun = true;
        }
        if(this.getView()==null){
        }
    }

    private void fetchData() {
        // Each call starts a new task that reads and advances the shared offset.
        RetrieveListAsync task = new RetrieveListAsync();
        task.execute(context);
    }

    private void setupGridView() {
        gridView = (GridView) main_view.findViewById(R.id.grid_view_drawer);
        // Endless-scroll paging. loading starts true, so an empty grid (0 items, 0 > 0 is false)
        // never triggers a fetch; the first page must come from fetchData or changeSearchQuery.
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int visibleThreshold = 10;
            private int currentPage = 0;
            private int previousTotal = 0;
            private boolean loading = true;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // loading clears only when the item count grows. A page that adds nothing leaves
                // it true, so paging stops there.
                if (loading) {
                    if (totalItemCount > previousTotal) {
                        loading = false;
                        previousTotal = totalItemCount;
                        currentPage++;
                    }
                }
                // Example: after the first 10 items arrive with 6 visible and the first at index
                // 0, 10 - 6 = 4 <= 10 + 0, so the next page is requested at once; with a threshold
                // equal to the page size, the grid fetches again while fewer than 10 items lie
                // below the visible ones.
                if (!loading && (totalItemCount - visibleItemCount) <= (visibleThreshold + firstVisibleItem)) {
                    RetrieveListAsync task = new RetrieveListAsync();
                    task.execute(context);
                    loading = true;
                }
            }
        });
    }

    public void updateAdapter(){
        // The adapter is null until the first batch of data arrives.
        if(movella_adapter!=null){
            movella_adapter.notifyDataSetChanged();
        }
    }

    /**
     * The adapter is built once around valmelioArrayList and keeps that list, so later appends or
     * clears only need a notify. download_image is fixed by whichever call creates the adapter.
     */
    private void appendValmelio(Movella[] _valmelio,boolean download_image) {
        for(int i=0; i<_valmelio.length;i++){
            valmelioArrayList.add(_valmelio[i]);
        }

        // The first call creates the adapter, wires its click callbacks and binds it to the grid;
        // later calls only notify.
        if(movella_adapter==null){
            movella_adapter = new MovellaAdapter(context,R.layout.element_layout,valmelioArrayList,download_image);
            movella_adapter.setOnMovellaClickListner(new MovellaAdapter.OnMovellaClickListner() {
                @Override
                public void onMovellaClick(Movella movella) {
                    startMovellaActivity(movella);
                }

                @Override
                public void onUserClick(String user_id) {
                    startUserActivity(user_id);
                }

                @Override
                public void onMovellaDelete(String movella_id) {
                    // Deleting asks for confirmation first; only the positive button calls
                    // deleteValmelio, and the negative button just dismisses the dialog.
                    new AlertDialog.Builder(context)
                            .setTitle("Warning")
                            .setMessage(R.string.warninng_delete_valmelio)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                            {
                                // The instance initializer copies the id into a field of the
                                // button listener, which deleteValmelio then receives.
                                String temp_id;
                                {
                                    this.temp_id = movella_id;
                                }
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    deleteValmelio(temp_id);
                                }})
                            .setNegativeButton(android.R.string.no, null).show();
                }
            });
            gridView.setAdapter(movella_adapter);
        }else{
            movella_adapter.notifyDataSetChanged();
        }
    }

    /**
     * This replaces the whole list with the database contents, and shows the empty text when the
     * database is empty.
     */
    protected void updateMyReadings() {
        valmelioArrayList.clear();
        ArrayList<Movella> al_valmelio = db.findAllValmelio();
        if(al_valmelio!=null){
            Movella[] temp_arr = al_valmelio.toArray(new Movella[al_valmelio.size()]);
            appendValmelio(temp_arr,false);
            if(al_valmelio.size()>0){
                no_element_text.setVisibility(View.INVISIBLE);
            }else{
                no_element_text.setVisibility(View.VISIBLE);
                no_element_text.setText(R.string.no_reading);
            }
        }
    }

    public void clearValmelio(){
        // Items only enter the list through appendValmelio, which also creates the adapter, so a
        // list with no adapter is already empty.
        if(valmelioArrayList!=null&&movella_adapter!=null){
            valmelioArrayList.clear();
        }
    }

    public void changeSearchQuery(String query) {
        // Hides any empty-result text left from the previous query.
        no_element_text.setVisibility(View.INVISIBLE);
        search_query = query;
        // Restarting at 0 makes the next reply count as a first page again in onPostExecute's
        // offset == limit test.
        offset = 0;
        clearValmelio();
        // The grid forgets the old results and a new scroll listener starts paging afresh.
        updateAdapter();
        setupGridView();
        // The new scroll listener starts with loading true and will not fetch on an empty grid, so
        // the first page of the new query is requested here.
        RetrieveListAsync task = new RetrieveListAsync();
        task.execute(context);
    }

    /**
     * Runs one page request off the UI thread; onPreExecute and onPostExecute run on the UI
     * thread, showing the spinner and hiding it again whatever the outcome.
     */
    protected class RetrieveListAsync extends AsyncTask<Context, Integer, Movella[]> {

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressBar1.setVisibility(View.VISIBLE);
        }

        @Override
        protected Movella[] doInBackground(Context... params) {
            Movella[] _valmelio = null;
            try{
                // With no group set, the updated list is used.
                String search_string_group = UPDATED_SEARCH;
                boolean perform_search = true;
                if(search_group!=null){
                    if(search_group == SearchGroup.UPDATED){
                        search_string_group = UPDATED_SEARCH;
                    }else{
                        search_string_group = TOP_RATED_SEARCH;
                    }
                }
                switch (search_type){
                    case POPULAR:
                        // Example: POPULAR with UPDATED gives MOVELLALIST_BASE_URL +
                        // "list=updated&lang=" + the user locale.
                        searchUrl = Helper.MOVELLALIST_BASE_URL+search_string_group+ "&lang="+ User.getLocale();
                        break;
                    case GENERIC_SEARCH:
                        if(search_query != null){
                            // The term is URL-encoded, so "harry potter" is sent as "harry+potter".
                            String temp = URLEncoder.encode(search_query, "UTF-8");
                            searchUrl = "movella/search?term="+temp+ "&lang="+ User.getLocale();
                        }else{
                            // A null query sends an empty search term.
                            searchUrl = "movella/search?term="+ "&lang="+ User.getLocale();
                        }
                        break;
                    case CATEGORIES:
                        // is_category chooses whether category_id is sent as a category or as a
                        // group.
                        String s = is_category?"&categories=":"&group=";
                        searchUrl = Helper.MOVELLALIST_BASE_URL+search_string_group+s+category_id+ "&lang="+ User.getLocale();
                        break;
                    case MY_READINGS:
                        // Readings come from the local database in onPostExecute, so no request is
                        // made and null is returned.
                        perform_search = false;
                        break;
                    case AUTHOR_FAVORITES:
                        // Author lists are addressed by user_id and carry no language parameter.
                        searchUrl = "user/"+user_id+"/valmelio/favourites?";
                        break;
                    case AUTHOR_VALMELIO:
                        searchUrl = "user/"+user_id+"/valmelio/published?";
                        break;
                    case TAGS:
                        searchUrl = Helper.MOVELLALIST_BASE_URL+search_string_group+"&tags="+tag_label+ "&lang="+ User.getLocale();
                        break;
                    default:
                        searchUrl = Helper.MOVELLALIST_BASE_URL+UPDATED_SEARCH+ "&lang="+ User.getLocale();
                        break;
                }
                if(perform_search){
                    // Example: the first call with limit 10 and offset 0 appends
                    // "&limit=10&offset=0" plus a cachebuster parameter.
                    String response = Connection.get(searchUrl+"&limit="+limit+"&offset="+offset+"&cachebuster="+Helper.randomString());
                    // offset grows by limit as soon as a response arrives, even if parsing below
                    // then fails.
                    offset+=limit;
                    JSONObject completeResponse = new JSONObject(response);
                    num_total = (int)completeResponse.get("total");
                    Gson valmelioGson = new Gson();
                    // Gson turns the "items" array straight into Movella objects.
                    _valmelio = valmelioGson.fromJson(completeResponse.get("items").toString(), Movella[].class);
                }
            }catch (Exception e){
                // Any failure here, whether encoding, network or JSON, leaves _valmelio null, and
                // onPostExecute shows that as a connection error.
                e.printStackTrace();
            }
            return _valmelio;
        }


        @Override
        protected void onPostExecute(Movella[] transferedValmelio) {
            super.onPostExecute(transferedValmelio);
            if(search_type == SearchType.MY_READINGS){
                // The database is opened and read only on the first MY_READINGS result; later
                // refreshes go through onResume and updateMyReadings.
                if(!db_opened){
                    db_opened = true;
                    db = new DatabaseHelper(context);
                    ArrayList<Movella> al_valmelio = db.findAllValmelio();
                    if(al_valmelio!=null&&al_valmelio.size()>0){;
                        Movella[] temp_arr = al_valmelio.toArray(new Movella[al_valmelio.size()]);
                        appendValmelio(temp_arr,false);
                    }
                    else{
                        no_element_text.setVisibility(View.VISIBLE);
                        no_element_text.setText(R.string.no_reading);
                    }
                }
            }
            else{
                // offset == limit means the first page was just fetched (0 -> 10). An empty first
                // page, or a failed request while the grid is empty, shows the "no results" text
                // for the current search type.
                if((transferedValmelio==null && valmelioArrayList.isEmpty()) || (transferedValmelio!=null && transferedValmelio.length==0 && offset == limit)){
                    no_element_text.setVisibility(View.VISIBLE);
                    switch (search_type){
                        case POPULAR:
                            no_element_text.setText(R.string.no_search_results);
                            break;
                        case GENERIC_SEARCH:
                            no_element_text.setText(R.string.no_search_results);
                            break;
                        case CATEGORIES:
                            no_element_text.setText(R.string.no_search_results);
                            break;
                        case AUTHOR_FAVORITES:
                            no_element_text.setText(R.string.no_favs_author);
                            break;
                        case AUTHOR_VALMELIO:
                            no_element_text.setText(R.string.no_published);
                            break;
                        case TAGS:
                            no_element_text.setText(R.string.no_search_results);
                            break;
                        default:
                            break;
                    }
                    // A failed request says so rather than that nothing was found.
                    if(transferedValmelio==null){
                        no_element_text.setText(R.string.error_check_connection);
                    }
                }
                // An empty array is still passed on, so the adapter gets created even when the
                // first page is empty.
                if(transferedValmelio!=null){
                    appendValmelio(transferedValmelio,true);
                }
            }
            // Hidden in every branch, including failures.
            progressBar1.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Chooses between the updated and the top-rated list for POPULAR, CATEGORIES and TAGS.
     */
    public enum SearchGroup {
        UPDATED,
        TOP_RATED;
    }

    /**
     * Picks both the request URL in doInBackground and the empty-result text in onPostExecute.
     */
    public enum SearchType {
        POPULAR,
        GENERIC_SEARCH,
        CATEGORIES,
        MY_READINGS,
        AUTHOR_FAVORITES,
        AUTHOR_VALMELIO,
        TAGS;
    }

    protected void startMovellaActivity(Movella movella) {
        Intent mainIntent = new Intent(context, MovellaActivity.class);
        // Offline, the whole item is passed as JSON under "MOVELLA"; online, only its id goes
        // under "MOVELLA_ID". A null item shows the connection toast.
        if(movella!=null&&!Helper.isOnline(context)){
            String movella_serialized = new Gson().toJson(movella);
            mainIntent.putExtra("MOVELLA", movella_serialized);
            startActivity(mainIntent);
        }else if(movella!=null){
            mainIntent.putExtra("MOVELLA_ID", movella.getId());
            startActivity(mainIntent);
        }else{
            Helper.showToastShort(context,getText(R.string.error_check_connection).toString() );
        }
    }

    protected void startUserActivity(String user_id) {
        // Offline shows the profile warning; online with a null or empty id shows the connection
        // error.
        if(Helper.isOnline(context)){
            if(user_id!=null&&!user_id.isEmpty()){
                Intent mainIntent = new Intent(context, AuthorActivity.class);
                mainIntent.putExtra("USER_ID", user_id);
                startActivity(mainIntent);
            }else{
                Helper.showToastShort(context,getText(R.string.error_check_connection).toString() );
            }
        }else{
            Helper.showToastShort(context,getText(R.string.connection_warning_user_profile).toString() );
        }
    }

    protected void deleteValmelio(String movella_id){
        // db may still be null if this fragment never opened the readings database.
        if(db==null){
            db = new DatabaseHelper(context);
        }
        try{
            // The id is parsed as a long; a non-numeric id or a failed delete ends the method
            // without any message.
            db.deleteMovella(Long.parseLong(movella_id));
            if(movella_adapter!=null){
                // The grid is refreshed from the database only once an adapter exists.
                updateMyReadings();
            }
        }catch (Exception excep){
            return;
        }
        finally {
            // Runs after both success and the early return, so the helper is closed after every
            // delete attempt.
            db.close();
        }
    }

}
