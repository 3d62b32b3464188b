/*
 * Shows a dialpad fragment in the bottom frame and, on displays at least 800 pixels tall, a
 * contact list in the top frame that both the dialpad and a toolbar search filter. Dialpad input
 * reaches onQueryChanged, which stores the text in query and restarts a 200 ms Timer; the timer
 * thread posts message 1 to handler, which applies query on the UI thread. The toolbar SearchView
 * filters at once through SearchListener, tracked by lastQuery. Without a contact list, filtering
 * and the search menu are skipped. Call requests go to UiManager.showCallEntry.
 */
package com.brarotec.android.activities;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import app.config.UiManager;
import app.contact.dialog.ContactListFragment2;
import app.contact.dialog.DialerFragment;
import app.contact.dialog.FragmentNavigator;
import app.ui.ThemedActivity;
import app.util.AppUtils;

import com.brarotec.android.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DialerActivity extends ThemedActivity implements FragmentNavigator, ContactListFragment2.Listener, DialerFragment.DialerListener {
    public static final String TAG = "DialerActivity";
    public Toolbar toolbar;
    public ContactListFragment2 contactsFragment = null;
    public DialerFragment dialpadFragment = null;

    public Timer searchTimer = null;
    public String query = "";
    /**
     * Share of the screen passed to the dialpad as displayPercent; raised to 100 when the contact
     * list is left out.
     */
    public int displayPercent = 60;

    public final boolean enabled = true;
    public SearchView searchView = null;
    public MenuItem searchItem = null;
    public Menu menu = null;

    public SearchListener queryListener = null;

    @Override
    public List<Class> getBackStack() {
        return null;
    }

    @Override
    public void popFragment(){
    }

    @Override
    public void showFragment(Fragment fragment, Class navigatedTo, boolean addToStack) {

    }
    /**
     * Built while the activity is constructed on the main thread, so handleMessage runs there and
     * not on the Timer thread; it reads query at delivery time, so the latest text wins.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            contactsFragment.setFilter(query);
        }
    };

    @Override
    public void onRefresh() {
    }

    @Override
    public void onCallRequested(long rowId, String name, String phone, int type) {
        UiManager.getInstance().showCallEntry(this, rowId, name, phone, type);
    }

    @Override
    public void onUriSelected(Uri uri) {
    }

    @Override
    public void onQueryChanged(String query, int matchCount) {
        if (contactsFragment == null)
            return;

        this.query = query;
        // Only one pending timer is kept, because each new input cancels the previous one.
        // Example: digits 5 then 55 typed 100 ms apart filter only by 55, 200 ms after the second.
        if (searchTimer != null) {
            searchTimer.cancel();
        }

        // Debounce filtering of the contact list
        searchTimer = new Timer();
        TimerTask doAsyncTask = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(1);
            }
        };

        try {
            searchTimer.schedule(doAsyncTask, 200);
        }catch(Exception e) {}
    }

    /**
     * The digit value arrives as matchCount, which onQueryChanged does not read.
     */
    @Override
    public void onDigitsChanged(String numbers, int digit) {
        // The dialpad's digits filter the contact list
        onQueryChanged(numbers, digit);
    }

    public class SearchListener implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

        @Override
        public boolean onQueryTextSubmit(String query) {
            return onQueryTextChange(query);
        }

        @Override
        public boolean onQueryTextChange(String query) {
            // Compared ignoring case, so changing Ann to ann does not refilter; returning false
            // keeps the SearchView's default handling. This path updates only lastQuery, not
            // query.
            if (lastQuery.equalsIgnoreCase(query))
                return false;

            lastQuery = query;

            if (contactsFragment != null) {
                try {
                    contactsFragment.setFilter(lastQuery);
                }catch(Exception e) {}
            }

            return false;
        }

        @Override
        public boolean onClose() {
            // Closing the search clears the filter; if it was already empty, the equality check
            // makes this a no-op.
            onQueryTextChange("");
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // While search is expanded, the first back press clears and collapses it and resets the
        // filter instead of leaving. queryListener is set here because searchView is only assigned
        // in onCreateOptionsMenu, which creates the listener in the same call.
        if (searchView != null && !searchView.isIconified()) {
            searchView.setQuery("", false);
            searchView.setIconified(true);
            searchView.clearFocus();
            queryListener.onQueryTextChange("");
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // placeholder runs before super.onCreate.
        AppUtils.placeholder();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dial);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Example: a display 760 pixels tall hides the top frame and gives the dialpad the whole
        // area; 800 or more keeps both.
        boolean addContacts = true;

        // Small screens show only the dialpad
        if (metrics.heightPixels < 800) {
            addContacts = false;
            displayPercent = 100;
            findViewById(R.id.generic_frame_top).setVisibility(View.GONE);
        }

        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction tr = fm.beginTransaction();

        // After recreation the fragment manager has already re-added the fragments, so they are
        // looked up by frame instead of being added twice.
        if (savedInstanceState != null) {
            dialpadFragment = (DialerFragment) fm.findFragmentById(R.id.generic_frame_bottom);
            if (addContacts)
                contactsFragment = (ContactListFragment2) fm.findFragmentById(R.id.generic_frame_top);
        }

        Bundle bundle = new Bundle();
        bundle.putInt("displayPercent", displayPercent);
        bundle.putBoolean("toolbar", true);
        if (dialpadFragment == null) {
            dialpadFragment = new DialerFragment();
            dialpadFragment.setArguments(bundle);

            tr.add(R.id.generic_frame_bottom, dialpadFragment);
        }

        if(addContacts && contactsFragment == null) {
            // A fresh bundle, so the contact list gets only its mode and not the dialpad's keys.
            bundle = new Bundle();
            bundle.putInt("mode", 3);
            contactsFragment = new ContactListFragment2();
            contactsFragment.setArguments(bundle);
            tr.add(R.id.generic_frame_top, contactsFragment);
        }


        // Whichever fragments are new go into one transaction, which is committed even when
        // nothing was added.
        tr.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu mainMenu) {
        // Without a contact list there is nothing to search, so no menu is inflated.
        if (contactsFragment == null)
            return true;

        getMenuInflater().inflate(R.menu.dialpad, mainMenu);
        menu = mainMenu;
        searchItem = menu.findItem(R.id.action_search);

        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        if(queryListener == null) {
            queryListener = new SearchListener();
        }

        if (searchView != null) {
            searchView.setOnQueryTextListener(queryListener);
            searchView.setOnCloseListener(queryListener);
            searchView.setQueryHint(
                    "Search Contacts");
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id) {
            case android.R.id.home:
                // Up goes straight to the base back handling, skipping the search collapse in
                // onBackPressed.
                super.onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer and removing pending message 1 keeps a late filter call from
        // reaching the contact fragment after destroy.
        if (searchTimer != null) {
            searchTimer.cancel();
            searchTimer = null;
        }
        handler.removeMessages(1);
        super.onDestroy();
    }

    /**
     * Last text applied from the search view; starts empty, so an initial empty query is ignored.
     */
    public String lastQuery = "";
}
