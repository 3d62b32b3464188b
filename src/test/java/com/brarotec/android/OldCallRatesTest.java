package com.brarotec.android;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarotec.android.voipcall.BraroTecVoIPCallScreen;
import com.brarotec.android.voipcall.CallInfo;
import com.brarotec.android.widget.SlidingTab;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.ByteBuffer;

import stubs.engine.Call;
import stubs.engine.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older version's call screen and rates screen. */
@RunWith(RobolectricTestRunner.class)
public class OldCallRatesTest {

    static final String UK_MOBILE = "447911123456";

    private BraroTec app;

    @Before
    public void setUp() throws Exception {
        app = FakeContactsProvider.install("com.android.contacts", "call_log");
    }

    private BraroTecVoIPCallScreen callScreen(String action, Intent extras) {
        Intent intent = new Intent(action, Uri.fromParts("tel", UK_MOBILE, null)).setClass(app, BraroTecVoIPCallScreen.class);
        intent.putExtras(extras);
        return Robolectric.buildActivity(BraroTecVoIPCallScreen.class, intent).setup().get();
    }

    private static ContentValues lastLogEntry() {
        return FakeContactsProvider.callLog.get(FakeContactsProvider.callLog.size() - 1);
    }

    @Test
    public void outgoingCallConnectsAndEndsWithLogEntry() throws Exception {
        OldDialerContactsTest.signIn(app, 5.0);
        BraroTecVoIPCallScreen screen = callScreen(Intent.ACTION_CALL, new Intent().putExtra("paidcall", true));
        OldCoreTest.runServiceOps(app);
        OldCoreTest.waitFor(() -> Engine.get().calls.connected);
        assertTrue(Engine.get().calls.connected);

        screen.findViewById(R.id.btnEndCall).performClick();
        OldCoreTest.runServiceOps(app);
        OldCoreTest.waitFor(() -> !Engine.get().calls.active);

        assertFalse(Engine.get().calls.active);
        assertTrue(Engine.get().calls.events.contains(Call.CALL_ENDED));
        assertEquals(UK_MOBILE, lastLogEntry().getAsString(CallLog.Calls.NUMBER));
        assertEquals(CallLog.Calls.OUTGOING_TYPE, (int) lastLogEntry().getAsInteger(CallLog.Calls.TYPE));
    }

    @Test
    public void incomingCallAnsweredConnectsAndRejectedIsLoggedAsRejected() throws Exception {
        OldDialerContactsTest.signIn(app, 1.0);
        CallInfo info = new CallInfo(7, (short) 0, (short) 0, UK_MOBILE, "Dave");
        BraroTecVoIPCallScreen answered = callScreen(Intent.ACTION_ANSWER, new Intent().putExtra("callstruct", info));
        SlidingTab tab = (SlidingTab) answered.findViewById(R.id.sliding_tab);
        assertEquals(View.VISIBLE, tab.getVisibility());
        answered.onSlidingTabTriggered(tab, 0);
        OldCoreTest.runServiceOps(app);
        OldCoreTest.waitFor(() -> Engine.get().calls.connected);
        assertTrue(Engine.get().calls.connected);

        answered.findViewById(R.id.btnEndCall).performClick();
        OldCoreTest.runServiceOps(app);
        OldCoreTest.waitFor(() -> !Engine.get().calls.active);
        assertEquals(CallLog.Calls.INCOMING_TYPE, (int) lastLogEntry().getAsInteger(CallLog.Calls.TYPE));

        BraroTecVoIPCallScreen rejected = callScreen(Intent.ACTION_ANSWER, new Intent().putExtra("callstruct", info));
        rejected.onSlidingTabTriggered(rejected.findViewById(R.id.sliding_tab), 1);
        OldCoreTest.runServiceOps(app);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertTrue(rejected.isFinishing());
        assertFalse(Engine.get().calls.active);
        assertEquals(CallLog.Calls.REJECTED_TYPE, (int) lastLogEntry().getAsInteger(CallLog.Calls.TYPE));
        assertEquals(2, FakeContactsProvider.callLog.size());
    }

    @Test
    public void refusedCallShowsTheEnginesReason() throws Exception {
        OldDialerContactsTest.signIn(app, 0.0);
        OldCoreTest.waitFor(() -> shadowOf(app).getNextStartedActivity() != null);     // the sign-in's first-run screen
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", UK_MOBILE, null)).setClass(app, BraroTecVoIPCallScreen.class);
        ActivityController<BraroTecVoIPCallScreen> call = Robolectric.buildActivity(BraroTecVoIPCallScreen.class,
                intent.putExtra("paidcall", true)).setup();
        OldCoreTest.runServiceOps(app);
        OldCoreTest.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent reason = shadowOf(app).getNextStartedActivity();
        assertEquals(Call.NO_CREDITS, reason.getIntExtra(BraroTecVoIPCallScreen.ERROR_CODE_EXTRA, 0));
        call.newIntent(reason);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(call.get().isFinishing());
        assertEquals("No Credits", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private static String cell(LinearLayout rows, int row, int id) {
        return ((TextView) rows.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void ratesGivenInTheIntentShow() {
        ByteBuffer rates = ByteBuffer.allocate(16);
        rates.putShort((short) 6).putShort((short) 2).putShort((short) 0).putShort((short) 44);
        rates.putShort((short) 65535).putShort((short) 65535).putShort((short) 0).putShort((short) 0x7ff);
        Intent intent = new Intent().setClass(app, BraroTecRatesActivity.class).putExtra("rates", rates.array())
                .putExtra("numbers", new long[] {447911123456L, 99912345678L}).putExtra("numberscsv", "");
        BraroTecRatesActivity activity = Robolectric.buildActivity(BraroTecRatesActivity.class, intent).setup().get();

        LinearLayout rows = (LinearLayout) activity.findViewById(R.id.ratelist);
        assertEquals(2, rows.getChildCount());
        assertEquals("0.06", cell(rows, 0, R.id.mobileppm));
        assertEquals("0.02", cell(rows, 0, R.id.fixedppm));
        assertEquals("***", cell(rows, 1, R.id.mobileppm));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.promo_footnote).getVisibility());
    }

    @Test
    public void ratesAskedForAreFetchedThroughTheEngineWithoutFreeNumbers() throws Exception {
        FakeContactsProvider.addPhone(1, "Ann", "+44 7911 123456");
        OldDialerContactsTest.signIn(app, 1.0);
        Intent intent = new Intent().setClass(app, BraroTecRatesActivity.class)
                .putExtra("numberscsv", "+447911123456,+8712345678,+12125550100");
        BraroTecRatesActivity activity = Robolectric.buildActivity(BraroTecRatesActivity.class, intent).setup().get();
        LinearLayout rows = (LinearLayout) activity.findViewById(R.id.ratelist);
        OldCoreTest.runServiceOps(app);
        OldCoreTest.waitFor(() -> rows.getChildCount() > 0);

        assertEquals(2, rows.getChildCount());
        assertEquals("Ann", cell(rows, 0, R.id.contactname));
        assertEquals("6.0", cell(rows, 0, R.id.mobileppm));
        assertEquals("2.0", cell(rows, 0, R.id.fixedppm));
        assertEquals("1.0", cell(rows, 1, R.id.mobileppm));
        // the second number has no contact: its name does not carry over from the first row
        assertEquals("+12125550100", cell(rows, 1, R.id.contactname));
    }
}
