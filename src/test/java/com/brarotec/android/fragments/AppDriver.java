package com.brarotec.android.fragments;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

import app.RecordsTestSupport;
import app.config.UiManager;
import app.session.SettingsStore;

import com.brarotec.android.activities.GenericActivity;
import com.brarotec.android.activities.StartupActivity;
import com.brarotec.android.brarotec.BraroTecAPI;
import com.brarotec.android.settings.Preferences;
import com.brarotec.android.voip.CallService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import stubs.engine.Engine;

/** Starts the app from its launcher activity and waits for the engine's answers. */
final class AppDriver {

    /** What a new process starts with: no engine state, no stored user, no app singletons. */
    static void freshProcess() {
        CallService.callbackHandler = null;             // no call of an earlier test gets the engine's events
        Engine.reset();
        UiManager.instance = null;
        BraroTecAPI._instance = null;
        SettingsStore.preferences = new Preferences();
        SettingsStore.userInfo = new BraroTecAPI.Response();
        // ButterKnife ignores taps until the looper runs its re-enable; the looper is cleared between
        // tests, so a test that ended right after a tap would leave every later tap ignored
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.RECORD_AUDIO);
    }

    /** Runs StartupActivity and returns the intent of the screen it routed to. */
    static Intent launch() {
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        Intent next = shadowOf(startup).getNextStartedActivity();
        assertNotNull("startup opened no screen", next);
        return next;
    }

    static GenericActivity open(Intent intent) {
        GenericActivity activity = Robolectric.buildActivity(GenericActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(GenericActivity activity, Class<T> c) {
        T f = (T) activity.getSupportFragmentManager().findFragmentByTag(c.getName());
        assertNotNull(c.getSimpleName() + " not shown", f);
        return f;
    }

    /** Logs the app in through BraroTecAPI, as the login screen does, and waits for the reply. */
    static void logIn(String email, String password) {
        RecordsTestSupport.logIn(email, password);
    }

    /** A tap; the looper then runs ButterKnife's re-enable, which lets the next tap through. */
    static void click(View view) {
        view.performClick();
        idle();
    }

    static void idle() {
        RecordsTestSupport.idle();
    }

    /** Lets the API's worker threads answer and the main looper run their replies. */
    static void waitFor(Callable<Boolean> condition) {
        RecordsTestSupport.waitFor(condition);
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).peekNextStartedActivity();
    }
}
