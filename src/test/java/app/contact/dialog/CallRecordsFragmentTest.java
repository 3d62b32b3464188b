package app.contact.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import app.RecordsTestSupport;

import com.brarotec.android.R;
import com.brarotec.android.activities.CallActivity;
import com.brarotec.android.activities.GenericActivity;
import com.brarotec.android.brarotec.BraroTecAPI;
import com.brarotec.android.jni.JNIAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class CallRecordsFragmentTest {

    @Test
    public void callMadeShowsInCallRecordsAndItsRowCallsAgain() {
        RecordsTestSupport.startSignedIn("records@example.com");
        final Engine.Account account = Engine.get().account("records@example.com");

        // A call as CallService places it, answered and hung up.
        JNIAPI jni = BraroTecAPI.getInstance().getJNI();
        jni.call(442079460000L, 1, BraroTecAPI.getInstance().getAudioMode(), 1);
        RecordsTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Engine.get().calls.connected;
            }
        });
        jni.hangup(0);
        RecordsTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return account.calls.size() == 1;
            }
        });
        BraroTecAPI.updateCallPlacedTime();

        GenericActivity activity = RecordsTestSupport.openFromDrawer(R.id.nav_callrecords);
        final CallRecordsFragment fragment = RecordsTestSupport.fragment(activity, CallRecordsFragment.class);
        RecordsTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return fragment.recyclerView.getAdapter() != null && fragment.recyclerView.getAdapter().getItemCount() == 1;
            }
        });

        RecyclerView list = fragment.recyclerView;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View row = list.getChildAt(0);
        assertEquals("+442079460000", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals(String.format("$%.3f", account.calls.get(0).charge),
                ((TextView) row.findViewById(R.id.charge)).getText().toString());

        shadowOf(activity).clearNextStartedActivities();
        row.performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("+442079460000", call.getStringExtra("number"));
    }
}
