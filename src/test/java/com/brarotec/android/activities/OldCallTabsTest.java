package com.brarotec.android.activities;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import app.RecordsTestSupport;
import app.contact.dialog.CallRecordsFragment;

import com.brarotec.android.ActionBarCallTabView;
import com.brarotec.android.BraroTec;
import com.brarotec.android.BraroTecBroadcastReceiver;
import com.brarotec.android.CallsTestSupport;
import com.brarotec.android.MainGridActivity;
import com.brarotec.android.R;
import com.brarotec.android.SplashScreen;
import com.brarotec.android.voip.CallService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubs.engine.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The older home screen's call tabs, in a process that Android started at boot. */
@RunWith(RobolectricTestRunner.class)
public class OldCallTabsTest {

    /** The home screen's call tabs, showing the tab at this position. */
    private static ActionBarCallTabView callTabs(Application app, MainGridActivity home, int tab) {
        ((GridView) home.findViewById(R.id.main_grid_view)).performItemClick(null, 3, 3);
        ActionBarCallTabView tabs = Robolectric.buildActivity(ActionBarCallTabView.class,
                shadowOf(app).getNextStartedActivity().putExtra(ActionBarCallTabView.tabToShowExtra, tab)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return tabs;
    }

    @Test
    public void dialerCallsMoreOpensAndTheRecordCallsAgain() {
        // An earlier run signed both versions in (the older one's record as it stores it); the phone then boots.
        Application app = CallsTestSupport.startSignedIn("tabs@example.com");
        ((BraroTec) app).getRms().updateLoginRecord("0123456789abcdef".getBytes(), "", 7, (short) 0);
        RecordsTestSupport.coldProcess();
        new BraroTecBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Robolectric.buildActivity(SplashScreen.class, shadowOf(app).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        MainGridActivity home = Robolectric.buildActivity(MainGridActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

        ActionBarCallTabView tabs = callTabs(app, home, ActionBarCallTabView.dialerTabIndex);
        for (char c : "442079460000".toCharArray()) {
            View key = tabs.findViewById(CallFlowTest.KEYS[c - '0']);
            key.setPressed(true);
            key.setPressed(false);
        }
        tabs.findViewById(R.id.more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(tabs.getSupportFragmentManager().findFragmentByTag("ContactDetailDialogFragment"));
        tabs.findViewById(R.id.call_button).performClick();
        final CallActivity call = CallFlowTest.openCallScreen(app, shadowOf(app).getNextStartedActivity(),
                Robolectric.setupService(CallService.class));
        CallsTestSupport.waitFor(() -> call.callInfo.connected);
        assertEquals(442079460000L, Engine.get().calls.number);
        call.mEndCall.performClick();
        CallsTestSupport.waitFor(() -> !Engine.get().calls.active && CallService.callbackHandler == null);

        tabs = callTabs(app, home, ActionBarCallTabView.callRecordsTabIndex);
        final RecyclerView list = ((CallRecordsFragment) tabs.getSupportFragmentManager()
                .findFragmentByTag(ActionBarCallTabView.callRecordsTabTag)).recyclerView;
        CallsTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View row = list.getChildAt(0);
        assertEquals("+442079460000", ((TextView) row.findViewById(R.id.name)).getText().toString());
        row.performClick();
        Intent again = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("+442079460000", again.getStringExtra("number"));
    }
}
