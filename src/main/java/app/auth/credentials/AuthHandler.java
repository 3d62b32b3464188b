package app.auth.credentials;

import android.content.Context;

/**
 * Verifies the phone-login token that the welcome flow gets from AccountKit (the application
 * implements it). verifyToken returns true when a missing token should restart the phone login.
 */
public interface AuthHandler {
    boolean verifyToken(Context context, String token, AuthCallback callback);

    boolean verifyTokenWithSecret(Context context, String token, String secret, AuthCallback callback);
}
