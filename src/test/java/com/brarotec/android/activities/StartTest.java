package com.brarotec.android.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.design.widget.NavigationView;

import app.config.UiManager;
import app.contact.dialog.AboutFragment;
import app.contact.dialog.AccountFragment;
import app.contact.dialog.CallRecordsFragment;
import app.contact.dialog.RateListFragment;
import app.contact.dialog.TicketListFragment;
import app.contact.dialog.ContactListFragment2;
import app.contact.dialog.FavoritesFragment;
import app.contact.dialog.RecentFragment;
import app.session.SettingsManager;
import app.session.SettingsStore;

import com.brarotec.android.R;
import com.brarotec.android.brarotec.BraroTecAPI;
import com.brarotec.android.fragments.PaymentFragment;
import com.brarotec.android.fragments.ReferralFragment;
import com.brarotec.android.fragments.UpdateFragment;
import com.brarotec.android.voip.CallService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the launcher activity (StartupActivity) runs the app's start path with the engine
 * stand-in and opens the main screen, or the update screen while the version is expired.
 * `mvn -B test -Dtest=StartTest` prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        // The app keeps its services in statics; each test starts like a new process.
        UiManager.instance = null;
        BraroTecAPI._instance = null;
        MainActivity.instance = null;
        CallService.callbackHandler = null;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.RECORD_AUDIO);
        // A user who signed in earlier: the stored user info has a name and a phone number.
        SettingsStore store = new SettingsStore(app);
        SettingsStore.userInfo.name = "Ann Lee";
        SettingsStore.userInfo.email = "ann@example.org";
        SettingsStore.userInfo.phone = "14155550100";
        store.saveSettings();
    }

    /** Runs the launcher activity and returns the activity it opened, started in turn. */
    private Activity start() {
        Activity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        assertTrue("StartupActivity finishes", startup.isFinishing());
        Intent next = shadowOf(startup).getNextStartedActivity();
        assertNotNull("StartupActivity opens the next screen", next);
        Class<? extends Activity> screenClass = classOf(next);
        Activity screen = Robolectric.buildActivity(screenClass, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void startEndsOnMainWithTabs() {
        Activity screen = start();
        assertTrue("first screen is MainActivity, not " + screen, screen instanceof MainActivity);
        MainActivity main = (MainActivity) screen;

        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Favorites", tabs.getTabAt(0).getText());
        assertEquals("Contacts", tabs.getTabAt(1).getText());
        assertEquals("Recent", tabs.getTabAt(2).getText());
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        List<Fragment> pages = ((MainActivity.TabsAdapter) pager.getAdapter()).fragments;
        assertTrue(pages.get(0) instanceof FavoritesFragment);
        assertTrue(pages.get(1).getClass() == ContactListFragment2.class);
        assertTrue(pages.get(2) instanceof RecentFragment);

        // UiManager knows the screen the user sees (its dialogs and navigation use it).
        assertTrue(UiManager.getInstance().activityStack.contains(main));

        // The overflow holds only the main screen's own items (with a recognizer, voice search
        // too), and the dialler item opens the dialler.
        main.voiceSearchAvailable = true;
        MenuBuilder menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        assertEquals(Arrays.asList("Search", "Voice search", "Dialer"), visibleTitles(menu));
        main.onOptionsItemSelected(menu.findItem(R.id.action_dialer));
        assertEquals(DialerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        System.out.println("First screen (" + main.getClass().getSimpleName() + "): " + visibleTexts(main.getWindow().getDecorView()));
    }

    @Test
    public void eachStartWorksOnTheUserInfoItLoaded() {
        start();
        MainActivity.finishInstance();
        start();
        // Server replies are merged into the user info that the settings hold and save.
        assertTrue(BraroTecAPI.getInstance().mResponse == SettingsStore.userInfo);
    }

    @Test
    public void expiredVersionEndsOnUpdateScreen() {
        start();
        // A mandatory-update reply marks this version expired; the next start shows the update.
        SettingsManager.markVersionExpired();
        MainActivity.finishInstance();

        Activity screen = start();
        assertTrue("expired version opens GenericActivity, not " + screen, screen instanceof GenericActivity);
        Fragment fragment = ((GenericActivity) screen).getSupportFragmentManager().findFragmentById(R.id.generic_frame);
        assertTrue(fragment instanceof UpdateFragment);
        assertTrue(SettingsManager.isVersionExpired());
        System.out.println("Expired start (" + screen.getClass().getSimpleName() + "): " + visibleTexts(screen.getWindow().getDecorView()));
    }

    @Test
    public void deniedPermissionsAreAskedAgainThenStartupEnds() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        String[] asked = shadowOf(startup).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(asked));
        int[] denied = {android.content.pm.PackageManager.PERMISSION_DENIED};

        deliver(startup, asked, denied);
        assertFalse(startup.isFinishing());
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(startup).getLastRequestedPermission().requestedPermissions[0]);

        // The third round gives up: a dialog explains, and any answer ends the start.
        deliver(startup, asked, denied);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((android.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(startup.isFinishing());
        for (Intent next; (next = shadowOf(startup).getNextStartedActivity()) != null; )
            assertFalse(next.toString(), next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName()));
    }

    @Test
    public void cancelledPermissionRequestHoldsTheStart() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // A cancelled request answers with empty arrays: the start waits for the next round.
        deliver(startup, new String[0], new int[0]);
        assertFalse(startup.isFinishing());
    }

    /** Hands the answer to the activity as the platform does, which ends the pending request. */
    private static void deliver(Activity activity, String[] permissions, int[] results) {
        ReflectionHelpers.setField(Activity.class, activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(1, permissions, results);
    }

    @Test
    public void drawerOpensEachScreen() {
        MainActivity main = (MainActivity) start();
        android.view.Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        int[] items = {R.id.nav_account, R.id.nav_invite, R.id.nav_callrecords, R.id.nav_buy, R.id.nav_rate, R.id.nav_help, R.id.nav_about};
        Class[] screens = {AccountFragment.class, ReferralFragment.class, CallRecordsFragment.class, PaymentFragment.class,
                RateListFragment.class, TicketListFragment.class, AboutFragment.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(drawer.performIdentifierAction(items[i], 0));
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(GenericActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(screens[i].getName(), next.getStringExtra("genFragmentClass"));
        }
        // "Rate us" shows the rating dialog.
        drawer.performIdentifierAction(R.id.nav_rateus, 0);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.rate_stars));
        ShadowDialog.getLatestDialog().dismiss();
        // Logout asks first; only the confirmation logs out.
        drawer.performIdentifierAction(R.id.nav_logout, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void searchFiltersTheCurrentTab() {
        BraroTecAPI.ContactInfo ann = recent(1, "Ann Lee", "4915112345678");
        BraroTecAPI.ContactInfo bob = recent(2, "Bob Stone", "4915187654321");
        SettingsStore store = new SettingsStore(RuntimeEnvironment.getApplication());
        SettingsStore.userInfo.recents = new ArrayList<BraroTecAPI.ContactInfo>(Arrays.asList(ann, bob));
        store.saveSettings();

        MainActivity main = (MainActivity) start();
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        RecentFragment recent = (RecentFragment) ((MainActivity.TabsAdapter) pager.getAdapter()).getItem(2);
        assertEquals(2, recent.adapter.getItemCount());

        main.queryListener.onQueryTextChange("bob");
        assertEquals(1, recent.adapter.getItemCount());
        assertEquals("Bob Stone", recent.adapter.contacts.get(0).name);
        // Another tab and back shows the whole list; the same text filters it again.
        pager.setCurrentItem(1);
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, recent.adapter.getItemCount());
        main.queryListener.onQueryTextChange("bob");
        assertEquals(1, recent.adapter.getItemCount());
        main.queryListener.onQueryTextChange("8765");
        assertEquals(1, recent.adapter.getItemCount());
        main.queryListener.onQueryTextChange("");
        assertEquals(2, recent.adapter.getItemCount());
    }

    private static BraroTecAPI.ContactInfo recent(long id, String name, String phone) {
        BraroTecAPI.ContactInfo ci = new BraroTecAPI.ContactInfo();
        ci.id = id;
        ci.name = name;
        BraroTecAPI.PhoneInfo pi = new BraroTecAPI.PhoneInfo();
        pi.phone = phone;
        ci.c = new BraroTecAPI.PhoneInfo[] {pi};
        return ci;
    }

    public static List<String> visibleTitles(android.view.Menu menu) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).isVisible())
                titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    private static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collect(group.getChildAt(i), texts);
        }
    }
}
