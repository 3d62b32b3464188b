/*
 * Shows a searchable list of phone numbers, or of rows of a custom profile MIME type, and in its
 * pick modes lets the user select rows and return or act on their numbers. onCreate sets the mode
 * flags from the intent action and the LIST_TO_SHOW_KEY extra. showToast closes the adapter's old
 * cursor, queries ContactsContract and swaps the new cursor into ContactsAdapter; onResume,
 * SearchRunnable, ListRefreshHandler and StateRefreshRunnable all reach it. Content changes arrive
 * through ContactsObserver as handler message 1, or are parked as message 2 while
 * ContactsScrollListener is flinging or paused. onPause closes the cursor and pauses the listener,
 * and DeferredRunnable resumes it 100 ms after onResume, which turns any parked change into a
 * reload.
 */
package com.brarotec.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.config.UiManager;
import app.util.PhoneUtils;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * Serves as the TextWatcher of the search field and as the click listener for the Done and None
 * buttons and for the empty-list text.
 */
public class ContactsListActivity extends BraroTecBaseUiListActivity implements TextWatcher,
        View.OnClickListener {

    /**
     * The extra's value is compared with ONLINE_LIST_TYPE and FAVORITE_LIST_TYPE. Any other value,
     * DEFAULT_LIST_TYPE included, or no extra at all, leaves both flags false, and the list then
     * shows every visible phone number.
     */
    public static final String LIST_TO_SHOW_KEY = "listToShow";
    public static final String DEFAULT_LIST_TYPE = "default";
    public static final String ONLINE_LIST_TYPE = "online";
    public static final String FAVORITE_LIST_TYPE = "favorite";

    protected ListView listView;
    protected EditText searchField;
    protected ContactsScrollListener scrollListener = null;
    /**
     * Event time of the last printing key that dispatchKeyEvent forwarded to the search field; -1
     * until one is forwarded.
     */
    protected long lastKeyTime = -1;
    /**
     * Message 1 means reload now. Message 2 is a reload parked until a fling or a pause ends.
     * deferredRunnable is posted here as well, so ContactsScrollListener.release() cancels all of
     * them together.
     */
    protected final Handler handler = new ListRefreshHandler(this);
    protected SimpleCursorAdapter adapter = null;
    /**
     * Trimmed text of the last search that was applied; afterTextChanged compares new text against
     * it so that an unchanged query schedules nothing.
     */
    protected String searchText = "";
    protected WindowManager windowManager = null;
    protected View emptyView = null;
    /**
     * Also true for the conference, rates and invite actions, so that row taps and the row icon
     * act as selection.
     */
    boolean pickMode = false;
    private boolean conferenceMode = false;
    private boolean ratesMode = false;
    boolean inviteMode = false;
    protected Contact[] contacts = null;
    protected HashMap contactsById = null;
    protected ContactsObserver contentObserver = null;
    /**
     * Background that ContactsAdapter gives to selected rows, both in bindView and in
     * toggleSelection.
     */
    protected int highlightColor = Color.rgb(90, 90, 90);
    /**
     * Chooses the Data profile query in showToast over the Phone query, and lets runOnUi reload
     * the list.
     */
    protected boolean showOnline = false;
    protected boolean showFavorites = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setScreenId(22);
        setContentView(R.layout.contacts_list);
        Intent intent = getIntent();
        // With no action, every mode flag stays false and the screen is a plain browse list.
        if (intent.getAction() != null) {
            String WILDCAT_CALL_ACTION = getResources().getString(
                    R.string.wildcat_conference_call_action);
            String BRAROTEC_CHOOSE_FOR_RATE_ACTION = getResources().getString(
                    R.string.brarotec_choose_for_rate_action);
            String BRAROTEC_INVITE_ACTION = getResources().getString(
                    R.string.brarotec_invite_action); // invite contacts for brarotec

            pickMode = intent.getAction().compareTo(Intent.ACTION_PICK) == 0;
            conferenceMode = intent.getAction().compareTo(WILDCAT_CALL_ACTION) == 0;
            ratesMode = intent.getAction().compareTo(BRAROTEC_CHOOSE_FOR_RATE_ACTION) == 0;
            inviteMode = intent.getAction().compareTo(BRAROTEC_INVITE_ACTION) == 0;
            // Each of the three custom actions counts as a pick as well, so onListItemClick and
            // pickContact act for them too.
            pickMode = (pickMode || conferenceMode || ratesMode || inviteMode);
        }
        String listToShow = intent.getStringExtra(LIST_TO_SHOW_KEY);

        if (listToShow != null) {
            if (listToShow.compareTo(ONLINE_LIST_TYPE) == 0) {
                showOnline = true;
                showFavorites = false;

            } else if (listToShow.compareTo(FAVORITE_LIST_TYPE) == 0) {
                showOnline = false;
                showFavorites = true;

            }
        }

        listView = getListView();
        searchField = (EditText) findViewById(R.id.search);
        searchField.addTextChangedListener(this);
        searchField.setVisibility(View.VISIBLE);
         // ContactsObserver is built on the list handler, so its onChange runs on that handler's
         // thread.
         contentObserver = new ContactsObserver(this, handler);
        listView.setFastScrollEnabled(true);
        listView.setSmoothScrollbarEnabled(true);

        // When the screen is hosted inside another activity, getParent() returns that host. The
        // scroll listener's constructor keeps only the handler.
        Activity parent = getParent();
        if (parent == null) {
            parent = this;
        }
        scrollListener = new ContactsScrollListener(parent, handler);
        listView.setOnScrollListener(scrollListener);

        // In invite mode the Done/None bar stays hidden and the choice mode stays none, so
        // onListItemClick selects nothing and only the row icon's pickContact returns a number.
        if (pickMode) {
            TextView msgView = (TextView) findViewById(R.id.msg_label);
            msgView.setText("Select contacts that you wish to send a message to.");
            if (inviteMode == false) {
                LinearLayout view = (LinearLayout) findViewById(R.id.selector_mode);
                view.setVisibility(View.VISIBLE);
                Button allBtn = (Button) findViewById(R.id.btn_done);
                if (conferenceMode) {
                    allBtn.setText(R.string.conference_select_all_btn_lbl);
                } else if (ratesMode) {
                    msgView.setText("Select contacts for which you would like to get paid call rates.");
                    allBtn.setText(R.string.rates_select_all_btn_lbl);
                }
                allBtn.setOnClickListener(this);
                Button noneBtn = (Button) findViewById(R.id.btn_none);
                noneBtn.setOnClickListener(this);
                // onListItemClick toggles a selection only when the choice mode is not none. The
                // selection itself lives in the adapter's map, not in the ListView's checked
                // state.
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            } else {

                msgView.setText("Add your friends & family for free calls and messaging. SMS invites will be sent.");
            }
            msgView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Gives outside callers a way to run the inherited onAttachedToWindow.
     */
    public void notifyAttached() {
        super.onAttachedToWindow();
    }

    @Override
    public boolean onSearchRequested() {

        // A synthetic down-then-up touch at (0,0) on the search field focuses it as a real tap
        // would. Returning false tells the framework that no system search UI was started.
        searchField.requestFocus();
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0);
        searchField.dispatchTouchEvent(event);
        event = MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0);
        searchField.dispatchTouchEvent(event);
        return false;

    }

    @Override
    protected void onDestroy() {
        // release() clears every pending message and callback on the list handler before the
        // cursor is closed, so no reload can run on a destroyed screen.
        scrollListener.release();
        if (adapter != null) {
            final Cursor cursor = adapter.getCursor();
            if (cursor != null) {
                // The activity must stop managing the cursor, and the adapter must drop it, before
                // it is closed. Otherwise the activity or the adapter would later touch a closed
                // cursor.
                stopManagingCursor(cursor);
                adapter.changeCursor(null);
                cursor.unregisterContentObserver(contentObserver);
                cursor.close();
            }
            // With the adapter gone, ListRefreshHandler and StateRefreshRunnable skip their
            // reloads.
            adapter = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    
        // While paused, ContactsObserver parks changes as message 2 instead of reloading. The
        // adapter is kept, so the reload in onResume reuses it and its selection through
        // changeCursor.
        scrollListener.pause();
        if (adapter != null) {
            final Cursor cursor = adapter.getCursor();
            if (cursor != null) {
                stopManagingCursor(cursor);
                adapter.changeCursor(null);
                cursor.unregisterContentObserver(contentObserver);
                cursor.close();
            }
        }
        final InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

    }

    @Override
    protected void onResume() {
            // Requeries with the current search text before super.onResume(), because onPause
            // closed the cursor.
            showToast(searchText);
        super.onResume();
        // For these 100 ms the listener is still paused, so changes stay parked; resume() then
        // turns a parked change into a single reload.
        handler.postDelayed(deferredRunnable, 100);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
    }

    private void reloadContacts() {
        // Passing null reloads with no name filter. The searchText field keeps its value, because
        // showToast's parameter shadows it.
        showToast(null);
    }

    // Reloads the contact list, filtered by the given search text.
    protected final void showToast(String searchText) {
        // The previous cursor is detached and closed before a new query, so each reload leaves
        // only one open cursor registered with the observer.
        if ((adapter != null)) {
            final Cursor c = adapter.getCursor();
            if (c != null) {
                stopManagingCursor(c);
                adapter.changeCursor(null);
                c.unregisterContentObserver(contentObserver);
                c.close();
            }
        }
        // display_name binds to R.id.display_name and data1 to R.id.display_number. Both
        // projections expose those column names, since Phone.DATA1 is the data1 column.
        final String[] FROM = { "display_name", "data1", "contact_id" };
        final int[] TO = { R.id.display_name, R.id.display_number };
        Cursor cursor = null;
        if (showOnline) {
            // run showOnly clause

            TextView emptyText = (TextView) ((LinearLayout) findViewById(android.R.id.empty))
                    .getChildAt(0);
            // The empty text's id is switched so that onClick can tell the cases apart:
            // no_online_buddies and no_contacts are clickable, while no_search_buddies has no
            // listener.
            if (searchText == null || searchText.length() == 0) {
                emptyText.setId(R.id.no_online_buddies);
                emptyText.setText(R.string.no_buddy_found);
                emptyText.setOnClickListener(this);
            } else {
                emptyText.setId(R.id.no_search_buddies);
                emptyText.setText(R.string.no_contact_found);
                emptyText.setOnClickListener(null);

            }
            if (searchText == null) {
                searchText = "";
            }
            String[] PROJECTION = new String[] { Data._ID, Data.CONTACT_ID, Data.DISPLAY_NAME,
                    Data.PRESENCE, Data.DATA1, Data.DATA3, Data.DATA5, Data.DATA4,
                    Data.RAW_CONTACT_ID, Data.DATA2, };

            // Keeps rows of the profile MIME type whose DATA5 is at least 0 and whose DATA2 and
            // DATA1 are each at least 7 characters long. In SQL, length(NULL) is NULL, so rows
            // with a null DATA1 or DATA2 are dropped too.
            String selectionClause = new StringBuilder().append(Data.MIMETYPE + " = ?")
                    .append(" and " + Data.DATA5 + " >= ?").toString()
                    + " and length(" + Data.DATA2 + ") >= " + Integer.toString(7);

            selectionClause += " and length(" + Data.DATA1 + ") >= " + Integer.toString(7);

            String[] selectionArgs = new String[] { "vnd.android.cursor.item/vnd.brarotec.profile",
                    Integer.toString(0) };
            if (searchText.compareTo("") != 0) {
                // do contains on name
                selectionClause += " and " + Data.DISPLAY_NAME + " like ?";
                // The name filter is a substring LIKE. For example, a search for "ann" binds
                // "%ann%" and matches "Joanne".
                selectionArgs = new String[] { "vnd.android.cursor.item/vnd.brarotec.profile",
                        Integer.toString(0), "%" + searchText + "%" };
            }

            // The inner CAST turns DATA5 > 0 into 0 or 1, and sorting that ascending puts rows
            // with a DATA5 of 0 first. For example, a row with DATA5 "0" comes before one with
            // "3", and each group is ordered by localized name.
            String sortOrder = new StringBuilder().append(
                    "CAST( ( CAST(" + Data.DATA5 + " AS INTEGER) > 0) AS INTEGER) ASC, ").append(
                    Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC").toString();

            final Uri uri = ContactsContract.Data.CONTENT_URI;
            // managedQuery ties the cursor to the activity's lifecycle until stopManagingCursor is
            // called in the next reload, onPause or onDestroy.
            cursor = managedQuery(uri, PROJECTION, selectionClause, selectionArgs,
                    sortOrder);
            // Changes to the queried data now reach ContactsObserver.onChange, which schedules
            // message 1.
            cursor.registerContentObserver(contentObserver);
            // nothing online and no search text
            if (cursor.getCount() == 0 && !rms.dynamicinfo.isEnabled()) {
                // With no rows, no search text and rms.dynamicinfo.isEnabled() false, the empty
                // text switches to no_online_buddy_found and stops being clickable.
                if (searchText == null || searchText.length() == 0) {
                    emptyText.setId(R.id.no_online_buddies);
                    emptyText.setText(R.string.no_online_buddy_found);
                    emptyText.setOnClickListener(null);

                }
            }
            

        } else {

            // run all.
            TextView emptyText = (TextView) ((LinearLayout) findViewById(android.R.id.empty))
                    .getChildAt(0);
            if (searchText == null || searchText.length() == 0) {
                emptyText.setId(R.id.no_contacts);
                emptyText.setText(R.string.add_contacts);
                emptyText.setOnClickListener(this);
            } else {
                emptyText.setId(R.id.no_search_buddies);
                emptyText.setText(R.string.no_contact_found);
                emptyText.setOnClickListener(null);

            }
            if (searchText == null) {
                searchText = "";
            }
            final String[] PROJECTION = new String[] { Phone._ID, Phone.CONTACT_ID,
                    Phone.DISPLAY_NAME, Phone.PRESENCE, Phone.DATA1, Phone.DATA3 };

            String sortOrder = new StringBuilder().append(
                    Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC").toString();

            // Restricts the list to numbers of contacts in visible groups. The favorite list
            // additionally requires STARRED = 1.
            String selectionClause = Phone.IN_VISIBLE_GROUP + " = '1' ";
            if (showFavorites) {
                selectionClause += " and " + Phone.STARRED + " = 1";

            }

            // Without search text the clause has no placeholder, so the arguments stay null.
            String[] selectionArgs = null;
            if (searchText.compareTo("") != 0) {
                // do contains on name
                selectionClause += " and " + Phone.DISPLAY_NAME + " like ?";
                selectionArgs = new String[] { "%" + searchText + "%" };
            }
            final Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            cursor = managedQuery(uri, PROJECTION, selectionClause,
                    selectionArgs, sortOrder);
            cursor.registerContentObserver(contentObserver);
        }

        // Drops the current row views so the rows are rebuilt from the new cursor.
        listView.removeAllViewsInLayout();
        // The adapter is created once and then reused through changeCursor, so its selection map,
        // keyed by phone row id, carries over across searches and refreshes.
        if (adapter == null) {
            adapter = new ContactsAdapter(this, this, R.layout.contact_entry_item3, cursor, FROM,
                    TO);
            listView.setAdapter(adapter);
        } else {
            adapter.changeCursor(cursor);
        }
       

        // The empty text is shown only when the new cursor has no rows.
        if (cursor != null && cursor.getCount() > 0) {
            LinearLayout viewLayout = (LinearLayout) findViewById(android.R.id.empty);
            View text = viewLayout.getChildAt(0);
            text.setVisibility(View.GONE);

        }

        else {
            LinearLayout viewLayout = (LinearLayout) findViewById(android.R.id.empty);
            View text = viewLayout.getChildAt(0);
            text.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void onBackPressed() {
        // Only a plain ACTION_PICK returns RESULT_CANCELED on Back; the other pick modes set no
        // result here.
        if (pickMode) {
            if (!conferenceMode) {
                if (!ratesMode) {
                    if (!inviteMode) {
                        setResult(RESULT_CANCELED);
                    }
                }
            }
        }
        super.onBackPressed();
        finish();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        boolean dispatched = true;
        // Printing keys are forwarded only on their first down event. A repeat keeps the original
        // downTime but has a later eventTime, and an up event has a later eventTime too. For
        // example, 'a' held from t=1000 is forwarded once, at t=1000. lastKeyTime stops the same
        // event from being forwarded twice.
        switch (event.getKeyCode()) {
        default:
            // printing keys go to the search field, once per key press
            if (event.isPrintingKey()) {
                if (lastKeyTime != event.getEventTime()) {
                    if (event.getDownTime() == event.getEventTime()) {
                        lastKeyTime = event.getEventTime();
                        searchField.dispatchKeyEvent(event);
                    }

                }
            } else dispatched = super.dispatchKeyEvent(event);

            break;
        }
        return dispatched;
    }

    /**
     * Builds the same cursor as the all-numbers branch of showToast and returns it with the
     * observer already registered. It also sets the empty text the same way.
     */
    private Cursor queryPhones(String searchText) {

        TextView emptyText = (TextView) ((LinearLayout) findViewById(android.R.id.empty))
                .getChildAt(0);
        if (searchText == null || searchText.length() == 0) {
            emptyText.setId(R.id.no_contacts);
            emptyText.setText(R.string.add_contacts);
            emptyText.setOnClickListener(this);
        } else {
            emptyText.setId(R.id.no_search_buddies);
            emptyText.setText(R.string.no_contact_found);
            emptyText.setOnClickListener(null);

        }
        if (searchText == null) {
            searchText = "";
        }
        final String[] PROJECTION = new String[] { Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME,
                Phone.PRESENCE, Phone.DATA1, Phone.DATA3 };

        String sortOrder = new StringBuilder().append(
                Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC").toString();

        String selectionClause = Phone.IN_VISIBLE_GROUP + " = '1' ";
        if (showFavorites) {
            selectionClause += " and " + Phone.STARRED + " = 1";

        }

        String[] selectionArgs = null;
        if (searchText.compareTo("") != 0) {
            // do contains on name
            selectionClause += " and " + Phone.DISPLAY_NAME + " like ?";
            selectionArgs = new String[] { "%" + searchText + "%" };
        }
        final Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        final Cursor temp = managedQuery(uri, PROJECTION, selectionClause,
                selectionArgs, sortOrder);
        temp.registerContentObserver(contentObserver);
        return temp;
    }

    /**
     * Builds the same cursor as the online branch of showToast, including the switch to
     * no_online_buddy_found when nothing matches, and returns it with the observer already
     * registered.
     */
    private Cursor queryProfiles(String searchText) {

        TextView emptyText = (TextView) ((LinearLayout) findViewById(android.R.id.empty))
                .getChildAt(0);
        if (searchText == null || searchText.length() == 0) {
            emptyText.setId(R.id.no_online_buddies);
            emptyText.setText(R.string.no_buddy_found);
            emptyText.setOnClickListener(this);
        } else {
            emptyText.setId(R.id.no_search_buddies);
            emptyText.setText(R.string.no_contact_found);
            emptyText.setOnClickListener(null);

        }
        if (searchText == null) {
            searchText = "";
        }
        final String[] PROJECTION = new String[] { Data._ID, Data.CONTACT_ID, Data.DISPLAY_NAME,
                Data.PRESENCE, Data.DATA1, Data.DATA3, Data.DATA5, Data.DATA4,
                Data.RAW_CONTACT_ID, Data.DATA2, };

        String selectionClause = new StringBuilder().append(Data.MIMETYPE + " = ?")
                .append(" and " + Data.DATA5 + " >= ?").toString()
                + " and length(" + Data.DATA2 + ") >= " + Integer.toString(7);

        selectionClause += " and length(" + Data.DATA1 + ") >= " + Integer.toString(7);

        String[] selectionArgs = new String[] { "vnd.android.cursor.item/vnd.brarotec.profile",
                Integer.toString(0) };
        if (searchText.compareTo("") != 0) {
            // do contains on name
            selectionClause += " and " + Data.DISPLAY_NAME + " like ?";
            selectionArgs = new String[] { "vnd.android.cursor.item/vnd.brarotec.profile",
                    Integer.toString(0), "%" + searchText + "%" };
        }

        String sortOrder = new StringBuilder().append(
                "CAST( ( CAST(" + Data.DATA5 + " AS INTEGER) > 0) AS INTEGER) ASC, ").append(
                Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC").toString();

        final Uri uri = ContactsContract.Data.CONTENT_URI;
        final Cursor temp = managedQuery(uri, PROJECTION, selectionClause, selectionArgs,
                sortOrder);
        temp.registerContentObserver(contentObserver);
        // nothing online and no search text
        if (temp.getCount() == 0 && !rms.dynamicinfo.isEnabled()) {
            if (searchText == null || searchText.length() == 0) {
                emptyText.setId(R.id.no_online_buddies);
                emptyText.setText(R.string.no_online_buddy_found);
                emptyText.setOnClickListener(null);

            }
        }

        return temp;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Printing keys also go to the search field, and the base class still handles each key.
        if (event.isPrintingKey()) {
            searchField.onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (event.isPrintingKey()) {
            searchField.onKeyUp(keyCode, event);
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (event.isPrintingKey()) {
            searchField.onKeyLongPress(keyCode, event);
        }

        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        if (event.isPrintingKey()) {
            searchField.onKeyMultiple(keyCode, repeatCount, event);
        }

        return super.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public void onClick(View v) {
        // Button extends TextView, so the Button check has to come first. Otherwise Done and None
        // would fall into the TextView branch.
        if (v instanceof Button) {
            if (R.id.btn_done == v.getId()) {
                String[] numbers = null;

                Vector numbers_vec = new Vector();
                // Numbers come out in the order they were selected, because the adapter keeps them
                // in a LinkedHashMap.
                for (Enumeration e = ((ContactsAdapter) adapter).getSelectedNumbers(); e.hasMoreElements();)
                    numbers_vec.add(e.nextElement());

                numbers = new String[numbers_vec.size()];
                numbers_vec.toArray(numbers);
                if (conferenceMode) {
                    showConferenceNotice(numbers);
                } else if (ratesMode) {
                    // When requestRates returns false, a toast has asked for a valid selection,
                    // and the screen stays open.
                    if (!requestRates(numbers))
                        return;
                } else if (inviteMode) {
                    // The screen finishes before the invites are sent. The return skips the second
                    // finish() below.
                    finish();
                    inviteContacts(numbers);
                    return;

                } else {
                    Intent data = new Intent();

                    data.putExtra("numbers", numbers);

                    setResult(RESULT_OK, data);
                }
                finish();
            } else if (R.id.btn_none == v.getId()) {
                ((ContactsAdapter) adapter).clearSelection();
                // clearSelection() has already rebound the rows through notifyDataSetChanged; this
                // also schedules a redraw of the list.
                listView.postInvalidate();
            }
        } else if (v instanceof LinearLayout) {
            if (R.id.contact_entry_layout == v.getId()) {
                v.getTag(R.id.contact_tag_data);
            }

        } else if (v instanceof TextView) {
            if (R.id.no_online_buddies == v.getId()) {
                UiManager.getInstance().triggerAction(32);

            } else if (R.id.no_contacts == v.getId()) {
                // Opens the platform's contact insert-or-edit screen. If launching fails, the
                // exception is swallowed and the list stays as it is.
                Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                intent.setType(Contacts.CONTENT_ITEM_TYPE);

                try {

                    startActivity(intent);

                } catch (Exception e) {
                }
            }

        }

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if (pickMode) {

            // Taps on the row icon or on an inner layout are climbed up to the
            // contact_entry_layout row that carries the Contact tag. When the parent is not a
            // LinearLayout, the cast fails and v stays unchanged.
            ListView listView = getListView();
            if (listView.getChoiceMode() != ListView.CHOICE_MODE_NONE) {
                if (v instanceof ImageView) {
                    try {
                        v = (LinearLayout) v.getParent();
                    } catch (Exception e) {
                        // failed to cast
                    }
                }
                if (v instanceof LinearLayout) {
                    if (v.getId() != R.id.contact_entry_layout) {
                        try {
                            v = ((LinearLayout) v.getParent()).getId() == R.id.contact_entry_layout ? (LinearLayout) v
                                    .getParent()
                                    : v;
                        } catch (Exception e) {
                            // failed to cast
                        }
                    }
                }
                if (v instanceof LinearLayout) {
                    ((ContactsAdapter) adapter).toggleSelection(listView, v);
                }
            }
        }
    }

    protected void pickContact(View v) {
        // Outside pick mode an icon tap does nothing. Inside it, the single trimmed number of the
        // tapped row is returned in the "numbers" extra, and the selection made so far is ignored.
        if (pickMode) {
            if (v instanceof ImageView) {
                try {
                    v = (LinearLayout) v.getParent();

                } catch (Exception e) {
                    // failed to cast
                }

            }

            String theNum = ((Contact) v.getTag(R.id.contact_tag_data)).getNumber();
            String[] numa = { theNum.trim() };
            Intent data = new Intent();
            data.putExtra("numbers", numa);

            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The search field text is compared after trimming, so typing a trailing space schedules
        // no reload.
        final String newText = searchField.getText().toString().trim();
        if (newText.compareTo(searchText) != 0) {
            searchText = newText;
            try {
                // Debounces typing: each change cancels the pending search and reposts it for 100
                // ms later. For example, typing "abc" quickly gives one reload, with "abc".
                searchHandler.removeCallbacks(searchRunnable);
            } catch (Exception e) {

            }
            try {
                searchHandler.postDelayed(searchRunnable, 100);
            } catch (Exception e) {

            }

        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * These run on their own handler. release() clears only the list handler, which is why
     * SearchRunnable checks isFinishing itself.
     */
    private Runnable searchRunnable = new SearchRunnable(this);
    Handler searchHandler = new Handler();
    Runnable deferredRunnable = new DeferredRunnable(this);

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    private void showConferenceNotice(String[] numbers) {
        if (numbers == null || numbers.length == 0)
            return;
        String conferenceNotice = "Implement Conference in ContactListActivity.doConf";
        Toast.makeText(this, conferenceNotice, Toast.LENGTH_LONG).show();

    }

    private static void inviteContacts(final String[] numbers) {
        // No invites are sent for a null or empty selection.
        if (numbers == null || numbers.length == 0)
            return;
        UiManager.getInstance().sendInvites(numbers);

    }

    /**
     * Returns true when the screen should finish. That covers null input and rates that were
     * requested; an empty or unusable selection shows a toast and returns false.
     */
    private boolean requestRates(String[] numbers) {
        boolean ret = false;
        if (numbers == null) {
            ret = true;
        } else if (numbers.length == 0) {
            String ratesNotice = "Please select the numbers for which you would like to fetch the rates";
            Toast.makeText(this, ratesNotice, Toast.LENGTH_LONG).show();
        } else {
            String finalNumsStr = "";

            String countryCode = rms.getCountryCode();
            int cnt = 0;
            // Numbers are normalized with the stored country code, and empty results are skipped.
            // At most 15 numbers are kept, joined by commas.
            for (int i = 0; i < numbers.length; i++) {
                String aNumber = PhoneUtils.normalizeNumber(numbers[i], countryCode);
                if (aNumber.length() != 0 && cnt < 15) {
                    finalNumsStr += aNumber;
                    cnt++;
                    // A comma follows every kept number except the last input. For example, "111",
                    // "" and "222" give "111,222". If the last input is empty or over the cap, a
                    // trailing comma is left, such as "111,222," from "111", "222", "".
                    if (i < numbers.length - 1) {
                        finalNumsStr += ",";
                    }
                }

            }
            // Removes that trailing comma.
            if (finalNumsStr.endsWith(",")) {
                finalNumsStr = finalNumsStr.substring(0, finalNumsStr.length() - 1);
            }
            if (finalNumsStr.length() == 0) {
                String ratesNotice = "Please select valid numbers for which you would like to fetch the rates";
                Toast.makeText(this, ratesNotice, Toast.LENGTH_LONG).show();
            } else {
                UiManager.getInstance().triggerActionWithData(13,
                        finalNumsStr);
                ret = true;
            }

        }
        return ret;
    }

    @Override
    public final void runOnUi(int callback) {
        super.runOnUi(callback);
        // Whatever the callback value, the online list is reread on the UI thread after the base
        // class handles it; the other lists are not reloaded here.
        if (showOnline) {
            runOnUiThread(new StateRefreshRunnable(this));
        }
    }

    /** Reloads the list with the current search text (message 1, from the contacts observer). */
    static class ListRefreshHandler extends Handler {
        /**
         * handleMessage acts only on message 1. Message 2 is sent at Long.MAX_VALUE and is never
         * delivered; it only marks a parked reload until the scroll listener swaps it for message
         * 1.
         */
        private final ContactsListActivity activity;

        ListRefreshHandler(ContactsListActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            // A finishing screen is skipped, and so is one that onDestroy has left without an
            // adapter.
            if (msg.what == 1 && !activity.isFinishing() && activity.adapter != null) {
                activity.showToast(activity.searchText);
            }
        }
    }

    /** Tells the list's handler when the listed contacts change. */
    static class ContactsObserver extends android.database.ContentObserver {
        private final Handler handler;
        private final ContactsListActivity activity;

        ContactsObserver(ContactsListActivity activity, Handler handler) {
            super(handler);
            this.handler = handler;
            this.activity = activity;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Removing the pending message 1 collapses a burst of changes. For example, five
            // changes within 500 ms give one reload, 500 ms after the last of them.
            handler.removeMessages(1);
            ContactsScrollListener listener = activity.scrollListener;
            if (listener != null && (listener.flinging || listener.paused)) {
                // Held until the list comes to rest or the screen resumes.
                handler.removeMessages(2);
                // A single parked message 2 stands for any number of changes that arrive during a
                // fling or a pause.
                handler.sendEmptyMessageAtTime(2, Long.MAX_VALUE);
                return;
            }
            handler.sendEmptyMessageDelayed(1, 500);
        }
    }

    /**
     * Holds the list's reloads back while it is flung (they would jump the list) and runs the
     * last one when it comes to rest; paused screens hold them back too.
     */
    static class ContactsScrollListener implements android.widget.AbsListView.OnScrollListener {
        /**
         * Shares the activity's list handler and hands parked reloads back to it as message 1.
         */
        private final Handler handler;
        private boolean paused = false;
        private boolean flinging = false;

        ContactsScrollListener(Activity activity, Handler handler) {
            this.handler = handler;
        }

        public void onScrollStateChanged(android.widget.AbsListView view, int scrollState) {
            // Any state other than fling counts as not flinging, touch scrolling included. Leaving
            // a fling while not paused releases a parked reload at once, without the 500 ms delay.
            flinging = (scrollState == SCROLL_STATE_FLING);
            if (!flinging && !paused && handler.hasMessages(2)) {
                handler.removeMessages(2);
                handler.sendEmptyMessage(1);
            }
        }

        public void onScroll(android.widget.AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        void pause() {
            paused = true;
        }

        /**
         * Called through DeferredRunnable 100 ms after onResume. A parked reload is released here
         * unless a fling is still going on.
         */
        void resume() {
            paused = false;
            if (!flinging && handler.hasMessages(2)) {
                handler.removeMessages(2);
                handler.sendEmptyMessage(1);
            }
        }

        void release() {
            // Leaves the listener paused and clears every pending message and callback on the list
            // handler, deferredRunnable included.
            paused = true;
            handler.removeCallbacksAndMessages(null);
        }
    }

    /** The typed search text settled: reload the list with it. */
    static class SearchRunnable implements Runnable {
        private final ContactsListActivity activity;

        SearchRunnable(ContactsListActivity activity) {
            this.activity = activity;
        }

        public void run() {
            if (!activity.isFinishing()) {
                // Uses the searchText field, which afterTextChanged sets just before it posts this
                // runnable.
                activity.showToast(activity.searchText);
            }
        }
    }

    /** Shortly after resuming, the list takes its reloads again. */
    static class DeferredRunnable implements Runnable {
        private final ContactsListActivity activity;

        DeferredRunnable(ContactsListActivity activity) {
            this.activity = activity;
        }

        public void run() {
            // scrollListener is set in onCreate, so it is present whenever this runs.
            activity.scrollListener.resume();
        }
    }

    /** The online state changed: the online list is read again. */
    static class StateRefreshRunnable implements Runnable {
        private final ContactsListActivity activity;

        StateRefreshRunnable(ContactsListActivity activity) {
            this.activity = activity;
        }

        public void run() {
            // This runs later on the UI thread, so the screen may have finished or been destroyed
            // in between.
            if (!activity.isFinishing() && activity.adapter != null) {
                activity.showToast(activity.searchText);
            }
        }
    }

    /**
     * The contact rows: name and number, the row tagged with its Contact (R.id.contact_tag_data);
     * the icon calls pickContact. In the pick modes tapped rows are selected (highlighted) and
     * their numbers returned.
     */
    static class ContactsAdapter extends SimpleCursorAdapter {
        private final ContactsListActivity activity;
        /**
         * Keyed by phone row _id and holding the trimmed number, in the order the rows were
         * tapped. Two rows with the same number stay as two entries.
         */
        private final java.util.LinkedHashMap<Long, String> selected = new java.util.LinkedHashMap<Long, String>();

        ContactsAdapter(android.content.Context context, ContactsListActivity activity, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
            this.activity = activity;
        }

        @Override
        public void bindView(View view, android.content.Context context, Cursor cursor) {
            super.bindView(view, context, cursor);
            // In both projections _id is the data row id, which keys the selection map.
            long phoneId = cursor.getLong(cursor.getColumnIndex("_id"));
            int typeIdx = cursor.getColumnIndex("data3");
            int type = 0;
            // data3 is read as an integer only for the online list. A null or non-numeric value
            // fails parseInt and leaves the type at 0.
            if (activity.showOnline && typeIdx >= 0) {
                try {
                    type = Integer.parseInt(cursor.getString(typeIdx));
                } catch (Exception e) {
                }
            }
            Contact contact = new Contact(cursor.getLong(cursor.getColumnIndex("contact_id")), phoneId,
                    cursor.getString(cursor.getColumnIndex("display_name")),
                    cursor.getString(cursor.getColumnIndex("data1")), type);
            view.setTag(R.id.contact_tag_data, contact);
            // The background is set on every bind, so a recycled row view never keeps another
            // row's highlight.
            view.setBackgroundColor(selected.containsKey(phoneId) ? activity.highlightColor : Color.TRANSPARENT);
            // The row's first child is taken as the icon, and each bind gives it a new listener
            // that calls pickContact.
            View icon = ((LinearLayout) view).getChildAt(0);
            icon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    activity.pickContact(v);
                }
            });
        }

        Enumeration getSelectedNumbers() {
            // Copies the values into a new Vector, so later toggles do not change an enumeration
            // already handed out.
            return new Vector<String>(selected.values()).elements();
        }

        void clearSelection() {
            selected.clear();
            notifyDataSetChanged();
        }

        void toggleSelection(ListView list, View row) {
            Contact contact = (Contact) row.getTag(R.id.contact_tag_data);
            // Rows without a Contact tag are ignored.
            if (contact == null) {
                return;
            }
            // remove() returns null when the id was not selected. In that case the row is added
            // and highlighted; otherwise it has just been removed and is cleared. The background
            // is set directly, so no rebind is needed.
            if (selected.remove(contact.getPhoneId()) == null) {
                selected.put(contact.getPhoneId(), contact.getNumber().trim());
                row.setBackgroundColor(activity.highlightColor);
            } else {
                row.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }
}
