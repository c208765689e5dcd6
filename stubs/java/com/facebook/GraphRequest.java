// Stand-in for Facebook's SDK: the "me" request answers with the local identity's id, name and e-mail.
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    /**
     * Unlike the real SDK, which runs the request in the background, this calls the callback at
     * once on the calling thread.
     */
    public void executeAsync() {
        JSONObject me = new JSONObject();
        try {
            me.put("id", token.getUserId());
            me.put("name", FacebookIdentity.get("name"));
            me.put("email", FacebookIdentity.get("email"));
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        callback.onCompleted(me, new GraphResponse());
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
