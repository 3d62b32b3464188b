// Stand-in for the Facebook Android SDK entry point (com.facebook.FacebookSdk), a sign-in service
// that is not rebuilt here. Only the member LoginFragment calls.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context;
    }
}
