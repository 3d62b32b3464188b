package com.brarotec.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brarotec.android.utils.RecipientSmsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.engine.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older version's messaging screens. */
@RunWith(RobolectricTestRunner.class)
public class OldMessagingTest {

    static final long NUMBER = 447911123456L;

    private BraroTec app;
    private RecipientSmsStore store;

    @Before
    public void setUp() throws Exception {
        app = FakeContactsProvider.install("com.android.contacts");
        store = RecipientSmsStore.getInstance(app);
    }

    private ActivityController<BraroTecSMSScreen> conversation() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", "+" + NUMBER, null));
        return Robolectric.buildActivity(BraroTecSMSScreen.class, intent).setup();
    }

    private static void send(BraroTecSMSScreen screen, String text) {
        ((EditText) screen.findViewById(R.id.body)).setText(text);
        screen.findViewById(R.id.send_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int flagsOfLastMessage() {
        android.database.Cursor c = store.getMessages(app.getRms().getUID(), new long[] {NUMBER});
        try {
            return c.moveToLast() ? c.getInt(c.getColumnIndex("flags")) : -1;
        } finally {
            c.close();
        }
    }

    @Test
    public void messageGoesThroughEngineAndShowsInThreadAndList() throws Exception {
        OldDialerContactsTest.signIn(app, 1.0);
        BraroTecSMSScreen screen = conversation().get();
        send(screen, "Hello there");
        OldCoreTest.runServiceOps(app);
        OldCoreTest.waitFor(() -> (flagsOfLastMessage() & RecipientSmsStore.FLAG_SENT) != 0);

        assertEquals("Hello there", Engine.get().settings.get("lastSms"));
        assertEquals(RecipientSmsStore.FLAG_SENT, flagsOfLastMessage());
        ListView messages = (ListView) screen.findViewById(android.R.id.list);
        assertEquals(1, messages.getAdapter().getCount());
        // the list hears of the change after the store has it
        OldCoreTest.waitFor(() -> ((TextView) messages.getAdapter().getView(0, null, messages)
                .findViewById(R.id.sms_time)).getText().toString().endsWith("sent"));
        TextView time = (TextView) messages.getAdapter().getView(0, null, messages).findViewById(R.id.sms_time);
        assertTrue(time.getText().toString().endsWith("sent"));

        BraroTecSMSList list = Robolectric.buildActivity(BraroTecSMSList.class).setup().get();
        ListView threads = list.getListView();
        assertEquals(1, threads.getAdapter().getCount());
        assertEquals(Long.toString(NUMBER), threads.getAdapter().getView(0, null, threads).getTag());
    }

    @Test
    public void deletingAllThreadsShowsTheEmptyListText() {
        send(conversation().get(), "Hello there");
        BraroTecSMSList list = Robolectric.buildActivity(BraroTecSMSList.class).setup().get();
        list.onOptionsItemSelected(new RoboMenuItem(101));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, list.getListView().getCount());
        TextView empty = (TextView) list.findViewById(android.R.id.empty);
        assertEquals(app.getString(R.string.sms_list_empty), empty.getText().toString());
        assertTrue(empty.isShown());
    }

    @Test
    public void pastedRecipientsEndingInACommaAreAllAdded() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", "", null));
        BraroTecSMSScreen screen = Robolectric.buildActivity(BraroTecSMSScreen.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.to_text_edit)).setText("+447911123456, +447911654321,");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, ((GridView) screen.findViewById(R.id.recipients_grid)).getAdapter().getCount());
    }

    @Test
    public void draftSurvivesPauseAndResume() {
        ActivityController<BraroTecSMSScreen> first = conversation();
        ((EditText) first.get().findViewById(R.id.body)).setText("see you at 8");
        first.pause().stop().destroy();

        BraroTecSMSScreen again = conversation().get();
        assertEquals("see you at 8", ((EditText) again.findViewById(R.id.body)).getText().toString());
    }

    @Test
    public void deletingThreadEmptiesIt() {
        BraroTecSMSScreen screen = conversation().get();
        send(screen, "one");
        send(screen, "two");
        int uid = app.getRms().getUID();
        assertEquals(2, store.getMessages(uid, new long[] {NUMBER}).getCount());

        screen.onOptionsItemSelected(new RoboMenuItem(201));
        assertEquals(0, store.getMessages(uid, new long[] {NUMBER}).getCount());
        assertEquals(0, store.getThreads(uid).getCount());
    }

    @Test
    public void pendingLimitRefusesOneMore() {
        BraroTecSMSScreen screen = conversation().get();
        for (int i = 0; i < 16; i++) {
            send(screen, "message " + i);
        }
        assertEquals(16, store.getPendingCount(app.getRms().getUID()));

        send(screen, "one too many");
        assertEquals(16, store.getPendingCount(app.getRms().getUID()));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("maximum limit of pending messages"));
    }
}
