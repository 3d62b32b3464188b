/*
 * Sets up process-wide state when the app process starts and hands it to activities through getRms
 * and getApiClient. onCreate works in a fixed order. It installs crash logging, creates the
 * BraroTecRMS store and publishes it through StateHolder with the application and a ServiceHelper.
 * It then builds the ApiClient on the store and initializes the call, SMS, startup and session
 * helpers with this context. It also reads the installed version name and, on a first run,
 * requests a launcher shortcut and deletes the raw contacts of the app's sync account.
 */
package com.brarotec.android;

import app.config.UiManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import app.util.CrashLogger;

import com.brarotec.android.service.IncomingSMSReceiver;
import com.brarotec.android.service.ServiceHelper;
import com.brarotec.android.utils.StartupHelper;
import com.brarotec.android.voipcall.BraroTecVoIPCallScreen;

import java.util.Vector;

public class BraroTec extends Application {

    public final static String LOG_PREFIX = "BraroTec: ";

    private BraroTecRMS rms = null;
    private ApiClient dataStore = null;
    private ServiceHelper serviceHelper = null;

    private CrashLogger.CrashHandler crashHandler = null;

    /**
     * Static so any class can read it without a context; it starts as "1.0" and onCreate replaces
     * it with the package's versionName, keeping the old value if the package lookup fails.
     */
    public static String appVersion = "1.0";


    Thread.UncaughtExceptionHandler defaultExceptionHandler = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // Crash Handler
        CrashLogger.install();
        // Read after CrashLogger.install(), so both fields hold what install leaves behind rather
        // than what CrashLogger held before.
        crashHandler = CrashLogger.crashHandler;
        defaultExceptionHandler = CrashLogger.getPreviousHandler();

        // Only API levels 9 and 10 (above FROYO, below HONEYCOMB) get the Sherlock light theme
        // here; other levels keep the theme set elsewhere.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            setTheme(R.style.Theme_Sherlock_Light);
        }

        Log.d("BraroTec", "Starting BraroTec Application");

        StateHolder.setApplication(this);

        // The store is created and published before anything uses it: the crash user id is read
        // from it and the ApiClient is built on it.
        rms = new BraroTecRMS(this);
        StateHolder.setRms(rms);
        // Any failure while reading the UID is swallowed so startup goes on without a crash user
        // id.
        try {
            CrashLogger.setUserId(rms.getUID());
        } catch (Exception e) {
        }
        this.setDataStore(new ApiClient(rms, this));

        serviceHelper = new ServiceHelper(this);
        StateHolder.setServiceHelper(serviceHelper);

        CallActionHelper.init(this);
        IncomingSMSReceiver.initialize(this);
        CallStatusUtil.init(this);
        StartupHelper.init(this);
        CallSession.init(this);

        PackageManager pm = getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo("com.brarotec.android", 0);
            appVersion = pi.versionName;
        } catch (NameNotFoundException e) {
        }

        if (rms.isFirstApplicationRun()) {
            createLauncherShortcut();
            removeRawContacts();
        }

        BraroTecVoIPCallScreen.cancelNotification(this);
        
        // Initialized after every helper above and released again in onTerminate.
        UiManager.getInstance().init(this);
    }

    /**
     * Broadcasts a request for a home screen shortcut to the splash screen.
     */
    private void createLauncherShortcut() {

        // The inner intent is what the shortcut launches: a MAIN/LAUNCHER start in a new task with
        // the task reset flag set.
        final Intent shortcutIntent = new Intent();
        ApplicationInfo applicationInfo = getApplicationContext().getApplicationInfo();
        shortcutIntent.setClassName(applicationInfo.packageName,
                SplashScreen.class.getSimpleName());
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent
                .addCategory(Intent.CATEGORY_LAUNCHER);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // The outer intent wraps the inner one and adds the shortcut label, taken from the app's
        // label resource, and the app icon.
        final Intent actualShortcutIntent = new Intent();
        actualShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        actualShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                getResources().getString(applicationInfo.labelRes));
        actualShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(
                        getApplicationContext(),
                        applicationInfo.icon));
        actualShortcutIntent.setAction(Intent.ACTION_CREATE_SHORTCUT);
        getApplicationContext().sendBroadcast(actualShortcutIntent);
    }

    /**
     * Removes all raw contacts of the BraroTec sync account.
     */
    private void removeRawContacts() {
        // CALLER_IS_SYNCADAPTER=true makes the provider delete the rows outright instead of only
        // flagging them as deleted for a later sync.
        Uri rawContactsUri = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        String where = RawContacts.ACCOUNT_NAME + " = ? AND " + RawContacts.ACCOUNT_TYPE + " = ?";
        String[] params = new String[]{"BraroTec", "com.brarotec.android"};
        getContentResolver().delete(rawContactsUri, where, params);
    }

    @Override
    public void onTerminate() {
        // Android does not call onTerminate on production devices, so this release only runs in
        // emulated process environments.
        UiManager.getInstance().release();
        super.onTerminate();
    }

    public final BraroTecRMS getRms() {
        return rms;
    }

    private void setDataStore(ApiClient dataStore) {
        this.dataStore = dataStore;
    }

    /** The older version's API front (named apart from MainApplication.getDataStore, the settings). */
    public final ApiClient getApiClient() {
        return dataStore;
    }

    /**
     * Removes profile rows in two steps: a query collects the distinct raw contact ids and data
     * row ids, then one delete per table removes them by id list.
     */
    private void deleteProfileData() {
        ContentResolver resolver = this.getContentResolver();
        String[] PROJECTION = new String[]{
            Data.CONTACT_ID,
            Data.DATA1,
            Data.DATA6,
            Data.DATA4,
            Data.DATA2,
            Data.DATA5,
            Data._ID,
            Data.RAW_CONTACT_ID
        };

        String where = Data.IN_VISIBLE_GROUP + " = '0' AND " + Data.MIMETYPE + " = ?";
        String[] params = new String[]{"vnd.android.cursor.item/vnd.brarotec.profile"};
        String order = Data.CONTACT_ID + " ASC";

        Uri dataUri = Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        Cursor c = resolver.query(dataUri, PROJECTION, where, params, order);

        long rawId = 0, dataId = 0;
        Vector<Long> vsRaw = new Vector<Long>(0), vsData = new Vector<Long>(0);
        // Stops when the cursor runs out or is already closed; Vector.contains keeps each id once
        // even when several rows share a raw contact.
        while (!c.isClosed() && c.moveToNext()) {
            rawId = c.getLong(c.getColumnIndex(Data.RAW_CONTACT_ID));
            dataId = c.getLong(c.getColumnIndex(Data._ID));

            if (!vsData.contains(dataId)) {
                vsData.add(dataId);
            }
            if (!vsRaw.contains(rawId)) {
                vsRaw.add(rawId);
            }
        }
        c.close();

        String ids = "";
        // Joins the ids with commas and no trailing comma: raw ids 5, 5, 7 are collected as [5, 7]
        // and give "5,7".
        for (int i = 0; i < vsRaw.size(); ++i) {
            ids = ids + vsRaw.elementAt(i).toString() + (i < (vsRaw.size() - 1) ? "," : "");
        }
        String dids = "";
        for (int i = 0; i < vsData.size(); ++i) {
            dids = dids + vsData.elementAt(i).toString() + (i < (vsData.size() - 1) ? "," : "");
        }

        // Raw contacts go first, limited to the app's account and the collected ids; then the
        // profile data rows with the collected data ids go.
        Uri rawContactUri = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        where = RawContacts.ACCOUNT_NAME + " = ? AND " + RawContacts.ACCOUNT_TYPE + " = ?" + " AND " + RawContacts._ID + " IN (" + ids + ")";
        resolver.delete(rawContactUri, where, new String[]{"BraroTec", "com.brarotec.android"});

        where = Data.MIMETYPE + " = ?" + " AND " + Data._ID + " IN (" + dids + ")";
        resolver.delete(dataUri, where, new String[]{"vnd.android.cursor.item/vnd.brarotec.profile"});
    }
}
