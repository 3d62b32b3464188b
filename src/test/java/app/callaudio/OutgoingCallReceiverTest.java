package app.callaudio;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import app.contact.dialog.ContactDetailDialogFragment;

import com.brarotec.android.CallsTestSupport;
import com.brarotec.android.activities.CallActivity;
import com.brarotec.android.activities.DialogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OutgoingCallReceiverTest {

    private Application app;

    @Before
    public void setUp() {
        app = CallsTestSupport.startSignedIn("dialer@example.com");
        shadowOf(app).clearNextStartedActivities();
    }

    /** Places a system call through the ordered broadcast; returns the number the system then dials. */
    private String dial(String number) {
        final String[] result = { "<not delivered>" };
        Intent intent = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                result[0] = getResultData();
            }
        }, null, Activity.RESULT_OK, number, null);
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    @Test
    public void hashSuffixGoesToTheSystemWithoutIt() {
        assertEquals("+442079460000", dial("+442079460000###"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void starSuffixAndTestNumberAreCalledThroughTheApp() {
        assertNull(dial("+442079460000**"));
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("+442079460000", call.getStringExtra("number"));

        assertNull(dial("1000555"));
        assertEquals("1000555", shadowOf(app).getNextStartedActivity().getStringExtra("number"));
    }

    @Test
    public void internationalNumberOpensTheContactDialogInInterceptMode() {
        assertNull(dial("+442079460000"));
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(ContactDetailDialogFragment.class.getName(), dialog.getStringExtra("genFragmentClass"));
        assertEquals("+442079460000", dialog.getStringExtra("number"));
        assertTrue(dialog.getBooleanExtra("intercept", false));
        assertTrue(dialog.getBooleanExtra("genDialog", false));
    }

    @Test
    public void localNumberIsInterceptedOnlyWithoutSim() {
        assertEquals("2125550123", dial("2125550123"));
        assertNull(shadowOf(app).getNextStartedActivity());

        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertNull(dial("2125550123"));
        assertEquals(DialogActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

    }

    @Test
    public void shortNumberOrNoNetworkIsLeftToTheSystem() {
        assertEquals("12345", dial("12345"));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("+442079460000*", dial("+442079460000*"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
