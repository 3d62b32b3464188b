package app.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import app.RecordsTestSupport;
import app.session.SettingsManager;
import app.session.SettingsStore;

import com.brarotec.android.brarotec.BraroTecAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.engine.Engine;
import stubs.engine.Push;

/** Push messaging from the launcher on a device with Play services: registration and pushes. */
@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

    /** Signs in, then starts the app again (a new process); returns the account once the engine holds its token. */
    private static Engine.Account startRegistered(String email) {
        installPlayServices(RecordsTestSupport.freshProcess());
        RecordsTestSupport.launch();
        RecordsTestSupport.logIn(email, "secret");
        RecordsTestSupport.newProcess();
        RecordsTestSupport.launch();
        final Engine.Account account = Engine.get().account(email);
        RecordsTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return account.gcmToken != null;
            }
        });
        return account;
    }

    private static void installPlayServices(Application app) {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
    }

    /** The engine's push, run in the service the platform starts for it (the manifest's GcmListenerService). */
    private static void push(Engine.Account account, String... extras) {
        Map<String, String> data = new HashMap<String, String>();
        for (int i = 0; i < extras.length; i += 2)
            data.put(extras[i], extras[i + 1]);
        Push.send(account.gcmToken, data);
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        while (!Push.RECEIVE.equals((started = shadowOf(app).getNextStartedService()).getAction())) {
        }
        assertEquals(GcmListenerService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(GcmListenerService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void startHandsTheEngineTheTokenOfTheSignedInAccount() {
        Engine.Account account = startRegistered("reg@example.com");
        assertFalse(account.gcmToken.isEmpty());
        assertEquals(SettingsStore.preferences.GCMToken, account.gcmToken);
    }

    /** In one process, a sign-in and (after logout) a sign-up each hand the engine the token; a push then arrives. */
    @Test
    public void signInAndSignUpHandTheEngineTheTokenAtOnce() {
        installPlayServices(RecordsTestSupport.freshProcess());
        Engine.login(null, "Ann Lee", "in@example.com", "secret", 0, null);
        RecordsTestSupport.launch();
        for (String[] user : new String[][] {{"in@example.com", "secret"}, {"up@example.com", ""}}) {
            RecordsTestSupport.logIn(user[0], user[1]);
            final Engine.Account account = Engine.get().account(user[0]);
            account.name = "Pushed " + user[0];
            RecordsTestSupport.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return SettingsStore.preferences.GCMToken.equals(account.gcmToken);
                }
            });
            push(account, "type", "login");
            RecordsTestSupport.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return account.name.equals(SettingsStore.userInfo.name);
                }
            });
            BraroTecAPI.getInstance().logout();
            RecordsTestSupport.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return !SettingsManager.isLoggedIn();
                }
            });
        }
    }

    @Test
    public void notifyPushShowsItsNotificationAndLoginPushLogsInAgain() {
        Engine.Account account = startRegistered("push@example.com");
        final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        push(account, "type", "notify", "title", "Bonus credit", "message", "You got 1.00 free", "subtext", "Today");
        RecordsTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(nm).getAllNotifications().size() == 1;
            }
        });
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Bonus credit", shadowOf(shown).getContentTitle().toString());
        assertEquals("You got 1.00 free", shadowOf(shown).getContentText().toString());

        // The account changed on the service; a login push makes the app fetch it.
        account.name = "Ann Pushed";
        push(account, "type", "login");
        RecordsTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Ann Pushed".equals(SettingsStore.userInfo.name);
            }
        });
    }
}
