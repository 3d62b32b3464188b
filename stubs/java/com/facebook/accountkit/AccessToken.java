// Stand-in for Facebook AccountKit's access token (sign-in service, not rebuilt): holds the token
// string the stand-in login screen issues.
package com.facebook.accountkit;

public class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
