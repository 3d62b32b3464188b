package com.brarotec.android.utils;

/**
 * Told by CallbackRegistry when the running call fails or is dismissed (the call screen).
 */
public interface CallEventListener {
    void onCallError(int code, String message);

    void onCallDismissed();
}
