package app.contact.dialog;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.session.SettingsStore;

import com.brarotec.android.CallsTestSupport;
import com.brarotec.android.R;
import com.brarotec.android.activities.CallActivity;
import com.brarotec.android.activities.DialerActivity;
import com.brarotec.android.activities.DialogActivity;
import com.brarotec.android.brarotec.BraroTecAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import stubs.engine.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactDetailDialogFragmentTest {

    private static final int[] KEYS = { R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six,
            R.id.seven, R.id.eight, R.id.nine };

    private Application app;

    @Before
    public void setUp() {
        app = CallsTestSupport.startSignedIn("contacts@example.com");
        shadowOf(app).clearNextStartedActivities();
    }

    /** The dialler's "more" button opens the dialog for the number typed. */
    private ContactDetailDialogFragment openFromDialler(DialerActivity dialer, String number) {
        ((android.widget.EditText) dialer.findViewById(R.id.digits)).setText("");
        for (char c : number.toCharArray()) {
            View key = dialer.findViewById(KEYS[c - '0']);
            key.setPressed(true);
            key.setPressed(false);
        }
        dialer.findViewById(R.id.more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (ContactDetailDialogFragment) dialer.getSupportFragmentManager().findFragmentByTag("ContactDetailDialogFragment");
    }

    private void await(final BraroTecAPI.Response[] reply) {
        CallsTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return reply[0] != null;
            }
        });
    }

    private BraroTecAPI.ResponseCallback into(final BraroTecAPI.Response[] reply) {
        reply[0] = null;
        return new BraroTecAPI.ResponseCallback() {
            @Override
            public void onResponse(BraroTecAPI.Response response) {
                reply[0] = response;
            }
        };
    }

    @Test
    public void dialogShowsCountryAndPlacesCallThenCallback() {
        // The callback rings the user's own, verified phone first.
        BraroTecAPI.Response[] reply = new BraroTecAPI.Response[1];
        BraroTecAPI.getInstance().set_callerid("12125550100", 0, into(reply));
        await(reply);
        BraroTecAPI.getInstance().verify_callerid(0, Engine.get().session.pendingCode, into(reply));
        await(reply);
        assertEquals("12125550100", SettingsStore.userInfo.phone);

        DialerActivity dialer = Robolectric.buildActivity(DialerActivity.class).setup().get();
        ContactDetailDialogFragment dialog = openFromDialler(dialer, "442079460000");
        assertEquals("United Kingdom", dialog.countryText.getText().toString());

        dialog.callButton.performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("442079460000", call.getStringExtra("number"));

        dialog = openFromDialler(dialer, "442079460000");
        dialog.callbackButton.performClick();
        dialog.okButton.performClick();
        CallsTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !Engine.get().session.callbacks.isEmpty();
            }
        });
        assertEquals(12125550100L, Engine.get().session.callbacks.get(0)[0]);
        assertEquals(442079460000L, Engine.get().session.callbacks.get(0)[1]);

        // While the callback is on its way, a call through the app is refused.
        dialog = openFromDialler(dialer, "442079460000");
        dialog.callButton.performClick();
        assertEquals("Callback in Progress", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void favouriteOnThenOffReachesTheEngine() {
        DialerActivity dialer = Robolectric.buildActivity(DialerActivity.class).setup().get();
        ContactDetailDialogFragment dialog = openFromDialler(dialer, "442079460000");
        dialog.favoriteCheckBox.performClick();
        CallsTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Engine.get().session.contacts.containsKey(442079460000L);
            }
        });
        dialog.favoriteCheckBox.performClick();
        CallsTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Engine.get().session.contacts.isEmpty();
            }
        });
    }

    @Test
    public void interceptedCallCancelHandsTheNumberBackWithHashes() {
        Intent outgoing = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "+442079460000");
        app.sendOrderedBroadcast(outgoing, null, null, null, Activity.RESULT_OK, "+442079460000", null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent intercepted = shadowOf(app).getNextStartedActivity();
        DialogActivity host = Robolectric.buildActivity(DialogActivity.class, intercepted).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ContactDetailDialogFragment dialog = (ContactDetailDialogFragment) host.getSupportFragmentManager().getFragments().get(0);
        assertTrue(dialog.infoText.getText().toString().startsWith("You are making an international call to United Kingdom"));

        dialog.cancelButton.performClick();
        Intent system = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, system.getAction());
        assertEquals("+442079460000###", system.getData().getSchemeSpecificPart());
        assertTrue(host.isFinishing());
    }
}
