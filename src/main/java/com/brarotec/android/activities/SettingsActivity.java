package com.brarotec.android.activities;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import app.session.SettingsManager;
import app.ui.ToolbarPreferenceActivity;

import com.brarotec.android.R;

/**
 * The settings screen (UiManager.showSettings): the app's switches, read from and saved to
 * SettingsManager.
 */
public class SettingsActivity extends ToolbarPreferenceActivity implements Preference.OnPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        bind("show_favorites", SettingsManager.isShowFavorites());
        bind("remote_echo_cancellation", SettingsManager.isRemoteEchoCancellation());
    }

    private void bind(String key, boolean value) {
        CheckBoxPreference preference = (CheckBoxPreference) findPreference(key);
        preference.setChecked(value);
        preference.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean on = (Boolean) newValue;
        if ("show_favorites".equals(preference.getKey()))
            SettingsManager.setShowFavorites(on);
        else
            SettingsManager.setRemoteEchoCancellation(on);
        SettingsManager.saveSettings();
        return true;
    }
}
