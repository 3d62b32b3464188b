package com.brarotec.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;

import app.config.UiManager;
import app.session.SettingsManager;
import app.session.SettingsStore;

import com.brarotec.android.settings.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings screen as UiManager.showSettings opens it: switches saved through SettingsManager. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void aSwitchIsSavedUnderTheToolbar() {
        SettingsStore store = new SettingsStore(RuntimeEnvironment.getApplication());
        new SettingsManager(RuntimeEnvironment.getApplication(), store);
        SettingsStore.preferences = new Preferences();
        SettingsStore.preferences.showFavorites = true;

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        UiManager.getInstance().showSettings(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        CheckBoxPreference favourites = (CheckBoxPreference) settings.findPreference("show_favorites");
        assertTrue(favourites.isChecked());
        favourites.getOnPreferenceChangeListener().onPreferenceChange(favourites, false);
        assertFalse(SettingsManager.isShowFavorites());

        ViewGroup content = (ViewGroup) settings.findViewById(android.R.id.list).getParent().getParent().getParent();
        assertTrue(content.getChildAt(0) instanceof Toolbar);
    }
}
