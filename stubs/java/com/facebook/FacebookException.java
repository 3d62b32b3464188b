// Stand-in for com.facebook.FacebookException of the Facebook Android SDK (sign-in service, not
// rebuilt).
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
