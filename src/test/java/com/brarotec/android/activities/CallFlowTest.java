package com.brarotec.android.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.CallLog;
import android.support.v7.widget.RecyclerView;

import app.RecordsTestSupport;
import app.contact.dialog.RateListFragment;
import app.contact.dialog.RateListFragmentTest;
import app.util.PhoneUtils;

import com.brarotec.android.CallsTestSupport;
import com.brarotec.android.R;
import com.brarotec.android.voip.CallService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSettings;

import java.util.concurrent.Callable;

import stubs.engine.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallFlowTest {

    static final int[] KEYS = { R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six,
            R.id.seven, R.id.eight, R.id.nine };

    /** Types the number on the dialpad and presses call; returns the intent the dialler started. */
    static Intent dial(Application app, String number) {
        DialerActivity dialer = Robolectric.buildActivity(DialerActivity.class).setup().get();
        for (char c : number.toCharArray()) {
            android.view.View key = dialer.findViewById(KEYS[c - '0']);
            key.setPressed(true);
            key.setPressed(false);
        }
        dialer.findViewById(R.id.call_button).performClick();
        assertTrue(dialer.isFinishing());
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        return call;
    }

    /** Opens the call screen for the intent, with CallService bound as the system would bind it. */
    static CallActivity openCallScreen(Application app, Intent intent, CallService service) {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CallService.class), service.onBind(null));
        ActivityController<CallActivity> controller = Robolectric.buildActivity(CallActivity.class, intent).setup();
        ShadowActivity screen = shadowOf(controller.get());
        // On the first call the overlay permission is asked for first; the call goes on whatever the answer.
        ShadowActivity.IntentForResult permission = screen.getNextStartedActivityForResult();
        if (permission != null)
            screen.receiveResult(permission.intent, android.app.Activity.RESULT_CANCELED, null);
        return controller.get();
    }

    private static CallActivity connectedCall(Application app, String number) {
        CallService service = Robolectric.setupService(CallService.class);
        final CallActivity screen = openCallScreen(app, dial(app, number), service);
        CallsTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.callInfo.connected;
            }
        });
        return screen;
    }

    /** Ends the call from the screen and waits until the engine has booked it. */
    private static void endCall(CallActivity screen) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        screen.mEndCall.performClick();
        CallsTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !Engine.get().calls.active && CallService.callbackHandler == null;
            }
        });
    }

    @Test
    public void turnedDiallerShowsOneDialpad() {
        DialerActivity dialer = Robolectric.buildActivity(DialerActivity.class).setup().recreate().get();
        assertEquals(1, ((android.view.ViewGroup) dialer.findViewById(R.id.generic_frame_bottom)).getChildCount());
    }

    @Test
    public void keypadAndMuteDuringTheCallReachTheEngine() {
        Application app = CallsTestSupport.startSignedIn("keys@example.com");
        CallActivity screen = connectedCall(app, "442079460000");
        screen.mMute.performClick();
        assertTrue(Engine.get().calls.muted);
        // The buttons take one click per main-loop turn.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        screen.mDialer.performClick();
        assertEquals(android.view.View.VISIBLE, screen.mDtmfFrame.getVisibility());
        for (int id : new int[] { R.id.five, R.id.pound }) {
            android.view.View key = screen.mDtmfFrame.findViewById(id);
            key.setPressed(true);
            key.setPressed(false);
        }
        assertEquals("5#", Engine.get().calls.dtmf.toString());
        endCall(screen);
    }

    /** The platform's word on the Bluetooth headset's audio link. */
    private static void sco(Application app, int state) {
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void bluetoothTurnedOffInOneCallStillComesBackInTheNext() {
        Application app = CallsTestSupport.startSignedIn("headset@example.com");
        CallActivity screen = connectedCall(app, "442079460000");
        sco(app, AudioManager.SCO_AUDIO_STATE_CONNECTED);
        screen.mBluetooth.performClick();
        endCall(screen);

        // next call: the headset is on; speaker on drops its link, speaker off brings it back
        screen = connectedCall(app, "442079460000");
        sco(app, AudioManager.SCO_AUDIO_STATE_CONNECTED);
        screen.mSpeaker.performClick();
        sco(app, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        screen.mSpeaker.performClick();
        assertTrue(((AudioManager) app.getSystemService(Application.AUDIO_SERVICE)).isBluetoothScoOn());
        endCall(screen);
    }

    @Test
    public void indicatorReopensTheScreenOnTheRunningCall() {
        ShadowSettings.setCanDrawOverlays(true);
        Application app = CallsTestSupport.startSignedIn("again@example.com");
        CallActivity screen = connectedCall(app, "442079460000");
        CallService service = screen.service;
        screen.onPause();
        assertEquals(android.view.View.VISIBLE, service.indicatorView.getVisibility());

        service.indicatorView.performClick();
        CallActivity again = openCallScreen(app, shadowOf(app).getNextStartedActivity(), service);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(again.callInfo == screen.callInfo);
        assertTrue(!again.isFinishing() && Engine.get().calls.active);
        endCall(again);
    }

    @Test
    public void callWithoutCreditsShowsTheNoCreditsDialog() {
        Application app = CallsTestSupport.startSignedIn("broke@example.com");
        Engine.get().session.credits = 0;
        CallService service = Robolectric.setupService(CallService.class);
        CallActivity screen = openCallScreen(app, dial(app, "442079460000"), service);
        CallsTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        assertEquals("No Credits", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("No Credits", screen.mStatusView.getText().toString());
        assertTrue(Engine.get().session.calls.isEmpty());
    }

    @Test
    public void callIsChargedTheRateTheRatesScreenShows() {
        Application app = CallsTestSupport.startSignedIn("units@example.com");
        double credits = Engine.get().session.credits;
        GenericActivity rates = RecordsTestSupport.openFromDrawer(R.id.nav_rate);
        final RecyclerView list = (RecyclerView) rates.findViewById(R.id.recyclerview);
        RateListFragmentTest.row(list, PhoneUtils.getCountryIndexByCode(44)).performClick();
        CallsTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() instanceof RateListFragment.RateAdapter;
            }
        });
        assertEquals("United Kingdom", RateListFragmentTest.text(RateListFragmentTest.row(list, 0), R.id.country_name));
        assertEquals("2.0 cents/min", RateListFragmentTest.text(RateListFragmentTest.row(list, 0), R.id.country_rate));

        // a call of under a minute costs one minute: 2 cents of the credits' dollars
        endCall(connectedCall(app, "442079460000"));
        assertEquals(credits - 0.02, Engine.get().session.credits, 1e-9);
    }

    @Test
    public void callFromDiallerReachesEngineConnectsAndEndsWithChargeLogged() {
        Application app = CallsTestSupport.startSignedIn("caller@example.com");
        CallActivity screen = connectedCall(app, "442079460000");
        CallService service = screen.service;
        assertEquals(442079460000L, Engine.get().calls.number);
        assertEquals("United Kingdom", screen.mCountryView.getText().toString());
        assertTrue(screen.mStatusView.getText().toString().matches("\\d\\d:\\d\\d"));

        screen.mEndCall.performClick();
        CallsTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog ended = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ended).getMessage().toString().endsWith("you were charged $0.020"));
        assertEquals(1, Engine.get().session.calls.size());

        ShadowContentResolver.InsertStatement logged = null;
        for (ShadowContentResolver.InsertStatement s : shadowOf(service.getContentResolver()).getInsertStatements()) {
            if (CallLog.Calls.CONTENT_URI.equals(s.getUri()))
                logged = s;
        }
        assertNotNull(logged);
        assertEquals("+442079460000", logged.getContentValues().getAsString(CallLog.Calls.NUMBER));
        assertEquals(Long.valueOf(Engine.get().session.calls.get(0).seconds), logged.getContentValues().getAsLong(CallLog.Calls.DURATION));
    }
}
