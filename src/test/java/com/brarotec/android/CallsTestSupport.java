package com.brarotec.android;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import app.RecordsTestSupport;
import app.callaudio.LocationTracker;

import com.brarotec.android.activities.StartupActivity;
import com.brarotec.android.brarotec.BraroTecAPI;
import com.brarotec.android.voip.CallService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;

import stubs.engine.Engine;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start-up for the call tests: a device with a US SIM on its home network and Wi-Fi, the app started from
 * its launcher activity and signed in to the engine stand-in.
 */
public class CallsTestSupport {

    public static Application startSignedIn(String email) {
        CallService.callbackHandler = null;
        Engine.reset();
        BraroTecAPI._instance = null;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.RECORD_AUDIO);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimOperator("310260");
        shadowOf(tm).setNetworkOperator("310260");
        // LocationTracker reports the operator of the TelephonyManager it keeps: this run's, not a former test's.
        LocationTracker.telephonyManager = tm;
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Robolectric.buildActivity(StartupActivity.class).setup();
        final BraroTecAPI.Response[] reply = new BraroTecAPI.Response[1];
        BraroTecAPI.getInstance().login("Caller", email, "secret", new BraroTecAPI.ResponseCallback() {
            @Override
            public void onResponse(BraroTecAPI.Response response) {
                reply[0] = response;
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return reply[0] != null;
            }
        });
        return app;
    }

    /** Runs the main looper until the condition holds; the engine and the API answer on other threads. */
    public static void waitFor(Callable<Boolean> condition) {
        RecordsTestSupport.waitFor(condition);
    }
}
