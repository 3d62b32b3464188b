// Stand-in for com.facebook.AccessToken of the Facebook Android SDK (sign-in service, not rebuilt):
// holds the token string a login hands back.
package com.facebook;

public class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
