package com.brarotec.android.utils;

import android.os.SystemClock;

/**
 * Records when the older screens last went through a lifecycle step or drew a view.
 */
public class ActivityStateTracker {

    private static long lastActivity = 0;
    private static long lastView = 0;

    public static void track() {
        lastActivity = SystemClock.elapsedRealtime();
    }

    public static void trackView() {
        lastView = SystemClock.elapsedRealtime();
    }

    public static void update() {
        track();
        trackView();
    }
}
