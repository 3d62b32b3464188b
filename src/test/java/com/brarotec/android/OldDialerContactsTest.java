package com.brarotec.android;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.ListFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brarotec.android.contactsync.ContactSyncManager;
import com.brarotec.android.contactsync.SyncContactsService;
import com.brarotec.android.service.BraroTecServices;
import com.brarotec.android.voipcall.BraroTecVoIPCallScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

import stubs.engine.Engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older version's dialler, contacts screens and contact sync. */
@RunWith(RobolectricTestRunner.class)
public class OldDialerContactsTest {

    static final String UK_MOBILE = "447911123456";

    private BraroTec app;
    private BraroTecRMS rms;

    @Before
    public void setUp() throws Exception {
        app = FakeContactsProvider.install("com.android.contacts", "call_log");
        rms = app.getRms();
    }

    /** Signs the older version in with an engine account holding these credits. */
    static Engine.Account signIn(BraroTec app, double credits) throws Exception {
        Engine.Account account = Engine.get().createAccount("screens@example.com", "secret1", "Screens", null);
        account.credits = credits;
        CallSettingsHelper.login("screens@example.com", "", "secret1", true, false);
        OldCoreTest.runServiceOps(app);
        OldCoreTest.waitFor(() -> app.getRms().getCookie().length() > 0);
        return account;
    }

    @Test
    public void dialerDialsTypedNumberThroughOldService() throws Exception {
        signIn(app, 5.0);
        TwelveKeyDialer dialer = Robolectric.buildActivity(TwelveKeyDialer.class).setup().get();
        int[] keys = {R.id.four, R.id.four, R.id.seven, R.id.nine, R.id.one, R.id.one, R.id.one, R.id.two,
                R.id.three, R.id.four, R.id.five, R.id.six};
        for (int key : keys) {
            dialer.findViewById(key).performClick();
        }
        assertEquals(UK_MOBILE, ((EditText) dialer.findViewById(R.id.phone_number)).getText().toString().replaceAll("[^0-9]", ""));

        dialer.findViewById(R.id.dial).performClick();
        Intent call = shadowOf(dialer).getNextStartedActivity();
        assertEquals(BraroTecVoIPCallScreen.class.getName(), call.getComponent().getClassName());
        Robolectric.buildActivity(BraroTecVoIPCallScreen.class, call).setup();
        OldCoreTest.runServiceOps(app);
        OldCoreTest.waitFor(() -> Engine.get().calls.connected);

        assertTrue(Engine.get().calls.connected);
        assertEquals(Long.parseLong(UK_MOBILE), Engine.get().calls.number);
        assertEquals(0, ((EditText) dialer.findViewById(R.id.phone_number)).length());
    }

    @Test
    public void nationalNumberIsDialledInTheCountryOfTheUsersPhone() throws Exception {
        Engine.get().createAccount("uk@example.com", "secret1", "Uk", null).phone = UK_MOBILE;
        CallSettingsHelper.login("uk@example.com", "", "secret1", true, false);
        OldCoreTest.runServiceOps(app);
        OldCoreTest.waitFor(() -> rms.getCookie().length() > 0);
        TwelveKeyDialer dialer = Robolectric.buildActivity(TwelveKeyDialer.class).setup().get();
        for (int key : new int[] {R.id.zero, R.id.seven, R.id.nine, R.id.one, R.id.one, R.id.one, R.id.two, R.id.three,
                R.id.four, R.id.five, R.id.six}) {
            dialer.findViewById(key).performClick();
        }
        dialer.findViewById(R.id.dial).performClick();
        Robolectric.buildActivity(BraroTecVoIPCallScreen.class, shadowOf(dialer).getNextStartedActivity()).setup();
        OldCoreTest.runServiceOps(app);
        OldCoreTest.waitFor(() -> Engine.get().calls.active);

        assertEquals(Long.parseLong(UK_MOBILE), Engine.get().calls.number);
    }

    @Test
    public void dialerClearEmptiesTheFieldWithoutSending() {
        TwelveKeyDialer dialer = Robolectric.buildActivity(TwelveKeyDialer.class).setup().get();
        dialer.findViewById(R.id.seven).performClick();
        dialer.onOptionsItemSelected(new RoboMenuItem(3));
        assertEquals(0, ((EditText) dialer.findViewById(R.id.phone_number)).length());
        assertNull(shadowOf(dialer).getNextStartedActivity());
    }

    @Test
    public void contactsListFiltersByTextAndReturnsPickedNumbers() {
        FakeContactsProvider.addPhone(1, "Ann Smith", "+44 7911 123456");
        FakeContactsProvider.addPhone(2, "Bob Jones", "+1 212 555 0100");
        FakeContactsProvider.addPhone(3, "Annette Roe", "+49 151 2345678");
        ContactsListActivity list = Robolectric.buildActivity(ContactsListActivity.class,
                new Intent(Intent.ACTION_PICK)).setup().get();
        ListView lv = list.getListView();
        assertEquals(3, lv.getAdapter().getCount());

        ((EditText) list.findViewById(R.id.search)).setText("bob");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, lv.getAdapter().getCount());

        shadowOf(lv).populateItems();
        lv.performItemClick(lv.getChildAt(0), 0, lv.getAdapter().getItemId(0));
        list.findViewById(R.id.btn_done).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertArrayEquals(new String[] {"+1 212 555 0100"}, shadowOf(list).getResultIntent().getStringArrayExtra("numbers"));
    }

    @Test
    public void contactNumberCanBeCalledAndShared() {
        FakeContactsProvider.addPhone(5, "Carol", "+44 7911 123456");
        ContactInfoActivity info = Robolectric.buildActivity(ContactInfoActivity.class,
                new Intent().putExtra(ContactInfoActivity.contactIdExtra, 5L)).setup().get();
        ListView lv = (ListView) info.findViewById(android.R.id.list);
        // one number: call, message, invite, share
        assertEquals(4, lv.getAdapter().getCount());

        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        Intent call = shadowOf(info).getNextStartedActivity();
        assertEquals(BraroTecVoIPCallScreen.class.getName(), call.getComponent().getClassName());
        assertEquals("+44 7911 123456", call.getData().getSchemeSpecificPart());

        lv.performItemClick(lv.getAdapter().getView(3, null, lv), 3, 3);
        Intent chooser = shadowOf(info).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("+44 7911 123456", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Runs the op intents the app sent to BraroTecServices and keeps the online users sent to the sync. */
    private boolean runOpsKeepingOnlineUsers(Intent[] online) {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (BraroTecServices.actionExecute.equals(next.getAction())) {
                Robolectric.buildService(BraroTecServices.class, next).create().startCommand(0, 1);
            } else if (next.getIntExtra(SyncContactsService.EXTRA_SYNC_OP, -1) == SyncContactsService.OP_SET_ONLINE) {
                online[0] = next;
            }
        }
        return true;
    }

    @Test
    public void syncSendsContactNumbersToEngineAndTakesItsOnlineUsers() throws Exception {
        Engine.Account account = signIn(app, 1.0);
        Engine.get().createAccount("bob@example.com", "secret2", "Bob", null).phone = "12125550100";
        FakeContactsProvider.addPhone(1, "Ann", "+44 7911 123456");
        FakeContactsProvider.addPhone(2, "Bob", "+1 212 555 0100");
        SyncContactsService service = Robolectric.buildService(SyncContactsService.class,
                new Intent().putExtra(SyncContactsService.EXTRA_SYNC_OP, SyncContactsService.OP_START)).create()
                .startCommand(0, 1).get();
        // the sync thread hands the numbers to the old service (op 51) once it has read them; the
        // sign-in's scheduled sync may be started before, and the engine's answer may come at once
        Intent[] online = {null};
        OldCoreTest.waitFor(() -> runOpsKeepingOnlineUsers(online) && account.contacts.size() == 2);
        assertTrue(account.contacts.containsKey(447911123456L));
        assertTrue(account.contacts.containsKey(12125550100L));
        assertTrue(ContactSyncManager.isKnownContact(447911123456L));

        // the engine answers the app's users among them, which the running sync takes
        OldCoreTest.waitFor(() -> runOpsKeepingOnlineUsers(online) && online[0] != null);
        service.onStartCommand(online[0], 0, 2);
        assertTrue(ContactSyncManager.isSyncedContact(12125550100L));
        assertEquals(0, ContactSyncManager.getLastSeen(12125550100L, false));
        assertEquals(-1, ContactSyncManager.getLastSeen(447911123456L, false));
    }

    /** Runs a contact sync (each sync's service stops itself) and hands it the engine's answer on the online users. */
    private void syncOnlineUsers() throws Exception {
        SyncContactsService service = Robolectric.buildService(SyncContactsService.class,
                new Intent().putExtra(SyncContactsService.EXTRA_SYNC_OP, SyncContactsService.OP_START)).create()
                .startCommand(0, 1).get();
        Intent[] online = {null};
        OldCoreTest.waitFor(() -> runOpsKeepingOnlineUsers(online) && online[0] != null);
        service.onStartCommand(online[0], 0, 2);
    }

    private ListView onlineList() {
        ContactsListActivity list = Robolectric.buildActivity(ContactsListActivity.class, new Intent()
                .putExtra(ContactsListActivity.LIST_TO_SHOW_KEY, ContactsListActivity.ONLINE_LIST_TYPE)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return list.getListView();
    }

    @Test
    public void syncedOnlineUsersShowInOnlineListsAndContactInfo() throws Exception {
        signIn(app, 1.0);
        Engine.get().createAccount("ann@example.com", "secret2", "Ann", null).phone = UK_MOBILE;
        Engine.get().createAccount("bob@example.com", "secret3", "Bob", null).phone = "12125550100";
        FakeContactsProvider.addPhone(1, "Ann", "+44 7911 123456");
        FakeContactsProvider.addPhone(2, "Bob", "+1 212 555 0100");
        FakeContactsProvider.addPhone(3, "Carl", "+49 151 2345678");
        syncOnlineUsers();
        // the three phones, and a name and a profile row for each of the two users
        OldCoreTest.waitFor(() -> FakeContactsProvider.rows.size() == 7);
        assertEquals(1, AccountManager.get(app).getAccountsByType("com.brarotec.android").length);

        ListView lv = onlineList();
        assertEquals(2, lv.getAdapter().getCount());

        // the home grid's calls cell opens the call tabs
        Robolectric.buildActivity(MainGridActivity.class).setup().get().onItemClick(null, null, 3, 3);
        Intent callTabs = shadowOf(app).getNextStartedActivity();
        assertEquals(ActionBarCallTabView.class.getName(), callTabs.getComponent().getClassName());
        ActionBarCallTabView tabs = Robolectric.buildActivity(ActionBarCallTabView.class, callTabs).setup().get();
        tabs.getActionBar().selectTab(tabs.getActionBar().getTabAt(ActionBarCallTabView.onlineTabIndex));
        shadowOf(Looper.getMainLooper()).idle();
        ListFragment onlineTab = (ListFragment) tabs.getSupportFragmentManager().findFragmentByTag(ActionBarCallTabView.onlineTabTag);
        assertEquals(2, onlineTab.getListAdapter().getCount());

        // an online row's contact (the sync's own) leads to the phone contact, shown online
        for (int i = 0; i < 2; i++) {
            Cursor row = (Cursor) lv.getAdapter().getItem(i);
            ContactInfoActivity info = Robolectric.buildActivity(ContactInfoActivity.class, new Intent()
                    .putExtra(ContactInfoActivity.contactIdExtra, row.getLong(row.getColumnIndex("contact_id")))).setup().get();
            assertEquals(row.getString(row.getColumnIndex("display_name")),
                    ((TextView) info.findViewById(R.id.ci_contact_label)).getText().toString());
            assertTrue(((TextView) info.findViewById(R.id.ci_contact_op_text)).getText().toString().startsWith("Online contact"));
        }
    }

    /** What a contact's info screen says of him. */
    private static String contactStatus(long contactId) {
        ContactInfoActivity info = Robolectric.buildActivity(ContactInfoActivity.class,
                new Intent().putExtra(ContactInfoActivity.contactIdExtra, contactId)).setup().get();
        return ((TextView) info.findViewById(R.id.ci_contact_op_text)).getText().toString();
    }

    @Test
    public void contactInfoCountsCallsOfOnlineUsersOnly() throws Exception {
        signIn(app, 5.0);
        Engine.get().createAccount("bob@example.com", "secret3", "Bob", null).phone = "12125550100";
        FakeContactsProvider.addPhone(2, "Bob", "+1 212 555 0100");
        FakeContactsProvider.addPhone(3, "Carl", "+49 151 2345678");
        syncOnlineUsers();
        OldCoreTest.waitFor(() -> FakeContactsProvider.rows.size() == 4);
        for (String number : new String[] {"491512345678", "12125550100", "12125550100"}) {
            BraroTecVoIPCallScreen call = Robolectric.buildActivity(BraroTecVoIPCallScreen.class, new Intent(Intent.ACTION_CALL,
                    Uri.fromParts("tel", number, null)).setClass(app, BraroTecVoIPCallScreen.class).putExtra("paidcall", true)).setup().get();
            OldCoreTest.runServiceOps(app);
            OldCoreTest.waitFor(() -> Engine.get().calls.connected);
            call.findViewById(R.id.btnEndCall).performClick();
            OldCoreTest.runServiceOps(app);
            OldCoreTest.waitFor(() -> !Engine.get().calls.active);
        }

        assertEquals("Not all numbers are online contacts", contactStatus(3));
        assertEquals("Online contact, calls: 2", contactStatus(2));
    }

    @Test
    public void lastOnlineUserGoingOfflineDropsOutAtTheNextSync() throws Exception {
        signIn(app, 1.0);
        Engine.get().createAccount("ann@example.com", "secret2", "Ann", null).phone = UK_MOBILE;
        FakeContactsProvider.addPhone(1, "Ann", "+44 7911 123456");
        syncOnlineUsers();
        OldCoreTest.waitFor(() -> FakeContactsProvider.rows.size() == 3);
        assertEquals(1, onlineList().getAdapter().getCount());

        // Ann goes offline: the engine's answer to the next sync names nobody
        Engine.get().accounts.remove("ann@example.com");
        syncOnlineUsers();
        OldCoreTest.waitFor(() -> FakeContactsProvider.rows.size() == 1);
        assertEquals(0, onlineList().getAdapter().getCount());
    }

    @Test
    public void contactInfoRefreshesOnAChangeAndLeavesNoneToTheScreenGoneOnTurning() {
        FakeContactsProvider.addPhone(5, "Carol", "+44 7911 123456");
        Intent intent = new Intent().putExtra(ContactInfoActivity.contactIdExtra, 5L);
        // Carol's info, the phone turned (the screen is made again), then back
        ActivityController<ContactInfoActivity> turned = Robolectric.buildActivity(ContactInfoActivity.class, intent).setup().recreate();
        turned.get().onBackPressed();
        turned.pause().stop().destroy();
        ContactInfoActivity open = Robolectric.buildActivity(ContactInfoActivity.class, intent).setup().get();

        // Carol gets a second number: the contacts provider tells of the change to her contact
        FakeContactsProvider.addPhone(5, "Carol", "+1 212 555 0100");
        app.getContentResolver().notifyChange(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 5), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((ListView) open.findViewById(android.R.id.list)).getAdapter().getCount());
    }
}
