/*
 * Lists the user's text-message threads from RecipientSmsStore, keyed by the account UID from rms.
 * refreshList queries the threads, maintains a single empty-list TextView, and either creates the
 * ThreadCursorAdapter or swaps in the new cursor. It runs on each onResume, after deletions, and
 * whenever ThreadObserver reports a contacts-data change while registered between onResume and
 * onPause. onPause and onDestroy close the cursor. Rows, the "new message" text and the menus open
 * the composer via CallActionHelper or delete one thread or all threads. Thread keys starting with
 * 'g' denote group threads; other keys are numbers without the leading '+'.
 */
package com.brarotec.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brarotec.android.utils.ContactMenuHelper;
import app.config.UiManager;
import app.util.PhoneUtils;
import com.brarotec.android.utils.RecipientSmsStore;

public class BraroTecSMSList extends BraroTecBaseUiListActivity implements DialogInterface.OnClickListener, android.view.View.OnClickListener {

    private static final int MENU_DELETE_ALL        = 101;
    private static final int MENU_NEW_MESSAGE       = 102;
    private MenuItem deleteAllItem, newMessageItem;

    RecipientSmsStore messageStore = null;
    ThreadObserver threadObserver = null;

    Handler handler = null;
    ThreadCursorAdapter cursorAdapter = null;

    protected LinearLayout selectedLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setScreenId(18);

        // prepare to display the latest text messages
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        setContentView(R.layout.sms_list);

        TextView addText = (TextView) findViewById(R.id.new_message);
        addText.setClickable(true);
        addText.setOnClickListener(this);
        handler = new Handler();

        // The store is obtained once per activity and used by every query and delete below.
        messageStore = RecipientSmsStore.getInstance(BraroTecSMSList.this);
        threadObserver = new ThreadObserver(this, handler);

        ListView lv = getListView();
        lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
        registerForContextMenu(lv);
        TextView errorView = (TextView) findViewById(R.id.error_message);
        errorView.setOnClickListener(this);
    }
    
    @Override
    protected void onDestroy() {
        closeCursor();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // The list is requeried before the observer is registered, so changes made while paused
        // are picked up here.
        refreshList();
        super.onResume();

        getContentResolver().registerContentObserver(ContactsContract.Data.CONTENT_URI, true, threadObserver);
        CallStatusUtil.updateStatus(true, 0L);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closing here leaves the adapter without a cursor until the next onResume requeries.
        closeCursor();
        getContentResolver().unregisterContentObserver(threadObserver);
        // Records this screen under the same id passed to setScreenId.
        rms.setRecentViewedActivity(18);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        deleteAllItem = menu.add(Menu.NONE, MENU_DELETE_ALL, Menu.NONE, R.string.sms_list_delete_all);
        newMessageItem = menu.add(Menu.NONE, MENU_NEW_MESSAGE, Menu.NONE, R.string.sms_list_new_message);
        
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        Cursor c = null;
        if (cursorAdapter != null)
            c = cursorAdapter.getCursor();

        // "Delete all" is offered only while the current cursor has rows; no adapter yet or a
        // closed cursor hides it.
        if (c != null && c.getCount() > 0 )
            deleteAllItem.setVisible(true);
        else
            deleteAllItem.setVisible(false);
        
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        switch (item.getItemId()) {
            case MENU_DELETE_ALL:
                showDeleteAllDialog();
                break;
            case MENU_NEW_MESSAGE:
                CallActionHelper.composeMessage("", "", this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        menu.setHeaderTitle("Message Actions");
        String selectedTag = "";

        // Get the parameters that specify which item was clicked
        AdapterView.AdapterContextMenuInfo info = null;
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The tag is the thread key that ThreadCursorAdapter.bindView set on the row.
            selectedTag = ((String) info.targetView.getTag());
        }

        ContactMenuHelper.createContextMenu(this, menu, getMenuInflater(), selectedTag, rms, true);
        menu.add(Menu.NONE, R.id.menu_BraroTec_thread_delete, 4, getResources().getString(R.string.sms_list_delete_thread));

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * The delete item is handled here. Every item, including delete, is still passed on to
     * ContactMenuHelper.handleContextItem.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the parameters that specify which item was clicked
        ContextMenu.ContextMenuInfo si = item.getMenuInfo();
        AdapterView.AdapterContextMenuInfo info = null;
        String selectedTag = "";
        if (si instanceof AdapterView.AdapterContextMenuInfo) {
            info = (AdapterView.AdapterContextMenuInfo) si;
            if (info != null)
                selectedTag = ((String) info.targetView.getTag());
        }

        // The thread is deleted from the store first and the list requeried so the row disappears
        // at once.
        if (item.getItemId() == R.id.menu_BraroTec_thread_delete) {
            handleSelectedTag(info.targetView.getTag());
            refreshList();
        }

        ContactMenuHelper.handleContextItem(item, selectedTag, this, rms, dataStore);
        return super.onContextItemSelected(item);
    }
    
    @Override
    public void onContextMenuClosed (Menu menu) {
        selectedLayout = null;
        menu.clear();
        super.onContextMenuClosed(menu);
    }

    public void onClick(View v) {
        if (v instanceof TextView && R.id.new_message == v.getId()) {
            // The user wants to write a new text
            CallActionHelper.composeMessage("", "", this);
        } else if (v instanceof TextView && R.id.error_message == v.getId()) {
            UiManager.getInstance().openScreen(32);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        String uid = (String) v.getTag();
        // Number keys get a '+' prefix, e.g. "4912345" becomes "+4912345"; group keys starting
        // with 'g' are passed unchanged.
        CallActionHelper.composeMessage((!uid.startsWith("g")) ? "+" + uid : uid, "", this);
    }

    /**
     * Queries the threads for the current UID and rebuilds the empty view before binding the
     * cursor to the list.
     */
    protected final void refreshList() {
      Cursor messages = messageStore.getThreads(rms.getUID());

      // prepare the error message to be displayed when no messages are present
      ListView lv = getListView();
      // refreshList runs repeatedly, so any earlier empty view is removed from the list's parent
      // before a new one may be added, keeping at most one.
      View oldEmpty = lv.getEmptyView();
      if (oldEmpty != null)
          ((ViewGroup) lv.getParent()).removeView(oldEmpty);
      if (messages.getCount() == 0) {
          ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT,
                  ViewGroup.LayoutParams.MATCH_PARENT);
          TextView tv = new TextView(this);
          tv.setText(R.string.sms_list_empty);
          tv.setTextAppearance(this, android.R.style.TextAppearance_Large);
          tv.setGravity(Gravity.CENTER);
          tv.setId(android.R.id.empty);
          tv.setLayoutParams(lp);
          ((ViewGroup) lv.getParent()).addView(tv);
          lv.setEmptyView(tv);
      } else {
          lv.setEmptyView(null);
      }

        // create the cursor adapter
        if (cursorAdapter == null) {
            // Used to populate the list.
            String[] fromCols = { "number", "message", "time" };
            int[] toLayoutIds = { R.id.thread_list_user_number, R.id.thread_list_user_message, R.id.messages_status_icon };
            cursorAdapter = new ThreadCursorAdapter(
                    this,
                    R.layout.sms_thread_item,
                    messages,
                    fromCols,
                    toLayoutIds, rms);
            getListView().setAdapter(cursorAdapter);
        } else {
            // changeCursor closes the previous cursor, so each refresh releases the old query.
            cursorAdapter.changeCursor(messages);
        }
    }

    protected final void closeCursor() {
        if (cursorAdapter != null) {
            Cursor cr = cursorAdapter.getCursor();
            if (cr != null && !cr.isClosed()) {
                // The adapter is detached before closing so it never reads a closed cursor.
                cursorAdapter.changeCursor(null);
                cr.close();
            }
        }
    }

    /**
     * For 'g' tags the part after 'g' is used, and other tags keep their digits only. Empty
     * and non-string tags are ignored.
     */
    private void handleSelectedTag(Object tagObj) {
        if (tagObj instanceof String) {
            String uid = (String) tagObj;
            if (uid.length() != 0) {
                // A group key such as "g123-456" deletes the group thread "123-456".
                if ('g' == uid.charAt(0))
                    messageStore.deleteGroupThread(rms.getUID(), uid.substring(1));
                else
                    messageStore.deleteThread(rms.getUID(), PhoneUtils.cleanNumber(uid, true, true));
            }
        }
    }

    private void showDeleteAllDialog() {
        String yes = "Yes";
        String no  = "No";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setIcon(R.drawable.ic_alert);
        builder.setTitle("Delete all Threads");
        builder.setMessage("Do you really want to delete all your messages?");
        // Both buttons report to onClick(DialogInterface, int), which acts only on the positive
        // one.
        if (no != null)  builder.setNegativeButton(no==null?"Cancel":no, this);
        if (yes != null) builder.setPositiveButton(yes==null?"OK":yes, this);
        builder.create().show();
    }

    public void onClick(DialogInterface dialog, int button) {
        if (button == DialogInterface.BUTTON_POSITIVE) {
            // Negative and cancel leave the threads untouched.
            messageStore.deleteAllThreads(rms.getUID());
            refreshList();
        }
    }

    /** Contacts changed (names of the threads' numbers): the list is read again. */
    static class ThreadObserver extends android.database.ContentObserver {
        private final BraroTecSMSList list;

        ThreadObserver(BraroTecSMSList list, Handler handler) {
            super(handler);
            this.list = list;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Refreshing is skipped once the activity is finishing, when its list no longer
            // matters.
            if (!list.isFinishing()) {
                list.refreshList();
            }
        }
    }

    /**
     * A thread row: the contact's name (else the number), the last message, an icon while unread.
     * The row is tagged with the thread's key ("number" column).
     */
    static class ThreadCursorAdapter extends android.widget.SimpleCursorAdapter {
        private final BraroTecSMSList list;

        ThreadCursorAdapter(BraroTecSMSList list, int layout, Cursor c, String[] from, int[] to, BraroTecRMS rms) {
            super(list, layout, c, from, to);
            this.list = list;
            setViewBinder(new ViewBinder() {
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                    if (view.getId() == R.id.messages_status_icon) {
                        // INVISIBLE rather than GONE keeps the icon's space, so rows stay aligned.
                        int unread = cursor.getInt(cursor.getColumnIndex("unread"));
                        view.setVisibility(unread > 0 ? View.VISIBLE : View.INVISIBLE);
                        return true;
                    }
                    return false;
                }
            });
        }

        @Override
        public void bindView(View view, android.content.Context context, Cursor cursor) {
            // super binds first; the name or number set below then overrides the raw "number"
            // text.
            super.bindView(view, context, cursor);
            String key = cursor.getString(cursor.getColumnIndex("number"));
            view.setTag(key);
            // A number key shows the contact's name if found, else "+" plus the key; a group key
            // lists its members, e.g. "g4911-4922" shows "+4911, +4922".
            if (!key.startsWith("g")) {
                android.content.ContentValues contact = PhoneUtils.lookupContact(list, "+" + key, null);
                ((TextView) view.findViewById(R.id.thread_list_user_number)).setText(
                        contact.containsKey("name") ? contact.getAsString("name") : "+" + key);
            } else {
                ((TextView) view.findViewById(R.id.thread_list_user_number)).setText("+" + key.substring(1).replace("-", ", +"));
            }
        }
    }
}
