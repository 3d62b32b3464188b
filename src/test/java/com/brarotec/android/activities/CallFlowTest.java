package com.brarotec.android.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.CallLog;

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

import java.util.concurrent.Callable;

import stubs.engine.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallFlowTest {

    private static final int[] KEYS = { R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six,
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
        return shadowOf(app).getNextStartedActivity();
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

    @Test
    public void callFromDiallerReachesEngineConnectsAndEndsWithChargeLogged() {
        Application app = CallsTestSupport.startSignedIn("caller@example.com");
        Intent intent = dial(app, "442079460000");
        assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());

        CallService service = Robolectric.setupService(CallService.class);
        final CallActivity screen = openCallScreen(app, intent, service);
        CallsTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.callInfo.connected;
            }
        });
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
