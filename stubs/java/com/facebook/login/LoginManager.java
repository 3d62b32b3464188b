// Stand-in for com.facebook.login.LoginManager of the Facebook Android SDK (sign-in service, not
// rebuilt). No Facebook app or server stands behind it, so a login request is answered at once
// with an error through the registered callback; it never hands out a token.
package com.facebook.login;

import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {
    private static LoginManager instance;
    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null)
            instance = new LoginManager();
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        if (callback != null)
            callback.onError(new FacebookException("Facebook sign-in is not available on this device"));
    }
}
