package com.brarotec.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import app.RecordsTestSupport;
import app.session.SettingsManager;
import app.session.SettingsStore;

import com.brarotec.android.R;
import com.brarotec.android.fragments.UpdateFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.engine.Engine;

/** The service's notices from the start: mandatory and optional update, the notice dialog. */
@RunWith(RobolectricTestRunner.class)
public class ServerNoticesTest {

    static final String MIN = "stubs.engine.minVersion", LATEST = "stubs.engine.latestVersion";

    @After
    public void clearVersions() {
        System.clearProperty(MIN);
        System.clearProperty(LATEST);
    }

    /** The screen the app started last (Robolectric hands the latest first); forgets the others. */
    private static Intent lastStarted() {
        Intent last = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        return last;
    }

    private static String updateTitle(Intent screen) {
        assertEquals(UpdateFragment.class.getName(), screen.getStringExtra("genFragmentClass"));
        return ((TextView) RecordsTestSupport.open(screen).findViewById(R.id.updatetitle)).getText().toString();
    }

    @Test
    public void minimumVersionAboveTheAppsEndsTheStartOnTheUpdateScreen() {
        RecordsTestSupport.startSignedIn("ann@example.com");
        System.setProperty(MIN, "99.0");
        RecordsTestSupport.newProcess();
        RecordsTestSupport.launch();                        // the stored session logs in and is refused
        RecordsTestSupport.waitFor(() -> SettingsManager.isVersionExpired());
        assertEquals("Update Required", updateTitle(lastStarted()));

        // It stays: the next start opens the update screen at once, even with the setting gone.
        System.clearProperty(MIN);
        RecordsTestSupport.newProcess();
        RecordsTestSupport.launch();
        assertEquals("Update Required", updateTitle(lastStarted()));
    }

    @Test
    public void newerLatestVersionShowsUpdateAvailableOnce() {
        System.setProperty(LATEST, "99.0");
        RecordsTestSupport.startSignedIn("ann@example.com");
        assertEquals("Update Available", updateTitle(lastStarted()));
        assertFalse(SettingsManager.isVersionExpired());

        RecordsTestSupport.logIn("ann@example.com", "secret");
        assertNull(lastStarted());
    }

    @Test
    public void noticeHeldForTheUserShowsInTheNoticeDialogOnce() {
        RecordsTestSupport.startSignedIn("ann@example.com");
        Engine.Account ann = Engine.get().account("ann@example.com");
        ann.noticeTitle = "Maintenance";
        ann.noticeText = "Calls may drop tonight.";
        RecordsTestSupport.newProcess();
        RecordsTestSupport.launch();                        // the stored session's login reply carries it
        RecordsTestSupport.waitFor(() -> "Maintenance".equals(SettingsStore.userInfo.notifytitle));
        assertNull(ann.noticeTitle);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        RecordsTestSupport.idle();
        DialogFragment dialog = (DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag("NotifyDialog");
        assertNotNull(dialog);
        assertEquals("Maintenance", shadowOf(dialog.getDialog()).getTitle().toString());
        assertEquals("Calls may drop tonight.", ((TextView) dialog.getView().findViewById(R.id.notifytext)).getText().toString());
        dialog.getView().findViewById(R.id.notifyclose).performClick();
        RecordsTestSupport.idle();

        main.pause().resume();
        RecordsTestSupport.idle();
        assertNull(main.get().getSupportFragmentManager().findFragmentByTag("NotifyDialog"));
        assertNull(SettingsStore.userInfo.notifytitle);
    }
}
