package com.valmelio.fanfiction.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.valmelio.fanfiction.R;
import com.valmelio.fanfiction.reference_objects.Event;
import com.valmelio.fanfiction.reference_objects.Reply;
import com.valmelio.fanfiction.reference_objects.UserFollowing;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Miscellaneous helping functions and variables.
 * 
 */

public class Helper {

	public final static String APP_ID ="YOUR_APP_ID";
	public static String APP_PACKAGE = "com.valmelio.app";
	public static String PREF_FILE = "mov_pref.pml";
	public static String MOVELLALIST_BASE_URL = "movella/list?";
	public static boolean IS_VERTICAL = false;
	public static final int MINIMUM_AGE_FOR_YELLOW_MOVELLA = 13;
	public static final int MINIMUM_AGE_FOR_RED_MOVELLA = 16;
	
	public static String anonymousLocale = "en";
	
	// Search constants
	public static String SEARCH_TYPE = "SEARCH_TYPE";
	public static String SEARCH_GROUP = "SEARCH_GROUP";
	public static String SEARCH_QUERY = "SEARCH_QUERY";
	
	public static String IS_CATEGORY = "IS_CATEGORY";
	public static String CATEGORY_ID = "CATEGORY_ID";
	public static String CATEGORY_LABEL = "CATEGORY_LABEL";
	
	
	// Follower constants
	public static String FOLLOWER_TYPE = "FOLLOWER_TYPE";
	
	// Comment constants
	public static String COMMENT_TYPE = "COMMENT_TYPE";

	// Tag label on search Tag activity
	public static String TAG_LABEL = "TAG_LABEL";
	
	// Db Version
	public static String CURRENT_DB_VERSION = "2.0";
	
	/** 
	 * Logging function
	 * @param msg
	 */
	public static void Log(String msg){
		
		Log.d("***", msg);
	}
	
	/**
	 * Shows a Toast msg of length Short
	 * 
	 * @param base
	 * @param msg
	 */
	public static void showToastShort(Context base, String msg){

		Toast toast = Toast.makeText(base, msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	/**
	 *Shows a Toast msg of length Long
	 * 
	 * @param base
	 * @param msg
	 */
	public static void showToastLong(Context base, String msg){
		
		Toast toast = Toast.makeText(base, msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	/**
	 * Checks if the phone is connected to the internet
	 * 
	 * @param context
	 * @return boolean
	 */
	public static boolean isOnline(Context context){
		
		boolean online = true;
		ConnectivityManager cm =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no active network, which is reported as
		// offline.
		NetworkInfo ni = cm.getActiveNetworkInfo();
	    if (ni == null) {

	      online= false;
	    } else
	      online= ni.isConnected();
		return online;
	}
	
	/*******************************************************
	 ************** 									 ****
	 ************** Helper Data Functions ****************** 
	 ************** 									 ****
	 *******************************************************/
	/**
	 * This function returns from a given Event passed in parameter four Strings.
	 * First [0] => String of the user 
	 * Second [1] => String of the labelled action
	 * Third [2] => String of the second user or the movella
	 * Fourth [3] => type of the target ("user" or "movella")
	 * 
	 * This makes it easy to understand what the action and the involved persons are.
	 * 
	 * @param event
	 * @param base
	 * @return String[]
	 */
	public static String[] fromEvent(Event event, Context base){
		
		// Slots a branch does not fill stay null. "user:joined" and "user:statusupdate" set only
		// [0] and [1], and unknown types set only [0].
		String[] eventObj = new String[4];
		// Event types look like "user:fanof". The "user" and "authors" branches read typesplit[1],
		// so a type with no colon throws ArrayIndexOutOfBoundsException there.
		String[] typesplit = event.getEvent().split(":");
		
		eventObj[0] = event.getUser().getDisplayname();

		if (typesplit[0].equals("user")){
			
			if (typesplit[1].equals("statusupdate") || typesplit[1].equals("message")){
				
				eventObj[1] = event.getEntity().getComment().getText();
				
			}else if (typesplit[1].equals("fanof")){
				
				eventObj[1] = base.getText(R.string.fanof).toString();
				eventObj[2] = event.getEntity().getUser().getDisplayname();
				eventObj[3] = "user";
				
			} else if (typesplit[1].equals("bookshelf")){
				
				eventObj[1] = base.getText(R.string.favourited_movella).toString();
				eventObj[2] = event.getEntity().getMovella().getTitle();
				eventObj[3] = "movella";
			
			}else if (typesplit[1].equals("newmovella")){
				
				eventObj[1] = base.getText(R.string.published_movella).toString();
				eventObj[2] = event.getEntity().getMovella().getTitle();
			
					Log(event.getEntity().getMovella().getId());
				eventObj[3] = "movella";
				
			} else if (typesplit[1].equals("joined")){
				
				eventObj[1] = base.getText(R.string.joined_valmelio).toString();
			}
			
		} else if(typesplit[0].equals("movella")){

			// When an event carries both a comment and a chapter, the comment wins.
			if (event.getEntity().getComment() != null){
				
				eventObj[1] = event.getEntity().getComment().getText();
				eventObj[2] = event.getEntity().getMovella().getTitle();
				eventObj[3] = "movella";
				
			} else if (event.getEntity().getChapter() != null){
				
				eventObj[1] = base.getText(R.string.added_chapter).toString();
				eventObj[2] = event.getEntity().getChapter().getSubtitle();
				eventObj[3] = "movella";
			}	
		} else if (typesplit[0].equals("authors")){

			if (typesplit[1].equals("newcomment")){
				
				eventObj[1] = event.getEntity().getComment().getText();
			}
		}
		
		return eventObj;
	}
	
	/**
	 * Returns the display name of the replying user [0] and the reply text [1].
	 * @param reply
	 * @param base
	 * @return String[]
	 */
	public static String[] fromReply(Reply reply, Context base){
		
		String[] eventObj = new String[2];
		
		eventObj[0] = reply.getUser().getDisplayname();
		eventObj[1] = reply.getText();

		return eventObj;
	}
	
	/**
	 * A function that accepts a String containing a number of four or more digits and shortens it to thousands followed by k
	 * @param number
	 * @return String
	 */
	public static String shortenInt(String number){
		
		// Drops the last three digits and adds one, so "1000" gives "2k", "1500" gives "2k" and
		// "12345" gives "13k". The input must be all digits, or parseInt throws
		// NumberFormatException.
		if (number.length() >= 4){
			
			number = number.substring(0, number.length() - 3);
			number = (Integer.parseInt(number) + 1) + "k";
		}
		return number;
	}
	
	/**
	 * Returns a substring of the String with a "..." if is longer than the cut length, empty ("") if null and the same string else.
	 * @param string
	 * @param cut
	 * @return
	 */
	public static String shortenString(String string, int cut){
		if (string == null){
			
			string = "";
		}
		else if (string.length() > cut){
			
			// The result is cut + 3 characters long, e.g. cut 5 turns "abcdefgh" into "abcde...".
			// A negative cut throws.
			string = string.substring(0, cut) + "...";
		}
		
		return string;
	}
	
	/**
	 * Generates the URL of a movella's cover.
	 * 
	 * @param userid
	 * @param coverid
	 * @param height
	 * @param width
	 * @return
	 */
	public static String generateCoverURL(String userid, String coverid, int height, int width){
		
		// The path puts width before height, while the parameters are declared height first.
		return "http://cf.valmelio.net/servlet/image/"+userid+"/"+coverid+"/"+width+"/"+height+"/true/false/F9F9FA/cover.jpg";
		
	}
	
	/**
	 * Generates the URL of an Author's profile picture.
	 * 
	 * @param userid
	 * @param pictureid
	 * @param height
	 * @param width
	 * @return
	 */
	public static String generateProfilePictureURL(String userid, String pictureid, int height, int width){
		
		return "http://cf.valmelio.net/servlet/image/"+userid+"/"+pictureid+"/"+width+"/"+height+"/true/false/F9F9FA/image.jpg";
	}
	
	/**
	 * This function returns a String with the difference from any given date in numerical milliseconds to now in a timely AGO format.
	 * 
	 * @param then
	 * @return String
	 */
	public static String getTimeDiff(long then){
		
		return DateUtils.getRelativeTimeSpanString(then, (new Date()).getTime(), DateUtils.SECOND_IN_MILLIS).toString();
	}
	
	/**
	 * Parses month and day from a String.
	 * 
	 * @param string
	 * @return
	 */
	public static int twoDigitIntParse(String string){
		
		// "07" gives 7 and "12" gives 12. Only the second character is read after a leading zero,
		// and an empty string throws.
		return string.substring(0, 1).equals("0") ? Integer.parseInt(string.substring(1, 2)) : Integer.parseInt(string);
	}
	
	/**
	 * Converts a date id string (yyyyMMddHHmmss) to milliseconds, 0 if it can't be parsed
	 * 
	 * @param id
	 * @return
	 */
	public static long idToDate(String id) {
	    // Parsed in the device's default time zone. Locale.US keeps the digits ASCII.
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
	    long parsed_date=0;
        try {
			// Unparseable input returns 0, so callers cannot tell a parse failure from the epoch.
			parsed_date = sdf.parse(id).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	    
		return parsed_date;
	}
	
	/**
	 * Converts a date to an id string (yyyyMMddHHmmss)
	 * 
	 * @param date
	 * @return
	 */
	public static String dateToId(Date date) {
		
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
	    return sdf.format(date);
	}
	
	public static String fromCalendarToWeirdString(Calendar cal){
		
		// Gives e.g. 1993-03-29.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	    return sdf.format(cal.getTime());
	}
	
	public static int ageFromCalendar(Calendar cal){
		
		Date oldDate = cal.getTime(); // oldDate e.g. Mon Mar 29 00:00:00 GMT-07:00 1993
		// Counts calendar years only. Someone born in December of year Y is counted as 17
		// throughout January of Y+17, while only 16 full years have passed.
		int oldYear = cal.get(Calendar.YEAR); // 1993
		Date now = new Date();
		cal.setTime(now);
		int nowYear = cal.get(Calendar.YEAR);
		// Restores the caller's Calendar after it was borrowed for the current year.
		cal.setTime(oldDate);
		return nowYear - oldYear;
		
	}
	
	public static int ageFromMilliseconds(long millis){
		
		Calendar tempCal = Calendar.getInstance();
		tempCal.setTime(new Date(millis));
		return ageFromCalendar(tempCal);
	}
	/**
	 * Create the share url for the selected movella
	 * @return string
	 */
	public static String buildShareMovellaURL(String id){
		 
		String constructed_url = "http://www.valmelio.com/book/read/" + id;
		return constructed_url;
	}
	
	/**
	 * Returns a String consisting of 16 random letters or numbers
	 * @return
	 */
	public static String randomString(){
		
		Random rnd = new Random();
		
		String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	    StringBuilder sb = new StringBuilder(16);
	    // Draws 16 characters from 36 uppercase letters and digits, with a fresh Random on each
	    // call.
	    for (int i = 0; i < 16; i++)
	       sb.append(AB.charAt(rnd.nextInt(AB.length())));
	    return sb.toString();
	}
	/**
	 * Returns a bitmap from a byte array.
	 * 
	 * @param byteArrayToBeConvertedIntoBitMap
	 * @return
	 */
	public static Bitmap convertByteArrayToBitmap(byte[] byteArrayToBeConvertedIntoBitMap)
	{
	// decodeByteArray returns null for data it cannot decode. A null array throws here.
	Bitmap bitMapImage = BitmapFactory.decodeByteArray(byteArrayToBeConvertedIntoBitMap, 0,byteArrayToBeConvertedIntoBitMap.length);
	return bitMapImage;
	}
	
	/** Returns true if user is following specific users id 
	 * 
	 * @param userb
	 * @return
	 */
	public static boolean IsUserFollowing(ArrayList<UserFollowing> userb, String users_simple_id){
		
		boolean is_fan = false;
			
		for (int i=0; i< userb.size(); i++){
			
			if(userb.get(i) != null){
				
				if(userb.get(i).getId() != null){

					// Null entries and null ids are skipped. A match also needs isFan, and a null
					// users_simple_id throws as soon as an entry has an id.
					if (users_simple_id.equals(userb.get(i).getId()) && userb.get(i).getAttr().isFan() ){
						
						is_fan=true;
						break;
					}
				}
			}
			
		}
		
		return is_fan;
		
		
	}

}
