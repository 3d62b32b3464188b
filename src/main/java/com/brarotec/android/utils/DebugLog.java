package com.brarotec.android.utils;

import android.util.Log;

/**
 * Debug output of the older screens.
 */
public class DebugLog {

    public static void print(boolean value) {
        Log.d("BraroTec", String.valueOf(value));
    }
}
