/*
 * Signs a user in with Facebook and hands the profile to LoginAsync. The button asks for
 * public_profile and email. A successful login starts an asynchronous Graph "me" request. Its
 * callback copies the name, email, user id and token string into the inherited fields, sets
 * useFacebook, and starts LoginAsync. The e-mail button opens StandardLogin instead. Facebook's
 * result comes back through onActivityResult and must be forwarded to the callback manager, or the
 * registered callback never runs.
 */
package com.valmelio.fanfiction.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.valmelio.fanfiction.R;
import com.valmelio.fanfiction.utils.Helper;

import org.json.JSONObject;

/**
 * The log in screen the drawer opens: Facebook log in, or a button to StandardLogin for e-mail.
 * A Facebook account that the web service doesn't know yet is signed up by LoginAsync.
 */
public class FacebookLogin extends LoginActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialized and the callback manager created before the layout is inflated
        // and the button is registered with this same manager.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        setContentView(R.layout.facebook_login);

        loginButton = (LoginButton) findViewById(R.id.facebook_login_button);
        loginButton.setReadPermissions("public_profile", "email");
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                final AccessToken token = loginResult.getAccessToken();
                GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject me, GraphResponse response) {
                        facebookID = token.getUserId();
                        facebookAccessToken = token.getToken();
                        // optString returns an empty string rather than throwing when the response
                        // lacks the field, so a missing email becomes "".
                        usernameData = me.optString("name");
                        emailData = me.optString("email");
                        useFacebook = true;
                        // This runs only once the Graph response has arrived, so the fields above
                        // already hold the profile when LoginAsync starts.
                        new LoginAsync().execute(getBaseContext());
                    }
                });
                // executeAsync returns at once; onCompleted runs later with the response.
                request.executeAsync();
            }

            // A cancelled login does nothing and leaves the user on this screen.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                // Every Facebook error is reported as the same connection error toast.
                Helper.showToastShort(getBaseContext(), getText(R.string.error_check_connection).toString());
            }
        });

        findViewById(R.id.email_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FacebookLogin.this, StandardLogin.class));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the FacebookCallback above never receives the login result.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
