/*
 * Captures the "referrer" extra from an incoming broadcast into a static field that other code
 * reads through static getters. A separate static parser turns such an encoded string into a
 * key/value map.
 */
package com.brarotec.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class ReferrerReceiver extends BroadcastReceiver {

    public static final String TAG = "ReferrerReceiver";

    public static String referrer;
    public static Map<String, String> referrerParams;


    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle extras = intent.getExtras();
        // A broadcast with no extras leaves the stored referrer unchanged.
        if (extras == null) return;

        referrer = extras.getString("referrer");
        Logger.buffer("Referrer is: ").append(referrer).toString();
    }


    public static String getReferrer() { return referrer; }

    public static String getReferrerParam(String key)
    {
        // Returns null both when no map has been set and when the key is absent.
        return (referrerParams == null) ? null : referrerParams.get(key);
    }

    /**
     * Parse the referrer string.
     *
     * Expects URL-encoded key%3Dvalue pairs separated by %26.
     *
     * @param referrer Referrer string to parse
     */
    public static Map<String, String> parseReferrer(String referrer)
    {
        String[] params = referrer.split("%26");
        Map<String, String> p = new HashMap<>();

        for (String param : params) {
            // The limit of -1 keeps a trailing empty value, so "a%3D1%26b%3D" gives {a=1, b=""}. A
            // pair without %3D is skipped, and a repeated key keeps its last value.
            String[] kv = param.split("%3D", -1);
            if (kv.length < 2) continue;
            p.put(kv[0], kv[1]);
        }

        return p;
    }
}
