package com.brarotec.android;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.config.UiManager;

import com.brarotec.android.service.BraroTecServices;
import com.brarotec.android.service.IncomingSMSReceiver;
import com.brarotec.android.voip.CallService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

import stubs.engine.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older version's core: its service and engine, the boot receiver and the token SMS. */
@RunWith(RobolectricTestRunner.class)
public class OldCoreTest {

    private BraroTec app;
    private BraroTecRMS rms;

    @Before
    public void setUp() throws Exception {
        app = newApp();
        rms = app.getRms();
        while (shadowOf(app).getNextStartedService() != null) {
        }
    }

    /**
     * A clean engine and this test's application; the service's settings store and UiManager are
     * process-wide statics, which here would still hold the previous test's application.
     */
    static BraroTec newApp() throws Exception {
        CallService.callbackHandler = null;             // no call of an earlier test gets the engine's events
        Engine.reset();
        java.lang.reflect.Field store = BraroTecServices.class.getDeclaredField("rmsStore");
        store.setAccessible(true);
        store.set(null, null);
        BraroTec app = (BraroTec) RuntimeEnvironment.getApplication();
        UiManager.instance = null;
        UiManager.getInstance().init(app);
        app.getRms().updateJRCodecsSupported((short) 1);
        return app;
    }

    /** Runs the op intents the app sent to BraroTecServices; returns the last other service start. */
    static Intent runServiceOps(Application app) {
        Intent op, other = null;
        while ((op = shadowOf(app).getNextStartedService()) != null) {
            if (BraroTecServices.actionExecute.equals(op.getAction())) {
                Robolectric.buildService(BraroTecServices.class, op).create().startCommand(0, 1);
            } else {
                other = op;
            }
        }
        return other;
    }

    interface Condition {
        boolean holds();
    }

    /** Runs the main looper until the condition holds (the engine answers on its own threads). */
    static void waitFor(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loginOpReachesEngineAndStoresCookieAndCredits() throws Exception {
        Engine.Account account = Engine.get().createAccount("old@example.com", "secret1", "Old", null);
        account.credits = 2.5;

        CallSettingsHelper.login("old@example.com", "", "secret1", true, false);
        runServiceOps(app);
        waitFor(() -> rms.getCredits() != 0);

        assertTrue(rms.getCookie().length() > 0);
        assertEquals((int) account.uid, rms.getUID());
        assertEquals(250, rms.getCredits());
        // the engine keeps the phone's network, not none
        assertEquals(com.brarotec.android.utils.CallbackRegistry.getConnectionType(), Engine.get().settings.get("networkType"));
    }

    @Test
    public void gcmRegistrationReachesEngine() throws Exception {
        Engine.get().createAccount("old@example.com", "secret1", "Old", null);
        CallSettingsHelper.login("old@example.com", "", "secret1", true, false);
        // the service starts and registers for push; the registration broadcast reaches the
        // manifest's receiver, which starts GCMIntentService
        Intent registration = runServiceOps(app);
        assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
        Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);

        waitFor(() -> Engine.get().settings.get("gcmToken") != null);
        assertEquals(registration.getStringExtra("registration_id"), Engine.get().settings.get("gcmToken"));
    }

    @Test
    public void bootStartsSplashOnlyWhenServiceIsNotRunningAndScreenEventsOpenNothing() {
        new BraroTecBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(SplashScreen.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("instartup", false));

        new BraroTecBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_OFF));
        assertNull(shadowOf(app).getNextStartedActivity());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, BraroTecServices.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        new BraroTecBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void verifyTokenSmsIsSubmittedAndOtherSmsAreNot() {
        IncomingSMSReceiver receiver = new IncomingSMSReceiver();

        deliverSms(app, receiver, "15550100", "Hello there");
        assertNull(shadowOf(app).getNextStartedService());

        deliverSms(app, receiver, "15550100", "BraroTecToken verify 4711");
        Intent op = shadowOf(app).getNextStartedService();
        assertNotNull(op);
        assertEquals(66, op.getIntExtra("op", -1));
        assertEquals("4711", op.getBundleExtra("params").getString("token"));
        assertEquals(15550100L, op.getBundleExtra("params").getLong("phone"));
    }

    @Test
    public void nextTokenSmsGoesOutOnceTheEngineRepliedToTheFirst() throws Exception {
        IncomingSMSReceiver receiver = new IncomingSMSReceiver();
        deliverSms(app, receiver, "15550100", "BraroTecToken verify 4711");
        deliverSms(app, receiver, "15550101", "BraroTecToken verify 4712");
        Intent first = shadowOf(app).getNextStartedService();
        assertEquals("4711", first.getBundleExtra("params").getString("token"));
        assertNull(shadowOf(app).getNextStartedService());

        // the engine's reply to the first ends its pair and sends the second
        Robolectric.buildService(BraroTecServices.class, first).create().startCommand(0, 1);
        Intent[] second = {null};
        waitFor(() -> {
            Intent op = shadowOf(app).getNextStartedService();
            if (op != null && op.getIntExtra("op", -1) == 66)
                second[0] = op;
            return second[0] != null;
        });
        assertEquals("4712", second[0].getBundleExtra("params").getString("token"));
        assertEquals("4712,,15550101", rms.getNextSMSTokenNumber());
    }

    /** An SMS as the platform broadcasts it (ordered, so the receiver may abort it). */
    static void deliverSms(Application app, BroadcastReceiver receiver, String sender, String text) {
        Intent sms = new Intent("com.brarotec.android.test.SMS");
        sms.putExtra("pdus", new Object[] {deliverPdu(sender, text)});
        app.sendOrderedBroadcast(sms, null, receiver, null, 0, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A GSM SMS-DELIVER pdu with 7-bit text. */
    static byte[] deliverPdu(String sender, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no SMSC
        pdu.write(0x04); // SMS-DELIVER
        pdu.write(sender.length());
        pdu.write(0x91); // international
        for (int i = 0; i < sender.length(); i += 2) {
            int lo = sender.charAt(i) - '0';
            int hi = (i + 1 < sender.length()) ? sender.charAt(i + 1) - '0' : 0x0F;
            pdu.write((hi << 4) | lo);
        }
        pdu.write(0x00); // protocol
        pdu.write(0x00); // 7-bit alphabet
        for (int i = 0; i < 7; i++) {
            pdu.write(0x11); // time stamp
        }
        pdu.write(text.length());
        int bits = 0;
        int acc = 0;
        for (int i = 0; i < text.length(); i++) {
            acc |= (text.charAt(i) & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(acc & 0xFF);
                acc >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            pdu.write(acc & 0xFF);
        }
        return pdu.toByteArray();
    }
}
