package com.brarotec.android.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.config.UiManager;
import app.contact.dialog.ContactListFragment2;
import app.contact.dialog.FavoritesFragment;
import app.contact.dialog.RecentFragment;
import app.session.SettingsManager;
import app.session.SettingsStore;

import com.brarotec.android.R;
import com.brarotec.android.fragments.UpdateFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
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
        MainActivity.instance = null;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.RECORD_AUDIO);
        // A user who signed in earlier: the stored user info has a name and a phone number.
        new SettingsStore(app);
        SettingsStore.userInfo.name = "Ann Lee";
        SettingsStore.userInfo.email = "ann@example.org";
        SettingsStore.userInfo.phone = "14155550100";
        new SettingsStore(app).saveSettings();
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

        System.out.println("First screen (" + main.getClass().getSimpleName() + "): " + visibleTexts(main.getWindow().getDecorView()));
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
