package com.brarotec.android;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import app.auth.credentials.AuthCallback;
import app.auth.credentials.AuthHandler;
import app.config.UiManager;
import app.callaudio.NetworkStateReceiver;
import app.contacts.ContactsManager;
import app.gcm.GcmHelper;
import app.session.SettingsManager;
import app.session.SettingsStore;
import app.util.AppUtils;
import app.util.CrashLogger;
import app.util.PhoneUtils;

import com.brarotec.android.activities.StartupActivity;
import com.brarotec.android.jni.JNIAPI;
import com.brarotec.android.brarotec.BraroTecAPI;

/**
 * Holds the process-wide services in static fields, which stay null until onCreate and
 * initServices have run.
 */
public class MainApplication extends BraroTec implements AuthHandler {
    public static final String TAG = "MainApplication";
    public static String appVersion = "0.0";
    public static Context appContext;
    public static PackageManager pMgr;
    public static SettingsStore settings;
    public static SettingsManager dataStore;
    public static BraroTecAPI api_helper;
    public static PhoneUtils helper;
    public ContactsManager manager = null;
    public ServiceConnection serviceConnection = null;

    public static MainApplication instance;
    /**
     * Android builds the Application before any activity, so getInstance() is non-null from the
     * first activity on.
     */
    public MainApplication() {
        // Assign the common instance of the application
        // invoked as the first class in this application.
        instance = this;
    }

    public static BraroTecAPI getBraroTecApi() {
        return api_helper;
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static MainApplication getInstance() {
        return instance;
    }

    public static PackageManager getPackageMgr() {
        return pMgr;
    }

    public static SettingsManager getDataStore() {
        return dataStore;
    }

    public static SettingsStore getSettings() {
        return settings;
    }

    /**
     * Asks the launcher through the legacy install-shortcut broadcast. "duplicate" false asks it
     * not to add a second icon.
     */
    public void createShortcut() {

        ApplicationInfo appInfo = getApplicationContext().getApplicationInfo();

        Intent shortcutIntent = new Intent(getApplicationContext(), StartupActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);

        Intent addIntent = new Intent();
        addIntent
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                getResources().getString(appInfo.labelRes));
        addIntent.putExtra("duplicate", false);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource
                .fromContext(getApplicationContext(),
                        appInfo.icon));
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        getApplicationContext().sendBroadcast(addIntent);
    }

    /**
     * Runs once in a process, at the end of onCreate or from the launcher once it has its
     * permissions, since every service is built from appContext. The order matters:
     * dataStore takes settings, and BraroTecAPI takes both plus the JNI wrapper.
     */
    public void initServices() {

        settings = new SettingsStore(appContext);
        dataStore = new SettingsManager(appContext, settings);

        manager = new ContactsManager(appContext);
        helper = new PhoneUtils(appContext);

        JNIAPI jniAPI = new JNIAPI(settings);
        api_helper = new BraroTecAPI(settings, dataStore, jniAPI);

        // Only with a stored cookie is the saved country applied and then overwritten with
        // PhoneUtils' default code.
        if (!TextUtils.isEmpty(SettingsManager.getCookie())) {
            PhoneUtils.selectCountry(SettingsStore.preferences.CountryCode);
            SettingsStore.preferences.CountryCode = PhoneUtils.getDefaultCountryCode();
        }

        // A failing crash-logger init is ignored so startup continues.
        try {
            CrashLogger.init();
        } catch (Exception e) {
        }

        // The shortcut is created only on a new install, not on every launch.
        if (SettingsManager.isNewInstall())
            createShortcut();

        NetworkStateReceiver.registerReceiver(this);

        // Push messages: the token is fetched in the background and stored with SettingsManager.
        GcmHelper.registerInBackground(this);
    }

    /**
     * appContext is set once the application is attached, so receivers built before onCreate
     * (NetworkStateReceiver reads it when its class loads) find it; onCreate sets it again.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        appContext = base;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CrashLogger.install();

        pMgr = getPackageManager();
        // If the package lookup fails, appVersion stays "0.0".
        try {
            PackageInfo pi = pMgr.getPackageInfo("com.brarotec.android", 0);
            appVersion = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        appContext = getApplicationContext();
        // Android starts the process for a push, an SMS or the older screens too. Once the phone
        // permission that the services use is granted, they are built here for whichever starts
        // it; before that only the launcher builds them, after asking for its permissions.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            initServices();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }


    @Override
    public boolean verifyToken(final Context context, String token, final AuthCallback callback) {
        if (TextUtils.isEmpty(token)) {
            String myNumber = SettingsManager.getPhone();
            if (AppUtils.isBlank(myNumber) || !PhoneUtils.isValidNumber(myNumber)) {
                return true;
            }

            callback.onResult(false, 0);
            return false;
        }

        // The main screen opens once the reply, which carries the verified phone, is in the user info.
        BraroTecAPI.getInstance().send_ak_token(token, new BraroTecAPI.ResponseCallback() {
            @Override
            public void onResponse(BraroTecAPI.Response response) {
                // A refused token, or no reply, shows the phone login again.
                if (response == null || !response.result.equals("OK")) {
                    callback.onResult(false, 0);
                    return;
                }
                UiManager.getInstance().showMainActivity(context);

                callback.onResult(true, 1000);
            }
        });

        return false;
    }

    @Override
    public boolean verifyTokenWithSecret(Context context, String token, String secret, AuthCallback callback) {
        return false;
    }

}
