/*
 * Exercises the sign-in flows end to end through real activities: each test clicks views, turns
 * the started intent into the next activity with follow, and then checks the static User session,
 * the shown toasts and the saved preferences. The helpers chain home, the Facebook screen and the
 * e-mail screen, pick the log in or sign up form, fill its fields and click. Server answers arrive
 * in the background, so each check after a click first waits with waitFor or toastAfterTasks. The
 * Facebook tests pass the identity through system properties, which noFacebookIdentity clears
 * after every test.
 */
package com.valmelio.fanfiction.activities;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.valmelio.fanfiction.R;
import com.valmelio.fanfiction.fragments.AuthorGeneralFragment;
import com.valmelio.fanfiction.fragments.LoginFragment;
import com.valmelio.fanfiction.reference_objects.User;
import com.valmelio.fanfiction.utils.Connection;
import com.valmelio.fanfiction.utils.Helper;

import org.junit.After;
import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Log in, sign up, Facebook log in and log out, with their error paths. */
public class LoginTest extends AppTestBase {

    /**
     * Runs after every test, so an identity set by one Facebook test never leaks into
     * facebookLogInWithoutAnIdentityFails, which relies on none being set.
     */
    @After
    public void noFacebookIdentity() {
        System.clearProperty("facebook.id");
        System.clearProperty("facebook.name");
        System.clearProperty("facebook.email");
    }

    /** Home, the drawer header's log in button, then the e-mail button: the e-mail log in screen. */
    private StandardLogin openStandardLogin() {
        MainActivity home = launchHome();
        home.header_login_button.performClick();
        // A click only records the intent to start a screen, so follow must turn it into the
        // running FacebookLogin before the e-mail button can be found.
        FacebookLogin facebook = follow(nextStarted(home), FacebookLogin.class);
        facebook.findViewById(R.id.email_login_button).performClick();
        return follow(nextStarted(facebook), StandardLogin.class);
    }

    /**
     * Both forms are LoginFragments on the same screen; a form counts as the log in one exactly
     * when it holds R.id.login_login, so is_login true picks that form and false picks the sign up
     * form. Throws when no fragment matches.
     */
    private View form(StandardLogin login, boolean is_login) {
        for (LoginFragment fragment : fragments(login, LoginFragment.class)) {
            View view = fragment.getView();
            if ((view.findViewById(R.id.login_login) != null) == is_login) return view;
        }
        throw new AssertionError("no form");
    }

    private void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /**
     * The log in form reuses the signup_email and signup_password ids for its fields.
     */
    private void logInWith(View form, String email, String password) {
        type(form, R.id.signup_email, email);
        type(form, R.id.signup_password, password);
        form.findViewById(R.id.login_login).performClick();
    }

    /**
     * Waits for a toast that differs from the one shown before the click and is not the login_wait
     * progress toast, because that toast appears first and the server's answer replaces it later.
     */
    private String toastAfterTasks() {
        String before = toast();
        waitFor(() -> toast() != null && !toast().equals(before) && !toast().equals(text(R.string.login_wait)));
        return toast();
    }

    @Test
    public void logInWithEmailAndPassword() {
        StandardLogin login = openStandardLogin();
        logInWith(form(login, true), "anna@example.com", "anna123");
        // Log in completes in the background, so the user is read only once the session flag is
        // set.
        waitFor(User::isLoggedIn);
        assertEquals("anna", User.getCurrentUser().getDisplayname());
        assertEquals(text(R.string.loggedin_msg), toast());
        Intent home = nextStarted(login);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The session is saved as JSON under userJSON in Helper.PREF_FILE, so the user's name
        // appears in it.
        assertTrue(login.getSharedPreferences(Helper.PREF_FILE, Context.MODE_PRIVATE).getString("userJSON", "").contains("anna"));

        MainActivity signedIn = follow(home, MainActivity.class);
        assertEquals(View.GONE, signedIn.header_login_button.getVisibility());
        assertEquals("anna", signedIn.header_username.getText().toString());
        signedIn.header_username.performClick();
        // Tapping the header name opens the signed-in user's own profile, id "1" for anna.
        assertEquals("1", nextStarted(signedIn).getStringExtra("USER_ID"));
    }

    @Test
    public void logInErrorsGiveToasts() {
        StandardLogin login = openStandardLogin();
        View form = form(login, true);
        // A lone space counts as empty: the fill_everything toast is read without waiting, so the
        // check happens before any request.
        logInWith(form, " ", "anna123");
        assertEquals(text(R.string.fill_everything), toast());
        logInWith(form, "anna@example.com", "wrong");
        assertEquals(text(R.string.errorcode1), toastAfterTasks());
        // An unknown e-mail address gets a different server answer, errorcode7, from a wrong
        // password, errorcode1.
        logInWith(form, "frank@example.com", "frank123");
        assertEquals(text(R.string.errorcode7), toastAfterTasks());
        // Calling startLogin directly with an empty e-mail skips the form's empty-field check and
        // reaches the server, which answers errorcode4.
        login.startLogin("", "x");
        assertEquals(text(R.string.errorcode4), toastAfterTasks());
        assertFalse(User.isLoggedIn());
    }

    private void signUpWith(View form, String name, String email, String birthdate) {
        type(form, R.id.signup_username, name);
        type(form, R.id.signup_email, email);
        type(form, R.id.signup_password, "secret1");
        type(form, R.id.signup_birthdate, birthdate);
        form.findViewById(R.id.signup_signup).performClick();
    }

    @Test
    public void signUpThenLogIn() {
        StandardLogin login = openStandardLogin();
        View form = form(login, false);
        ((CheckBox) form.findViewById(R.id.signup_mailinglist)).setChecked(true);
        // The birthdate is typed as day/month/year: 03/04/2000 is stored as 2000-04-03.
        signUpWith(form, "ivy", "ivy@example.com", "03/04/2000");
        waitFor(User::isLoggedIn);
        assertEquals("ivy", User.getCurrentUser().getDisplayname());
        assertEquals("2000-04-03", User.getCurrentUser().getBirthDate());
        // Reads the new user's record back from the server to confirm that the checked box was
        // sent as the string "true".
        assertTrue(Connection.get("user/" + User.getCurrentUser().getId()).contains("\"mailinglist\":\"true\""));
    }

    @Test
    public void signUpChecksAgeFieldsAndTakenNames() {
        StandardLogin login = openStandardLogin();
        View form = form(login, false);
        // Birthdates are derived from the current year so the test does not age: 1 January of year
        // minus 12 is refused locally, and year minus 13 passes the age check and reaches the
        // server.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        signUpWith(form, "kid", "kid@example.com", "01/01/" + (year - 12));
        assertEquals(text(R.string.too_young_error), toast());
        signUpWith(form, "kid", "kid@example.com", "");
        assertEquals(text(R.string.fill_everything), toast());
        // The name anna is taken, so the server answers errorcode10.
        signUpWith(form, "anna", "other@example.com", "01/01/" + (year - 13));
        assertEquals(text(R.string.errorcode10), toastAfterTasks());
        // Calling startRegistration directly with an empty name skips the form checks so that the
        // server's errorcode4 answer is seen.
        login.startRegistration("x@example.com", "secret1", "", Calendar.getInstance(), false);
        assertEquals(text(R.string.errorcode4), toastAfterTasks());
        assertFalse(User.isLoggedIn());
    }

    @Test
    public void facebookLogInForAKnownAndANewAccount() {
        // The id fb-1001 belongs to the existing account gina; fb-2002 is new, so a name and an
        // e-mail are also given for the account to be created.
        System.setProperty("facebook.id", "fb-1001");
        FacebookLogin facebook = start(FacebookLogin.class, null);
        facebook.findViewById(R.id.facebook_login_button).performClick();
        waitFor(User::isLoggedIn);
        assertEquals("gina", User.getCurrentUser().getDisplayname());

        // Logging out first makes the next waitFor wait for the second log in instead of passing
        // at once.
        User.logout(app);
        System.setProperty("facebook.id", "fb-2002");
        System.setProperty("facebook.name", "hana");
        System.setProperty("facebook.email", "hana@example.com");
        facebook.findViewById(R.id.facebook_login_button).performClick();
        waitFor(User::isLoggedIn);
        assertEquals("hana", User.getCurrentUser().getDisplayname());
    }

    @Test
    public void facebookLogInWithoutAnIdentityFails() {
        // No identity properties are set, so the log in fails immediately with the connection
        // toast.
        FacebookLogin facebook = start(FacebookLogin.class, null);
        facebook.findViewById(R.id.facebook_login_button).performClick();
        assertEquals(text(R.string.error_check_connection), toast());
        assertFalse(User.isLoggedIn());
    }

    @Test
    public void logOutFromTheOwnProfile() {
        logIn("ben@example.com", "ben123");
        // ben has id "2", so this is his own profile; its logout button shows only once the
        // profile has loaded, hence the wait.
        AuthorActivity own = start(AuthorActivity.class, new Intent(app, AuthorActivity.class).putExtra("USER_ID", "2"));
        View home = fragments(own, AuthorGeneralFragment.class).get(0).getView();
        waitFor(() -> home.findViewById(R.id.logout_button).getVisibility() == View.VISIBLE);
        home.findViewById(R.id.logout_button).performClick();
        assertFalse(User.isLoggedIn());
        // Logout clears the token and the saved userJSON and returns to MainActivity.
        assertEquals("", User.getToken());
        assertEquals(text(R.string.post_logout), toast());
        assertEquals("", own.getSharedPreferences(Helper.PREF_FILE, Context.MODE_PRIVATE).getString("userJSON", "x"));
        assertEquals(MainActivity.class.getName(), nextStarted(own).getComponent().getClassName());
    }
}
