// Stand-in for Facebook's SDK, a sign-in service these machines can't reach (see FacebookIdentity).
package com.facebook;

import android.content.Context;

public class FacebookSdk {

    private static boolean initialized = false;

    public static synchronized void sdkInitialize(Context context) {
        initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
