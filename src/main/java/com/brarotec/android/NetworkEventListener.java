package com.brarotec.android;

/**
 * Told by GCMIntentService when the push registration changes.
 */
public interface NetworkEventListener {
    void onPushStatusChanged(boolean registered, boolean error);
}
