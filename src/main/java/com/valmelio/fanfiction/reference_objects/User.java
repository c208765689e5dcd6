/*
 * Holds one user's profile fields, plus static session state that the whole process shares: the
 * current user, a cached picture bitmap, a token, an expiry date and a logged-in flag. logout
 * resets all of that state, blanks the matching entries in shared preferences, signs out of
 * Facebook if its SDK is initialized, and then starts MainActivity and shows a toast. getLocale
 * reads the static state to choose one of four supported languages. getBirthdatelong turns the
 * stored birth date text into milliseconds.
 */
package com.valmelio.fanfiction.reference_objects;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.valmelio.fanfiction.R;
import com.valmelio.fanfiction.activities.MainActivity;
import com.valmelio.fanfiction.utils.Helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class User {

    /**
     * A single static slot, so the whole process has only one current user at a time; the static
     * fields are not synchronized.
     */
    private static User currentUser = null;

    public static User getCurrentUser() {
        return currentUser;
    }

    /**
     * Clears the cached picture so that a bitmap from a previous user is not shown for the new
     * one; this does not change loggedIn or the token.
     */
    public static void setCurrentUser(User currentUser) {
        User.currentUser = currentUser;
        userPicture = null;
    }

    private static Bitmap userPicture;

    public static Bitmap getUserPicture() {
        return userPicture;
    }

    public static void setUserPicture(Bitmap picture) {
        userPicture = picture;
    }

    /**
     * The token is empty until it is set, and logout puts it back to empty; expire is null in the
     * same states.
     */
    private static String token = "";
    private static Date expire;
    /**
     * loggedIn is kept separately from currentUser; getLocale calls getCurrentUser().getLang()
     * when this is true, so it throws if loggedIn is true while currentUser is null.
     */
    private static boolean loggedIn = false;

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    public static void setLoggedIn(boolean _loggedIn) {
        loggedIn = _loggedIn;
    }

    public static String getToken() {
        return token;
    }

    public static void setToken(String token) {
        User.token = token;
    }

    public static Date getExpire() {
        return expire;
    }

    public static void setExpire(Date expire) {
        User.expire = expire;
    }

    private String id;

    public void setBirthdate(String birthDate) {
        this.birthDate = birthDate;
    }

    public void setLastOnline(long lastOnline) {
        this.lastOnline = lastOnline;
    }

    public void setMemberSince(long memberSince) {
        this.memberSince = memberSince;
    }

    private String displayname;
    private String country;
    private String description;
    private String gender;
    private String lang;
    private String picture;
    private String birthDate;
    private long lastOnline;
    private long memberSince;
    private int comments;
    private int followers;
    private int publishedValmelio;
    private int favourites;
    private int following;

    //******************************************************************************************************//
    // PUBLIC
    //******************************************************************************************************//

    public static void logout(Context context) {
        // The static state is cleared first, then the stored preferences, then Facebook, and only
        // then is MainActivity started, so the new screen sees a logged-out state.
        User.setCurrentUser(null);
        User.setToken("");
        User.setExpire(null);
        User.setLoggedIn(false);
        User.userPicture = null;

        //delete data from shared preferences
        SharedPreferences prefs = context.getSharedPreferences(Helper.PREF_FILE, Context.MODE_PRIVATE);
        // Each write opens its own editor and calls commit, which writes to disk synchronously;
        // the entries are overwritten with "" and -1L rather than removed.
        prefs.edit().putString("userJSON", "").commit();
        prefs.edit().putString("userTOKEN", "").commit();
        prefs.edit().putLong("userEXPIRE", -1L).commit();

        //if facebook is initialized, logout facebook
        if (FacebookSdk.isInitialized()) {
            LoginManager lm = LoginManager.getInstance();
            // Guarding against a null LoginManager keeps logout from failing when Facebook has no
            // login instance.
            if (lm != null)
                lm.logOut();
        }

        //go back to HomePage
        Intent mainIntent = new Intent(context, MainActivity.class);
        // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a Context that
        // is not an Activity, and logout accepts any Context.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mainIntent);

        //show toast
        Helper.showToastShort(context, context.getText(R.string.post_logout).toString());
    }

    /**
     * Returns the chosen string as it is, not lower-cased: a logged-in user with lang "DA" gets
     * "DA", while an anonymous locale of "fr" becomes "en". The fallback value must be non-null
     * here, because equalsIgnoreCase is called on it.
     */
    public static String getLocale() {
        String returnLocale;
        //use the user's language if supported (en, da, es, pt), otherwise English
        if (User.isLoggedIn() && User.getCurrentUser().getLang() != null) {
            returnLocale = User.getCurrentUser().getLang();
        } else {
            returnLocale = Helper.anonymousLocale;
        }
        if (!(returnLocale.equalsIgnoreCase("en")
                || returnLocale.equalsIgnoreCase("da")
                || returnLocale.equalsIgnoreCase("es")
                || returnLocale.equalsIgnoreCase("pt")))
            returnLocale = "en";
        return returnLocale;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getDisplayname() {
        return displayname;
    }

    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public long getLastOnline() {
        return lastOnline;
    }

    public long getMemberSince() {
        return memberSince;
    }

    public int getComments() {
        return comments;
    }

    public void setComments(int comments) {
        this.comments = comments;
    }

    public int getFollowers() {
        return followers;
    }

    public void setFollowers(int followers) {
        this.followers = followers;
    }

    public int getPublishedValmelio() {
        return publishedValmelio;
    }

    public void setPublishedValmelio(int publishedValmelio) {
        this.publishedValmelio = publishedValmelio;
    }

    public int getFavourites() {
        return favourites;
    }

    public void setFavourites(int favourites) {
        this.favourites = favourites;
    }

    public int getFollowing() {
        return following;
    }

    public void setFollowing(int following) {
        this.following = following;
    }

    /**
     * Parses birthDate as "yyyy-MM-dd" in the default time zone and returns epoch milliseconds;
     * for example, "2000-01-31" gives local midnight on that day. The default lenient parsing
     * rolls "2000-13-01" over to 2001-01-01. Text that cannot be parsed returns 0, which is the
     * same value as the epoch itself. A null birthDate makes parse throw NullPointerException,
     * which is not caught here.
     */
    public long getBirthdatelong() {
        Date tempBirth = null;
        try {
            tempBirth = new SimpleDateFormat("yyyy-MM-dd").parse(getBirthDate());
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
        return tempBirth.getTime();
    }

}
