package com.brarotec.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The oldest settings record, kept in the "SETTINGS_PERSISTENCE" preferences; BraroTecRMS copies
 * it once into AppSettings and removes the "AppSettings" marker key.
 */
public class LegacySettings {

    public long uid = 0;
    public String email = "";
    public byte[] cookie = new byte[16];
    public String password = "";

    public static LegacySettings read(SharedPreferences prefs, Context context) {
        LegacySettings settings = new LegacySettings();
        settings.uid = prefs.getLong("uid", 0);
        settings.email = prefs.getString("email", "");
        settings.password = prefs.getString("password", "");
        String cookie = prefs.getString("cookie", "");
        if (cookie.length() > 0) {
            settings.cookie = cookie.getBytes();
        }
        return settings;
    }
}
