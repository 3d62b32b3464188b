package com.brarotec.android.settings;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

/**
 * The backup agent. Backs up the settings shared preferences.
 */
public class TheBackupAgent extends BackupAgentHelper {

    /** Debug logging tag */
    public static final String TAG = "TheBackupAgent";

    /** A key to identify the set of backup data */
    public static final String BACKUP_KEY = "BraroTec";

    @Override
    public void onCreate() {

        // The name must match the SharedPreferences file the app writes, or nothing is backed up.
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this,
                "com.brarotec.android.SETTINGS");
        // Restore looks up data by this key, so renaming it orphans existing backups.
        addHelper(BACKUP_KEY, helper);
    }
}
