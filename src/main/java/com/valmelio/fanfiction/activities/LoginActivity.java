/*
 * Base for login screens: subclasses fill the email, password, Facebook and birth-date fields,
 * then start LoginAsync or RegisterAsync, which post them through Connection. A successful login
 * stores the token and expiry on User, fetches and parses the user JSON with Gson, saves it to
 * preferences and restarts at MainActivity with a cleared task. With Facebook, a failed login
 * starts RegisterAsync, and a successful registration starts LoginAsync again; email failures show
 * a toast chosen by errorCode. The error, errorCode and urlAction fields are written on the
 * background thread and read in onPostExecute.
 */
package com.valmelio.fanfiction.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.facebook.login.widget.LoginButton;
import com.google.gson.Gson;
import com.valmelio.fanfiction.R;
import com.valmelio.fanfiction.reference_objects.User;
import com.valmelio.fanfiction.utils.Connection;
import com.valmelio.fanfiction.utils.Helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends DrawerBarActivity {

    protected LoginButton loginButton;
    protected Calendar datePickerCalendar;
    protected String usernameData;
    protected String emailData;
    protected String passwordData;
    protected String facebookID;
    protected String facebookAccessToken;
    /**
     * Overwritten by each task with the endpoint it posts to.
     */
    protected String urlAction = "";
    protected boolean error = false;
    protected boolean useFacebook = false;
    protected boolean newsletter_check;
    /**
     * Stays -1 until a server response carries a code, and -1 falls to the default toast in both
     * switches.
     */
    protected int errorCode = -1;
    protected SharedPreferences preferences;


    public LoginActivity() {
        super();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts at the current time and is sent as the birth date by email registration, so any
        // date picker must update this object.
        datePickerCalendar = Calendar.getInstance();

    }

    @Override
    public void onStart() {
        super.onStart();
        super.startAnalytics("login");
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        setDrawerBackArrow();
        getSupportActionBar().setTitle("Log In");
        searchView.clearFocus();
        searchView.setVisibility(View.GONE);
        searchItem.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);

    }


    /**
     * Registration task; a success is followed by a login with the same fields.
     */
    protected class RegisterAsync extends AsyncTask<Context, Integer, String> {
        @Override
        protected String doInBackground(Context... params) {
            String result = "";
            try {
                // The capacity 2 is only an initial size; each branch adds five or six pairs.
                List<NameValuePair> registerData = new ArrayList<>(2);
                // Facebook signup sends the Facebook id and token and always asks for the mailing
                // list. Email signup sends the password, the birth date and the user's newsletter
                // choice as "true" or "false".
                if (useFacebook) {
                    urlAction = "user/signupfb";
                    registerData.add(new BasicNameValuePair("name", usernameData));
                    registerData.add(new BasicNameValuePair("email", emailData));
                    registerData.add(new BasicNameValuePair("facebookid", facebookID));
                    registerData.add(new BasicNameValuePair("accesstoken", facebookAccessToken));
                    registerData.add(new BasicNameValuePair("mailinglist", "true"));
                } else {
                    urlAction = "user/signup";
                    registerData.add(new BasicNameValuePair("name", usernameData));
                    registerData.add(new BasicNameValuePair("email", emailData));
                    registerData.add(new BasicNameValuePair("pwd", passwordData));
                    String weirdBirthDate = Helper.fromCalendarToWeirdString(datePickerCalendar);
                    registerData.add(new BasicNameValuePair("birthDate", weirdBirthDate));
                    registerData.add(new BasicNameValuePair("mailinglist", newsletter_check + ""));
                }

                registerData.add(new BasicNameValuePair("device", "android"));

                result = Connection.post(urlAction, registerData);

                Helper.Log(result);

                // A response carrying an error code means the signup failed
                try {
                    JSONObject completeResponse = new JSONObject(result);
                    // A body that does not parse as an object with an integer "code" throws and
                    // counts as success. For example {"code":4} sets errorCode 4 and error true,
                    // and clears the result.
                    errorCode = completeResponse.getInt("code");
                    error = true;
                    result = "";

                } catch (JSONException e) {
                    error = false;

                }

            } catch (Exception e) {
                e.printStackTrace();
                // On a network or other failure errorCode is left unchanged, so the toast is
                // chosen by whatever code was stored earlier.
                error = true;
                result = "";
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


            // An empty result also counts as failure. Codes 0, 4 and 10 have their own messages;
            // anything else, -1 included, reuses the code-0 message.
            if (error || result.length() <= 0) {
                switch (errorCode) {
                    case 0:
                        Helper.showToastShort(getBaseContext(), getText(R.string.errorcode0).toString());
                        break;
                    case 4:
                        Helper.showToastShort(getBaseContext(), getText(R.string.errorcode4).toString());
                        break;

                    case 10:
                        Helper.showToastShort(getBaseContext(), getText(R.string.errorcode10).toString());
                        break;

                    default:
                        Helper.showToastShort(getBaseContext(), getText(R.string.errorcode0).toString());
                        break;
                }
            } else {
                Log.v("LoginActivity", "facebook_start_again_facebook_login");
                // Signing in right after registration reuses the same email, password or Facebook
                // fields.
                LoginAsync newTask = new LoginAsync();
                newTask.execute(getBaseContext());
            }

        }

    }

    /**
     * Login task; its result is the parsed User, or null on any failure.
     */
    protected class LoginAsync extends AsyncTask<Context, Integer, User> {
        @Override
        protected User doInBackground(Context... params) {
            User user = null;
            try {
                List<NameValuePair> loginData = new ArrayList<>(2);
                if (useFacebook) {
                    Log.v("LoginActivity", "facebook_login  enter");

                    urlAction = "auth/loginfb";
                    loginData.add(new BasicNameValuePair("facebookid", facebookID));
                    loginData.add(new BasicNameValuePair("device", "Android"));
                    loginData.add(new BasicNameValuePair("accesstoken", facebookAccessToken));
                } else {
                    urlAction = "auth/login";
                    loginData.add(new BasicNameValuePair("userName", emailData));
                    loginData.add(new BasicNameValuePair("pwd", passwordData));
                    loginData.add(new BasicNameValuePair("device", "Android"));
                }

                // A body that is not a JSON object throws here; the outer catch then sets error
                // and returns null.
                String response = Connection.post(urlAction, loginData);
                JSONObject completeResponse = new JSONObject(response);
                String userResponse;
                try {
                    String userID = completeResponse.getString("userId");
                    String token = completeResponse.getString("token");
                    // expireDate is read as epoch milliseconds through a cast to long.
                    Date expire = new Date((long) completeResponse.get("expireDate"));
                    // Token and expiry are stored on User before the profile request is made.
                    User.setToken(token);
                    User.setExpire(expire);
                    userResponse = Connection.get("user/" + userID);
                    Gson valmelioGson = new Gson();
                    user = valmelioGson.fromJson(userResponse, User.class);


                    // Persisted before returning, so the saved session exists even before
                    // onPostExecute marks the user logged in.
                    saveUser(userResponse, token, expire);

                    error = false;
                } catch (JSONException e) {
                    Helper.Log("LOGIN JSON EXCEPTION: " + completeResponse);
                    e.printStackTrace();

                    // A response without the login fields is read for its error code; if "code" is
                    // missing too, getInt throws to the outer catch.
                    errorCode = completeResponse.getInt("code");
                    error = true;
                }

            } catch (Exception e) {
                Helper.Log("LOGIN EXCEPTION");
                e.printStackTrace();
                error = true;
            }


            return user;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Helper.showToastShort(getBaseContext(), getText(R.string.login_wait).toString());
        }

        @Override
        protected void onPostExecute(User result) {
            super.onPostExecute(result);

            // Success needs both a parsed user and no error flag. The user becomes current and
            // logged in before MainActivity starts.
            if (result != null && !error) {
                Log.v("LoginActivity", "facebook_postExecute  no errors");
                User.setCurrentUser(result);
                User.setLoggedIn(true);

                Helper.showToastShort(getBaseContext(), getText(R.string.loggedin_msg).toString());
                Intent intent = new Intent(getBaseContext(), MainActivity.class);
                // NEW_TASK is needed because the start goes through the base context, not an
                // activity. CLEAR_TASK drops the login screens from the back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                getBaseContext().startActivity(intent);


            } else if (useFacebook) {
                // Any Facebook login failure, whatever its code, is treated as an unknown account
                // and starts registration.
                Log.v("LoginActivity", "facebook_postExecute  errors start registration");
                RegisterAsync task = new RegisterAsync();
                task.execute();
            } else {
                // Email login: codes 1, 4 and 7 have their own messages, and anything else reuses
                // the code-1 message.
                switch (errorCode) {
                    case 1:
                        Helper.showToastShort(getBaseContext(), getText(R.string.errorcode1).toString());
                        break;
                    case 4:
                        Helper.showToastShort(getBaseContext(), getText(R.string.errorcode4).toString());
                        break;
                    case 7:
                        Helper.showToastShort(getBaseContext(), getText(R.string.errorcode7).toString());
                        break;
                    default:
                        Helper.showToastShort(getBaseContext(), getText(R.string.errorcode1).toString());
                        break;
                }
            }
        }

    }

    /**
     * Writes the raw user JSON, the token and the expiry in epoch milliseconds under three keys,
     * each with its own synchronous commit. It is called from doInBackground, so the commits run
     * off the main thread.
     */
    private void saveUser(String userResponse, String token, Date expire) {
        preferences = getSharedPreferences(Helper.PREF_FILE, Context.MODE_PRIVATE);
        preferences.edit().putString("userJSON", userResponse).commit();
        preferences.edit().putString("userTOKEN", token).commit();
        preferences.edit().putLong("userEXPIRE", expire.getTime()).commit();
    }


}
