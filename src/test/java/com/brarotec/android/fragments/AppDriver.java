package com.brarotec.android.fragments;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import app.config.UiManager;
import app.session.SettingsStore;

import com.brarotec.android.activities.GenericActivity;
import com.brarotec.android.activities.StartupActivity;
import com.brarotec.android.brarotec.BraroTecAPI;
import com.brarotec.android.settings.Preferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import stubs.engine.Engine;

/** Starts the app from its launcher activity and waits for the engine's answers. */
final class AppDriver {

    /** What a new process starts with: no engine state, no stored user, no app singletons. */
    static void freshProcess() {
        Engine.reset();
        UiManager.instance = null;
        BraroTecAPI._instance = null;
        SettingsStore.preferences = new Preferences();
        SettingsStore.userInfo = new BraroTecAPI.Response();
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
        final boolean[] done = {false};
        BraroTecAPI.getInstance().login("", email, password, new BraroTecAPI.ResponseCallback() {
            @Override
            public void onResponse(BraroTecAPI.Response response) {
                done[0] = true;
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return done[0];
            }
        });
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the API's worker threads answer and the main looper run their replies. */
    static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                idle();
                if (condition.call())
                    return;
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out");
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).peekNextStartedActivity();
    }
}
