/*
 * Runs a permission loop before any routing. onCreate requests five permissions,
 * onRequestPermissionsResult asks again on any denial, and requestPermissions counts attempts, so
 * the third call shows an exit dialog instead. Once every permission is granted, continueStartup
 * runs. Each message dialog shown here passes this activity as its listener, so any answer
 * finishes it.
 */
package com.brarotec.android.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import app.config.UiManager;
import app.ui.ThemedActivity;
import app.session.SettingsManager;
import app.util.DialogUtils;
import app.util.ServiceUtils;

import com.brarotec.android.MainApplication;
import com.brarotec.android.R;
import com.brarotec.android.brarotec.BraroTecAPI;
import com.brarotec.android.voip.CallService;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry activity. It obtains permissions and checks the native layer, stops a running CallService
 * and checks the version, then routes through UiManager.routeAfterLogin (login, welcome or
 * MainActivity) and finishes.
 */
public class StartupActivity extends ThemedActivity implements DialogUtils.DialogResultListener {

    public static final String TAG = "StartupActivity";

    public SettingsManager appSettings;
    public List<String> requiredPermissions = new ArrayList<>();

    public Handler handler = new Handler();
    public Context startupContext = null;
    /**
     * Counts calls to requestPermissions, including the first one from onCreate. The third call
     * gives up, so the user sees at most two system prompts.
     */
    public int permissionRequestCount = 0;

    @Override
    public void onDialogResult(int requestCode, int resultCode) {
        // Any answer to either message dialog ends startup.
        finish();
    }

    public void continueStartup() {

        // The process start built them already when the permissions were granted before.
        if (null == BraroTecAPI.getInstance())
            MainApplication.getInstance().initServices();
        appSettings = MainApplication.getDataStore();

        // Without the native layer there is no way forward: the splash layout is shown behind a
        // message dialog, and startup stops here.
        if (null == BraroTecAPI.getInstance().getJNI()) {
            setContentView(R.layout.splashscreen);
            DialogUtils.showMessageDialog(StartupActivity.this, "Partial Installation", "We have detected that the DialHub is not installed completely on your phone. You must uninstall the application and install again to continue.", null, null, 0, StartupActivity.this, false);
            return;
        }

        // A running call service is stopped before routing; any exception while stopping it is
        // ignored.
        if (ServiceUtils.isServiceRunning(CallService.class.getName(), this.getApplicationContext())) {
            try {
                Intent intent = new Intent(StartupActivity.this, CallService.class);
                MainApplication.getAppContext().stopService(intent);
            } catch (Exception ex) {

            }
        }

        // An expired version shows the update screen and finishes without routing.
        if (SettingsManager.isVersionExpired()) {
            UiManager.getInstance().showUpdate(this, false);
            finish();
            return;
        }

        UiManager.getInstance().routeAfterLogin(this);

        finish();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        startupContext = this;

        requiredPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        requiredPermissions.add(Manifest.permission.READ_PHONE_STATE);
        requiredPermissions.add(Manifest.permission.READ_CONTACTS);
        requiredPermissions.add(Manifest.permission.WRITE_CONTACTS);
        requiredPermissions.add(Manifest.permission.RECORD_AUDIO);

        requestPermissions(StartupActivity.this, requiredPermissions, 1);

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] paramArrayOfString, @NonNull int[] paramArrayOfInt) {
        super.onRequestPermissionsResult(requestCode, paramArrayOfString, paramArrayOfInt);
        // Any single denial triggers a new request round. An empty result array, as on a cancelled
        // request, is treated as a denial.
        if (paramArrayOfInt.length == 0) {
            requestPermissions(StartupActivity.this, requiredPermissions, 1);
            return;
        }
        for (int res : paramArrayOfInt) {
            if (res == PackageManager.PERMISSION_DENIED) {
                requestPermissions(StartupActivity.this, requiredPermissions, 1);
                return;
            }
        }
        continueStartup();
    }

    /**
     * Returns true only when nothing was missing and startup continued directly. It returns false
     * when a system request is pending or when it gave up. Only permissions not yet granted are
     * requested, so a later round asks again just for those still missing.
     */
    public boolean requestPermissions(Context context, List<String> permissions, int requestId) {
        permissionRequestCount = permissionRequestCount + 1;

        // Give up on the third attempt
        if (3 == permissionRequestCount) {
            setContentView(R.layout.splashscreen);
            DialogUtils.showMessageDialog(StartupActivity.this, "Permission Denied", "You have not granted required permissions. DialHub will exit now. You can run again and grant necessary permissions to continue", null, null, 0, StartupActivity.this, false);
            return false;
        }
        List<String> permissionsNeeded = new ArrayList<String>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(p);
            }
        }
        if (permissionsNeeded.isEmpty()) {
            continueStartup();
            return true;
        } else {
            // The cast needs an AppCompatActivity; every caller in this class passes this
            // activity.
            ActivityCompat.requestPermissions((AppCompatActivity) context, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), requestId);
            return false;
        }
    }

}
