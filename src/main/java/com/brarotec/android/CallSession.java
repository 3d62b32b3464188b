package com.brarotec.android;

/**
 * The messaging session of the older version: counts messages queued for the engine until the
 * session is closed at logout.
 */
public class CallSession {

    static BraroTec app = null;
    static int queuedMessages = 0;

    public static void init(BraroTec application) {
        app = application;
    }

    /** A message went to the engine's queue (the conversation screen sent it). */
    public static void onMessageQueued() {
        queuedMessages++;
    }

    public static void close() {
        queuedMessages = 0;
    }
}
