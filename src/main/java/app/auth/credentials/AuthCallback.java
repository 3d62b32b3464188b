package app.auth.credentials;

/**
 * Receives the outcome of an AuthHandler token check. didFinish tells whether the verification
 * is over; delay is how many milliseconds the caller waits before closing (0 at once, negative
 * stays open).
 */
public interface AuthCallback {
    void onResult(boolean didFinish, int delay);
}
