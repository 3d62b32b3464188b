package app.gcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import app.RecordsTestSupport;
import app.session.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

    /** A push message as the platform hands it to the app's service. */
    private static void push(Intent message) {
        message.setAction("com.google.android.c2dm.intent.RECEIVE");
        Robolectric.buildService(GcmIntentService.class, message).create().startCommand(0, 1);
    }

    @Test
    public void notifyPushShowsItsNotificationAndLoginPushLogsInAgain() {
        Application app = RecordsTestSupport.startSignedIn("push@example.com");
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        push(new Intent().putExtra("type", "notify").putExtra("title", "Bonus credit")
                .putExtra("message", "You got 1.00 free").putExtra("subtext", "Today"));
        RecordsTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(nm).getAllNotifications().size() == 1;
            }
        });
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Bonus credit", shadowOf(shown).getContentTitle().toString());
        assertEquals("You got 1.00 free", shadowOf(shown).getContentText().toString());

        // The account changed on the service; a login push makes the app fetch it.
        Engine.get().account("push@example.com").name = "Ann Pushed";
        push(new Intent().putExtra("type", "login"));
        RecordsTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Ann Pushed".equals(SettingsStore.userInfo.name);
            }
        });
    }
}
