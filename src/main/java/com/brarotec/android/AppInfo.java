package com.brarotec.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import app.session.AppConstants;

/**
 * Version data of the older version: the settings schema version that BraroTecRMS stores and the
 * store page that UpdateActivity opens.
 */
public class AppInfo {

    public static final int schemaVersion = 1;

    public static final Uri UPDATE_URI = AppConstants.marketUri;

    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return BraroTec.appVersion;
        }
    }
}
