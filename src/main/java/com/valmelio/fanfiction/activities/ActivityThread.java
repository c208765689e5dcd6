/*
 * Shows one event's comment thread: the root post at the top and its replies in a list that loads
 * ten more as the user nears the bottom, with a comment box as a list header for logged-in users.
 * RetrieveEventsAsync fetches a page from event/<eventid>/replies at the current offset and then
 * advances the offset. Its result redraws the root post and appends to events, which the shared
 * ReplyListAdapter displays. Sending a comment resets offset, events and adapter, and
 * PostMessageAsync then starts a fresh fetch, so the thread is rebuilt from the first page. The
 * comment text passes between the UI and the post task through the comment field.
 */
package com.valmelio.fanfiction.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.koushikdutta.ion.Ion;
import com.valmelio.fanfiction.R;
import com.valmelio.fanfiction.adapters.ReplyListAdapter;
import com.valmelio.fanfiction.reference_objects.Event;
import com.valmelio.fanfiction.reference_objects.Reply;
import com.valmelio.fanfiction.reference_objects.User;
import com.valmelio.fanfiction.utils.Connection;
import com.valmelio.fanfiction.utils.Helper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityThread extends DrawerBarActivity implements View.OnClickListener{

	private Context context;
	private ImageView root_image;
	private TextView root_text;
	private TextView root_author;
	private TextView root_context;
	private ImageView comment_profile;
	private EditText comment_text;
	private Button comment_send;	
	/**
	 * Replies shown by the adapter, in fetch order. It is set to null when a comment is sent, and
	 * appendEvents recreates it on the next result.
	 */
	private ArrayList<Reply> events;
	private ListView list;
	/**
	 * Read once from the Intent in onCreate. It goes into both request paths and the analytics
	 * screen name.
	 */
	private String eventid;
	private ReplyListAdapter adapter;
	private String comment;
	/**
	 * Offset of the next page. Each fetch adds limit after its request, so pages are requested at
	 * 0, 10, 20 and so on.
	 */
	private int offset = 0;
	private int limit = 10;
	/**
	 * Ensures the comment header is added at most once. It is set after the first result whether
	 * or not the user is logged in, so a header can only come from that first result.
	 */
	private boolean already_inflated_view = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activitythread);
		this.context = this;	
		this.events = new ArrayList<Reply>();
		
		//Get the event id passed through the Intent
		getExtras();		
		// Views must be bound before the fetch starts, because its result writes to them.
		registerViews();
		
		// Retrieve json from website
		RetrieveEventsAsync task = new RetrieveEventsAsync();
		task.execute(this);		
	}

	@Override
	public void onStart () {
		super.onStart();
		super.startAnalytics("replies/" + this.eventid);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);					 		
		setDrawerBackArrow();
		getSupportActionBar().setTitle("Comments");
        searchView.clearFocus();
		// searchView and searchItem are set up by the parent class's menu. This screen hides them
		// because it has no search.
		searchView.setVisibility(View.GONE);
		searchItem.setVisible(false);
		return true;
	}

	
	  /**
	    *Set the comment box onclick events
	  */
	@SuppressWarnings("deprecation")
	private void setupCommentBox(View header){
		// The header is not in the view tree until the list lays it out, so its views are looked
		// up in the header itself.
		comment_profile = (ImageView) header.findViewById(R.id.comment_profile_picture);
		comment_text = (EditText) header.findViewById(R.id.comment_text);
		comment_send = (Button) header.findViewById(R.id.comment_send);
		comment_send.setOnClickListener(this);
		
		// The picture is loaded at 60x60 only when the user has one; otherwise no image is loaded
		// here.
		if (User.getCurrentUser().getPicture() != null) {
			Ion.with(comment_profile).deepZoom().placeholder(R.drawable.profile_dummy).error(R.drawable.profile_dummy)		
			.load(Helper.generateProfilePictureURL(User.getCurrentUser().getId(), User.getCurrentUser().getPicture(), 60, 60));
		}
			
		//Translations
		comment_text.setHint(R.string.addacomment);
			
	}
		
	private void postComment(){
		// The text is kept in the comment field because PostMessageAsync reads it on its worker
		// thread and puts it back in the box on failure.
		comment = comment_text.getText().toString();		
		// Only plain spaces are removed for the emptiness test; the posted text keeps them.
		// Example: "   " becomes "" and gives the empty-comment toast, while " hi " is posted as
		// typed.
		String temp_comment = comment.replaceAll(" ", "");
		// The box is cleared and the keyboard hidden before the check, so an empty attempt also
		// clears the box.
		comment_text.setText("");
		InputMethodManager inputManager = (InputMethodManager) context
				   .getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(
				comment_text.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						
		if (temp_comment.length() > 0) {
			PostMessageAsync task = new PostMessageAsync();
			task.execute(this);
		}
		else{
			Helper.showToastShort(this.getBaseContext(), this.getText(R.string.empty_comment).toString());			
		}
				
	}
	
	/**
	 * Append the replies to the user's replies
	 * @param _events Events that need to be added
	 */
	private void appendEvents(Reply [] _events) {
		// events is null after a comment is sent (see onClick), so the first page after that
		// starts a new list.
		if (this.events == null) {

			this.events = new ArrayList<Reply>();
		}
		for (int i = 0; i < _events.length; i++) {
			this.events.add(_events[i]);
		}

	}	
		
	/**
	 * Register all the onclick events in this func
	 */
	private void setOnClickListeners(){
		this.comment_send.setOnClickListener(this);
	}
		
	/**
	 * Acquire View ID's
	 */
	private void registerViews(){
	
		this.root_image = (ImageView) findViewById(R.id.at_profile);
		this.root_text  = (TextView) findViewById(R.id.at_text);
		this.root_author  = (TextView) findViewById(R.id.at_author);
		this.root_context  = (TextView) findViewById(R.id.at_context);
		this.list = (ListView) findViewById(R.id.at_listview);
							    		                 
        // Replaced by the listener set in onPostExecute when the adapter is first created. loading
        // starts true, so nothing is fetched until the list grows past previousTotal.
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
          
	            private int visibleThreshold = 10;
	            private int currentPage = 0;
	            private int previousTotal = 0;
	            private boolean loading = true;
	            
	            @Override
	            public void onScrollStateChanged(AbsListView view, int scrollState) {
	            }
	
	            @Override
	            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	                if (loading) {
	                    if (totalItemCount > previousTotal) {
	                        loading = false;
	                        previousTotal = totalItemCount;
	                        currentPage ++;
	                    }
	                }
	                // Fetches when the items below the visible window are no more than
	                // visibleThreshold. Example: total 30 and visible 8 gives 22. With first 15
	                // the limit is 25, so it fetches; with first 5 the limit is 15, so it does
	                // not.
	                if (!loading && (totalItemCount - visibleItemCount) <= (visibleThreshold + firstVisibleItem)) {
	                    // End has been reached
	                	RetrieveEventsAsync task = new RetrieveEventsAsync();
	    				task.execute(context);
	                    loading = true;
	                }
	            }
	        });
	    }
	
	
	/**
	* Takes out the extra data passed through the Intent
	*/
	private void getExtras() {
		// The Intent must carry an "eventid" string extra; both request paths are built from it.
		this.eventid  = getIntent().getExtras().getString("eventid");		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		  
			case R.id.comment_send:
				// Clearing offset, adapter and events makes the reload after the post start from
				// the first page and build a new list and adapter instead of appending to the old
				// one.
				this.offset = 0;
				this.adapter = null;
				this.events = null;
				postComment();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Posts the comment as "msg" to event/<eventid>/reply, then reloads the replies. A post that
	 * gets no response failed: the comment goes back into the box and a toast says so.
	 */
	protected class PostMessageAsync extends AsyncTask<Context, Integer, String> {

		@Override
		protected String doInBackground(Context... params) {

			try {
				
				// Generate query string
				List<NameValuePair> actions_params = new ArrayList<NameValuePair>(2);
				actions_params.add(new BasicNameValuePair("msg", comment));
				// An empty response body counts as failure and returns null, and onPostExecute
				// then puts the comment back.
				if (Connection.post("event/"+eventid+"/reply", actions_params).length() == 0) {
					return null;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}

			// onPostExecute only checks this for null; the text itself is not reused.
			return comment;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);		
			//Clean out the comment box, or give a failed comment back
		    comment_text.setText(result == null ? comment : "");
		    if (result == null) {
		    	Helper.showToastShort(context, getText(R.string.error_check_connection).toString());
		    }
		    
		    // The reload runs whether or not the post succeeded. Because onClick cleared offset,
		    // events and adapter, it rebuilds the list from the first page.
		    RetrieveEventsAsync task2 = new RetrieveEventsAsync();
			task2.execute(context);
		}

	}

	protected class RetrieveEventsAsync extends AsyncTask<Context, Integer, String> {

		@Override
		protected String doInBackground(Context... params) {

			// If the request throws, this empty string reaches onPostExecute. There new
			// JSONObject("") throws JSONException and the screen is left unchanged.
			String result = "";

			try {
				result = Connection.get("event/"+eventid+"/replies?order=DESC&limit="+limit+"&offset="+offset+"&cachebuster="+ Helper.randomString());
														
				// The offset advances only when the request returns without throwing. A failed
				// request leaves it as is, so the next scroll trigger asks for the same page.
				offset += limit;				
				
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);

			try {
				// The response must hold an "event" object and a "replies" array. A missing key
				// makes get throw JSONException, which is caught below, and nothing after it runs.
				JSONObject jsonobj = new JSONObject(result);
				Gson gson = new Gson();
			
				//Display the root post of this activity
				Event root_event = gson.fromJson(jsonobj.get("event").toString(), Event.class);
				
				// The returned array is read as author, text and context at indexes 0, 1 and 2.
				// The root post is redrawn on every page.
				String[] eventObj = Helper.fromEvent(root_event, getBaseContext());				
				
				root_author.setText(eventObj[0]);
				root_text.setText(eventObj[1]);
				root_context.setText(eventObj[2]);
												
				if(root_event.getUser().getPicture() != null) {
					Ion.with(root_image).deepZoom().placeholder(R.drawable.profile_dummy).error(R.drawable.profile_dummy)
					.load(Helper.generateProfilePictureURL(root_event.getUser().getId(), root_event.getUser().getPicture(), 32, 32));
				}
				
				else{
                  root_image.setImageResource(R.drawable.profile_dummy); 
                }
				
				Reply[] replies = gson.fromJson(jsonobj.get("replies").toString(), Reply[].class);
												
				appendEvents(replies);										
				final View inflated_view ;
				
				  //This marvoleus inner class is needed to allow user interaction with 
                  //the list when its within a scrollview
				
				if(User.isLoggedIn() == true && already_inflated_view == false){
						  
				      LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
					  inflated_view = inflater.inflate(R.layout.comment_header, null);
					
					  list.addHeaderView(inflated_view);
													  
				      EditText edit_comment = (EditText) inflated_view.findViewById(R.id.comment_text);
				      edit_comment.setOnTouchListener(new View.OnTouchListener() {
						      @Override
						      public boolean onTouch(View v, MotionEvent event) {
				                  if (v.getId() ==R.id.comment_text) {
				                      // While a finger is on the comment box, the parent is asked
				                      // not to intercept touches, so the list cannot take the
				                      // gesture as a scroll. ACTION_UP releases that request.
				                      v.getParent().requestDisallowInterceptTouchEvent(true);
					                  switch (event.getAction()&MotionEvent.ACTION_MASK){
					                      case MotionEvent.ACTION_UP:
					                   	  v.getParent().requestDisallowInterceptTouchEvent(false);
					                      break;
				                  }
				              }
				              // Returning false leaves the event to the EditText, so focus, cursor
				              // and selection still work.
				              return false;
				          }
			          });
					  
			          setupCommentBox(inflated_view);
					  setOnClickListeners();

				}         
				
				already_inflated_view = true;
				
				// adapter is null on the first result and after a comment is sent. Later pages
				// reuse it and only notify it, because appendEvents has already grown the same
				// events list it displays.
				if (adapter == null) {
					
					adapter = new ReplyListAdapter(context, events);				
					list.setAdapter(adapter);
					
					// The new listener starts with loading true and previousTotal 0, so it arms on
					// the first layout pass that shows items.
					list.setOnScrollListener(new AbsListView.OnScrollListener() {
                      
			            private int visibleThreshold = 10;
			            private int currentPage = 0;
			            private int previousTotal = 0;
			            private boolean loading = true;
			            
			            @Override
			            public void onScrollStateChanged(AbsListView view, int scrollState) {
			            }
			
			            @Override
			            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			                if (loading) {
			                    if (totalItemCount > previousTotal) {
			                        loading = false;
			                        previousTotal = totalItemCount;
			                        currentPage ++;
			                    }
			                }
			                if (!loading && (totalItemCount - visibleItemCount) <= (visibleThreshold + firstVisibleItem)) {
			                    // End has been reached
			                	RetrieveEventsAsync task = new RetrieveEventsAsync();
			    				task.execute(context);
			                    loading = true;
			                }
			            }
			        });
				}else{
					adapter.notifyDataSetChanged();
				}
				
		} catch (JSONException e) {
				e.printStackTrace();
			}		
	  }
    }
}
