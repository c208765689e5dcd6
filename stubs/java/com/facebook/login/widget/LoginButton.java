// Stand-in for Facebook's SDK: a tap signs in the local identity (FacebookIdentity) with a made-up
// token, or reports an error when no identity is set. No network call, no key.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookIdentity;
import com.facebook.login.LoginResult;

import java.util.UUID;

public class LoginButton extends Button {

    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String id = FacebookIdentity.get("id");
                if (callback == null) {
                    return;
                }
                if (id == null || id.isEmpty()) {
                    callback.onError(new FacebookException("no Facebook identity is set on this machine"));
                } else {
                    callback.onSuccess(new LoginResult(new AccessToken("local-" + UUID.randomUUID(), id)));
                }
            }
        });
    }

    public void setReadPermissions(String... permissions) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }
}
