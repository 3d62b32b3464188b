package com.brarotec.android.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.brarotec.android.BraroTec;
import com.brarotec.android.service.BraroTecServices;

/**
 * Starts the older version's service and keeps per-user start-up data: the unread badge count of
 * the home grid and the contact sync mark. Screens observe getContentUri for changes.
 */
public class StartupHelper implements ContentUriProvider {

    public static final String AUTHORITY = "com.brarotec.android.startup";

    private static StartupHelper instance = null;
    private final Context context;
    private int uid = 0;

    private StartupHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized StartupHelper getInstance(Context context) {
        if (instance == null) {
            instance = new StartupHelper(context);
        }
        return instance;
    }

    public static void init(BraroTec app) {
        getInstance(app);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("STARTUP_PERSISTENCE", Context.MODE_PRIVATE);
    }

    /** Starts BraroTecServices, which brings up the engine. */
    public void start() {
        context.startService(new Intent(context, BraroTecServices.class));
    }

    /** Opens the data of the signed-in user. */
    public void openUser(int userId) {
        uid = userId;
    }

    /** Closes the user's data when the service stops. */
    public void closeUser() {
        uid = 0;
    }

    /** Unread messages of the user, shown as the home grid's badge. */
    public int getBadgeCount(int userId) {
        return prefs().getInt("badge_" + userId, 0);
    }

    /** Clears the contact sync mark of the user so the next sync is a full one. */
    public void resetContactSync(int userId) {
        prefs().edit().remove("contactsync_" + userId).commit();
        context.getContentResolver().notifyChange(getContentUri(userId, null), null);
    }

    @Override
    public Uri getContentUri(int userId, String path) {
        Uri uri = Uri.parse("content://" + AUTHORITY + "/" + userId);
        return (path == null) ? uri : Uri.withAppendedPath(uri, path);
    }
}
