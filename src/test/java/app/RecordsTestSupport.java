package app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.telephony.TelephonyManager;
import android.support.v4.app.Fragment;

import app.callaudio.NetworkStateReceiver;
import app.callaudio.LocationTracker;
import app.config.UiManager;
import app.gcm.GcmHelper;
import app.session.SettingsStore;

import com.brarotec.android.R;
import com.brarotec.android.activities.GenericActivity;
import com.brarotec.android.activities.MainActivity;
import com.brarotec.android.activities.StartupActivity;
import com.brarotec.android.brarotec.BraroTecAPI;
import com.brarotec.android.receiver.ReferrerReceiver;
import com.brarotec.android.settings.Preferences;
import com.brarotec.android.voip.CallService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import stubs.engine.Engine;

/** Starts the app from its launcher activity, as a new process would, against the engine stand-in. */
public final class RecordsTestSupport {

    private RecordsTestSupport() {
    }

    /** No engine state, no stored user, no app singletons or registrations of an earlier run. */
    public static Application freshProcess() {
        CallService.callbackHandler = null;
        Engine.reset();
        return newProcess();
    }

    /** The app's next start: what it stored stays, what it held in memory is gone. */
    public static Application newProcess() {
        UiManager.instance = null;
        ReferrerReceiver.referrer = null;
        BraroTecAPI._instance = null;
        BraroTecAPI.mApiUrl = "https://api.voiceapp.example/webapi2/webapi.php";   // the built-in address
        NetworkStateReceiver.registered = false;
        LocationTracker.locationManager = null;
        GcmHelper.setEnabled(true);
        SettingsStore.preferences = new Preferences();
        SettingsStore.userInfo = new BraroTecAPI.Response();
        Application app = RuntimeEnvironment.getApplication();
        // Classes that keep the system services of the first run's application get this run's.
        LocationTracker.telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        NetworkStateReceiver.telephonyManager = LocationTracker.telephonyManager;
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return app;
    }

    /** A new process that Android starts for another component: the application's onCreate runs first. */
    public static Application coldProcess() {
        Application app = newProcess();
        app.onCreate();
        return app;
    }

    /** Runs the launcher activity (it starts the app's services). */
    public static void launch() {
        Robolectric.buildActivity(StartupActivity.class).setup();
        idle();
    }

    /** A new process, launched and logged in through BraroTecAPI as the login screen does. */
    public static Application startSignedIn(String email) {
        Application app = freshProcess();
        launch();
        logIn(email, "secret");
        return app;
    }

    public static void logIn(String email, String password) {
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

    /** Picks the item in the main screen's drawer and opens the screen it starts. */
    public static GenericActivity openFromDrawer(int itemId) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView drawer = (NavigationView) main.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(itemId, 0);
        idle();
        return open(shadowOf(main).getNextStartedActivity());
    }

    public static GenericActivity open(Intent intent) {
        assertNotNull("no screen started", intent);
        GenericActivity activity = Robolectric.buildActivity(GenericActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T fragment(GenericActivity activity, Class<T> c) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (c.isInstance(f))
                return (T) f;
        }
        fail(c.getSimpleName() + " not shown");
        return null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the API's workers and the engine answer, running the main looper, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) {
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
}
