/*
 * Shows one SMS thread and lets the user write and send to it. Recipients come from the intent's
 * data (a number list, or "g" plus a group name) or are typed or picked into the To box as chips.
 * resolveRecipients turns the comma list into recipientIds, the numeric ids that key the thread in
 * RecipientSmsStore. Once ids exist, refreshRecipients draws a tile per recipient and
 * openMessageCursor and loadMessageList bind the thread's messages to the list through
 * MessageListAdapter. Later changes arrive through two content observers and delayed messages, all
 * on one handler. Drafts are saved in onPause and put back in onResume; recipientNumbers and
 * recipientIds are the state nearly every method reads.
 */
package com.brarotec.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.brarotec.android.contactsync.ContactSyncManager;
import app.config.UiManager;
import app.util.AppUtils;
import com.brarotec.android.utils.ClipboardHelper;
import com.brarotec.android.utils.ContactMenuHelper;
import com.brarotec.android.utils.PhoneNumberParser;
import app.util.PhoneUtils;
import com.brarotec.android.utils.RecipientSmsStore;
import com.brarotec.android.utils.SmsDatabase;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

public class BraroTecSMSScreen extends BraroTecBaseUiActivity implements
        DialogInterface.OnCancelListener, DialogInterface.OnClickListener, TextWatcher, View.OnClickListener,
        View.OnFocusChangeListener, View.OnKeyListener, View.OnTouchListener,
        AdapterView.OnItemClickListener {
    /**
     * Intent extra key; its string, when present, is placed in the message editor by onCreate and
     * onNewIntent.
     */
    public static final String EXTRA_MESSAGE = "message";
    /**
     * Options-menu item ids; 202 is also used for the add-contact entry added to a recipient
     * tile's context menu.
     */
    private static final int MENU_ID_DELETE = 201;
    private static final int MENU_ID_ADD_CONTACT = 202;
    private static final int RECIPIENT_LIMIT_VALUE = 20;

    /**
     * Emoticon codes, built once per process in onCreate from resources and shared by every
     * instance; null means the table is not built yet. linkifyEmoticons sorts a clone, so this
     * array keeps resource order.
     */
    static String[] emoticonCodes;

    private static String[] emoticonNames;

    /**
     * Maps each emoticon code to its drawable id; the id is 0 when getIdentifier found no matching
     * drawable, and linkifyEmoticons skips those codes.
     */
    static Hashtable emoticonResources;

    protected static int lastSelectedIndex = -2;

    /**
     * The open thread's messages. openMessageCursor fills it only when it is null or closed,
     * registering cursorObserver; closeMessageCursor unregisters and closes it. The list adapter
     * holds the same cursor, so the adapter's changeCursor(null) closes it as well.
     */
    protected Cursor messageCursor;
    private MenuItem deleteMenuItem;
    private MenuItem addContactMenuItem;
    /**
     * The recipient string. It first holds the raw intent data; after resolveRecipients succeeds
     * it is rebuilt as "+id,+id". An empty string with null recipientIds means the screen writes a
     * new message through the To box.
     */
    String recipientNumbers = "";

    /**
     * Resolved recipient ids, null until resolved. While it is non-null and non-empty
     * resolveRecipients returns true at once without parsing, so new recipients are read only
     * after this is set back to null, as onNewIntent does.
     */
    long[] recipientIds = null;

    RecipientSmsStore smsStore = null;

    /**
     * Observers deliver on this handler, and every delayed task and message of the screen is
     * posted to it.
     */
    Handler handler = new MessageHandler(this);

    LayoutInflater inflater = null;

    /**
     * While true, onConfigurationChanged does not pass the change to the base activity.
     */
    protected boolean suppressConfigChange = false;

    /**
     * Id of the message whose context menu is open, -1 when none; onCreateContextMenu sets it and
     * onContextMenuClosed resets it together with contextView.
     */
    protected long contextMessageId = -1;

    /**
     * The view the open context menu belongs to; onContextItemSelected reads the message text and
     * number from its children and tags.
     */
    protected View contextView = null;

    protected boolean needsRefresh = false;

    /**
     * Registered on messageCursor by openMessageCursor and removed by closeMessageCursor; on a
     * change it requeries and redraws the list.
     */
    protected MessageCursorObserver cursorObserver = new MessageCursorObserver(this, handler);

    /**
     * Registered on the contacts data URI by refreshRecipients once tiles replace the To box;
     * onPause and onNewIntent unregister it.
     */
    protected ContactsObserver contactsObserver = new ContactsObserver(this, handler);

    protected int scrollIndex = 0;

    /**
     * The "_id" array the store returned for the last message sent.
     */
    protected long[] sentMessageIds = null;

    protected SimpleAdapter recipientAdapter = null;

    /**
     * Turns a chosen suggestion row into the text placed in the To box.
     */
    protected SimpleCursorAdapter.CursorToStringConverter cursorConverter = null;

    /**
     * Built once in onCreate and shown again wherever the recipient cap is exceeded.
     */
    private Toast limitToast = null;

    private Toast waitToast = null;

    private boolean listNeedsReload = true;

    /**
     * Message count taken the first time loadMessageList binds a cursor; -1 means take it again on
     * the next load, which thread deletion and onNewIntent request.
     */
    private int cachedCount = -1;

    /**
     * The To box, null until setupContactPicker or refreshRecipients looks it up. Several methods
     * use it without a null check, so those paths assume new-message mode has set it up.
     */
    protected MultiAutoCompleteTextView recipientInput = null;

    /**
     * Shows recipientNames as chips; tapping one offers to delete it.
     */
    protected GridView recipientGrid = null;

    /**
     * recipientNames and recipientIdList are parallel: index i of each describes the same chosen
     * recipient. addRecipient appends to both and the chip Delete handler removes the same index
     * from both, so any change must keep them in step.
     */
    protected Vector recipientNames = new Vector();

    protected Vector recipientIdList = new Vector();

    /**
     * Chip index awaiting the Delete dialog, because the dialog's click callback gets only the
     * item index; -1 when none.
     */
    protected int pendingPosition = -1;

    protected ClipboardHelper clipboard = null;

    protected ResultReceiver sendResultReceiver = null;

    /**
     * Set once onTouch has grown the editor and its parent to fill the screen.
     */
    boolean editorExpanded = false;

    private boolean userSending = false;

    /**
     * True once loadMessageList has bound a cursor; onResume clears it and onRestoreInstanceState
     * loads the list only while it is false.
     */
    private boolean listLoaded = false;

    /**
     * Set by onActivityResult after the contact picker returned numbers; onResume then starts
     * draining pendingRecipients and clears it.
     */
    boolean hasPendingRecipient = false;

    /**
     * Queue of picked numbers, as "Name <number>" or bare numbers. It drains one entry at a time:
     * addRecipient takes the next entry after each successful add, so a number-choice dialog holds
     * the rest until the user answers.
     */
    private Vector pendingRecipients = new Vector(32);

    /**
     * What is left in the To box after finished entries were cut; the debounce task is posted only
     * while it is non-empty.
     */
    String pendingText = "";

    /**
     * Shows the suggestion drop-down 250 ms after the last To-box edit; afterTextChanged removes
     * and reposts it on each edit.
     */
    private Runnable textDebounceTask =  new TextDebounceTask(this);

    Vector spareList = null;

    Runnable refreshTask = new RefreshTask(this);

    Runnable retryTask = new RetryTask(this);

    /**
     * Orders emoticon codes longest first for linkifyEmoticons.
     */
    Comparator emoticonComparator = new EmoticonComparator(this);

    Runnable pendingTask = null;

    /**
     * Builds the screen and picks its mode from the intent: a group name or number list is
     * resolved into recipientIds and the thread is shown; no recipients gives an empty new-message
     * screen with the To box; a number with several readings is handed to DelayedSendTask. Numbers
     * that cannot be resolved close the screen.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setScreenId(19);
        this.userSending = false;

        final Bundle extras = getIntent().getExtras();
        // The recipients travel as the data URI's scheme-specific part, e.g. "+15550100" for
        // "sms:+15550100"; with no data the call throws and recipientNumbers keeps its initial "".
        try {
            this.recipientNumbers = getIntent().getData().getSchemeSpecificPart();
        }
        catch (final Exception e) {
            // Empty catch. Do nothing.
        }
        String initText = "";
        if (extras != null && extras.containsKey(BraroTecSMSScreen.EXTRA_MESSAGE)) {
            initText = extras.getString(BraroTecSMSScreen.EXTRA_MESSAGE);
        }

        // The layout must be set before any findViewById below.
        setContentView(R.layout.sms);

        this.smsStore = RecipientSmsStore.getInstance(getApplicationContext());

        final ListView listView = (ListView) findViewById(android.R.id.list);
        // A long-press on a message row opens the message actions through the
        // AdapterContextMenuInfo branch of onCreateContextMenu.
        registerForContextMenu(listView);

        final Button sendBtn = (Button) findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(this);

        final EditText editText = (EditText) findViewById(R.id.body);
        // Enter sends through onKey; touches grow the editor and bring up the keyboard through
        // onTouch.
        editText.setOnKeyListener(this);
        editText.setOnTouchListener(this);
        if (initText.length() > 0) {
            editText.setText(initText);
        }
        this.clipboard = new ClipboardHelper(this);
        // Passed to showSoftInput in onTouch, so the list scrolls to its last row once the
        // keyboard is shown or hidden.
        this.sendResultReceiver = new SMSResultReceiver(this, this.handler);

        this.limitToast = Toast
                .makeText(
                        this,
                        "You have exceeded the number of contacts allowed for group messaging. Please remove a few contacts.",
                        Toast.LENGTH_LONG);
        this.waitToast = Toast.makeText(this, "Please wait while we fetch your messages.",
                Toast.LENGTH_LONG);

        // The tables are static, so only the first instance in the process reads the resources.
        // Each drawable name is the prefix plus the lowercased tag with spaces turned into
        // underscores, e.g. tag "Big Grin" looks up prefix + "big_grin".
        if (BraroTecSMSScreen.emoticonCodes == null) {
            final Resources resources = getResources();
            BraroTecSMSScreen.emoticonCodes = resources
                    .getStringArray(R.array.emoticon_symbol_array);
            BraroTecSMSScreen.emoticonNames = resources.getStringArray(R.array.emoticon_tag_array);
            BraroTecSMSScreen.emoticonResources = new Hashtable();
            final String idPrefix = resources.getString(R.string.emoticon_id_prefix);
            final String packageName = getPackageName();
            for (int i = 0; i < BraroTecSMSScreen.emoticonCodes.length; i++) {
                final int resourceId = resources
                        .getIdentifier(idPrefix + BraroTecSMSScreen.emoticonNames[i].toLowerCase().replace(' ', '_'),
                                "drawable", packageName);
                BraroTecSMSScreen.emoticonResources.put(BraroTecSMSScreen.emoticonCodes[i],
                        resourceId);
            }
        }

        // Only raw intent data is resolved here; ids already known are kept.
        if ((this.recipientNumbers != null) && this.recipientIds == null) {

            if ((this.recipientNumbers.length() > 0) && ('g' == this.recipientNumbers.charAt(0))) {
                // this is a group send to be resolved
                final String grpName = this.recipientNumbers.substring(1);

                // Each member row's "number" column becomes one id and the ids are joined without
                // '+', e.g. members 4917001 and 4917002 give "4917001,4917002". An empty group
                // leaves recipientIds as an empty array and recipientNumbers as the raw "g"
                // string.
                final Cursor cur = this.smsStore.getGroupMembers(rms.getUID(), grpName);
                this.recipientIds = new long[cur.getCount()];
                int i = 0;
                String numStr = "";
                while (cur.moveToNext()) {
                    this.recipientIds[i] = cur.getLong(cur
                            .getColumnIndex("number"));
                    numStr += Long.toString(this.recipientIds[i])
                            + (cur.isLast() ? "" : ",");
                    i++;
                }
                if (numStr.length() > 0) {
                    this.recipientNumbers = numStr;
                }
                cur.close();
            }
            else {
                // A number without a leading '+' is read against the user's country code; when it
                // has more than one reading the choice is left to the user.
                if ((this.recipientNumbers.length() > 0)
                        && (!this.recipientNumbers.startsWith("+"))) {
                    final PhoneNumberParser resolver = new PhoneNumberParser();
                    final String cc = rms.getCountryCode();
                    if (resolver.parse(this.recipientNumbers, cc) > 1) {
                        // we need to show a dialog and let them choose which number they want to
                        // send to
                        this.handler.postDelayed(new DelayedSendTask(this, resolver, initText), 200);
                        // DelayedSendTask runs 200 ms later on the handler, after onCreate has
                        // returned; this return skips the tiles and the list, since the task
                        // switches the screen to a new message instead.
                        return;
                    }
                }
                if (this.recipientNumbers.length() > 0) {
                    String cc=rms.getCountryCode();
                    // Formatted with the country code; an invalid result only raises a toast here,
                    // and resolveRecipients below then fails on it, so the screen closes.
                    this.recipientNumbers = PhoneUtils.formatNumber(this.recipientNumbers, cc);
                    if (!AppUtils.isValidNumber(this.recipientNumbers)) {
                        Toast.makeText(this, "Invalid Number", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
        // Saved state is read only when the intent gave no recipients.
        if (((this.recipientNumbers == null) || ("".equals(this.recipientNumbers))) && (savedInstanceState != null)
                && savedInstanceState.containsKey("smsnumbers")) {
            // this is a re-create of a closed screen
            this.recipientNumbers = savedInstanceState
                    .getString("smsnumbers");
            this.recipientIds = savedInstanceState
                    .getLongArray("phNumbers");
        }
        // Resolves recipientNumbers into ids and draws the recipient tiles; it does nothing while
        // resolution fails.
        refreshRecipients();
        // Numbers that could not be resolved close the screen; null ids with an empty string keep
        // it as a new message, which gets the To box from setupContactPicker.
        if ((this.recipientIds == null) && (this.recipientNumbers.length() > 0)) {
            finish();
        }
        else {
            loadMessageList();
            setupContactPicker();
            if (UiManager.getInstance().getAppState() != 2) {
                UiManager.getInstance().postEvent(111, recipientNumbers);
            }
        }
    }

    /**
     * A new intent with a different recipient string tears down the current thread and rebuilds
     * the screen for the new one; the same string keeps everything. Unlike onCreate, numbers
     * without '+' are not run through PhoneNumberParser or formatNumber, and saved state is not
     * read.
     */
    @Override
    protected void onNewIntent(final Intent newIntent) {
        super.onNewIntent(newIntent);
        String recipient = "";
        try {
            recipient = newIntent.getData().getSchemeSpecificPart();
        }
        catch (final Exception e) {
            // Empty catch. Do nothing.
        }
        if (this.recipientNumbers.compareTo(recipient) != 0) {
            // Makes getIntent below return the new intent.
            super.setIntent(newIntent);
            final LinearLayout thumblistLayout = (LinearLayout) findViewById(R.id.thumblist);
            thumblistLayout.removeAllViews();

            final ListView listView = (ListView) findViewById(android.R.id.list);
            // changeCursor(null) closes the old cursor, so the list stops drawing from it before
            // the adapter is removed.
            MessageListAdapter adapter = (MessageListAdapter) listView.getAdapter();
            if (adapter != null) {
                adapter.changeCursor(null);
            }
            listView.setAdapter(null);

            if (this.recipientInput == null) {
                this.recipientInput = (MultiAutoCompleteTextView) findViewById(R.id.to_text_edit);
            }
            if (this.recipientGrid == null) {
                this.recipientGrid = (GridView) findViewById(R.id.recipients_grid);
            }

            // The chips and their parallel lists start empty for the new thread.
            this.recipientInput.setText("");
            this.recipientGrid.setAdapter(null);
            this.recipientNames = new Vector();
            this.recipientIdList = new Vector();

            // The ids must be null again, or resolveRecipients would return true for the old ones
            // without reading the new string.
            closeMessageCursor();
            this.messageCursor = null;
            this.cachedCount = -1;
            this.recipientNumbers = "";
            this.recipientIds = null;
            // Any exception from unregistering is ignored.
            try {
                getContentResolver().unregisterContentObserver(this.contactsObserver);
            }
            catch (final Exception e) {
            }

            final Bundle extrasn = getIntent().getExtras();
            try {
                this.recipientNumbers = getIntent().getData().getSchemeSpecificPart();
            }
            catch (final Exception e) {
                // Empty catch. Do nothing.
            }
            String initText = "";
            if (extrasn != null && extrasn.containsKey(BraroTecSMSScreen.EXTRA_MESSAGE)) {
                initText = extrasn.getString(BraroTecSMSScreen.EXTRA_MESSAGE);
            }
            if (this.smsStore == null) {
                this.smsStore = RecipientSmsStore.getInstance(getApplicationContext());
            }
            // Same group resolution as in onCreate.
            if ((this.recipientNumbers != null) && (this.recipientIds == null)
                    && (this.recipientNumbers.length() > 0)
                    && ('g' == this.recipientNumbers.charAt(0))) {
                // this is a group send to be resolved
                final String grpName = this.recipientNumbers.substring(1);

                final Cursor cur = this.smsStore.getGroupMembers(rms.getUID(), grpName);
                this.recipientIds = new long[cur.getCount()];
                int i = 0;
                String numStr = "";
                while (cur.moveToNext()) {
                    this.recipientIds[i] = cur.getLong(cur
                            .getColumnIndex("number"));
                    numStr += Long.toString(this.recipientIds[i])
                            + (cur.isLast() ? "" : ",");
                    i++;
                }
                if (numStr.length() > 0) {
                    this.recipientNumbers = numStr;
                }
                cur.close();
            }

            // The editor gets the new intent's text or is emptied, so text typed for the previous
            // thread is not carried over.
            final EditText editText = (EditText) findViewById(R.id.body);
            if (initText.length() > 0) {
                editText.setText(initText);
            }
            else {
                editText.setText("");
            }

            this.listNeedsReload = true;
            refreshRecipients();
            // Same rule as in onCreate: numbers that cannot be resolved close the screen.
            if ((this.recipientIds == null) && (this.recipientNumbers.length() > 0)) {
                finish();
            }
            else {
                loadMessageList();
                setupContactPicker();
            }
        }
    }

    /**
     * The adapter drops its cursor before the list loses the adapter, then any cursor still open
     * is closed and the To box's contacts cursor is released.
     */
    @Override
    protected void onDestroy() {
        final MessageListAdapter cursorAdapter = (MessageListAdapter) ((ListView) findViewById(android.R.id.list))
                .getAdapter();
        if (cursorAdapter != null) {
            cursorAdapter.changeCursor(null);
        }
        ((ListView) findViewById(android.R.id.list)).setAdapter(null);
        closeMessageCursor();
        this.messageCursor = null;
        releaseContactsCursor();
        super.onDestroy();
    }

    /**
     * The editor's focus listener is attached on each resume; onFocusChange commits typed
     * recipients when the editor gains focus.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        ((EditText) findViewById(R.id.body)).setOnFocusChangeListener(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * On each resume, contacts picked while away are added, the editor is shown or hidden for the
     * thread, a closed or missing message cursor is reopened and a saved draft is put back in the
     * editor.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.listLoaded = false;
        {
            final EditText editText = (EditText) findViewById(R.id.body);
            final Button sendButton = (Button) findViewById(R.id.send_btn);

            // onActivityResult runs before onResume, so picked contacts are queued there and the
            // first one is added here; addRecipient pulls the rest.
            if (this.hasPendingRecipient) {
                addNextPendingRecipient();
                this.hasPendingRecipient = false;
            }
            if ((this.recipientIds == null) && ("".equals(this.recipientNumbers))) {
                editText.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.VISIBLE);

                editText.setEnabled(true);
                sendButton.setEnabled(true);
            }
            else if (this.recipientIds != null) {
                // Reads recipientIds[0], so only when the array holds at least one id.
                if (this.recipientIds.length > 0) {
                    CallStatusUtil.updateStatus(false, this.recipientIds[0]);
                }
                this.refreshRecipients();
                // A single recipient whose id is below 110 gets neither editor nor send button, so
                // that thread can only be read.
                if ((this.recipientIds != null) && (this.recipientIds.length == 1)
                        && (this.recipientIds[0] < 110)) {
                    editText.setVisibility(View.GONE);
                    sendButton.setVisibility(View.GONE);
                }
                else {
                    editText.setVisibility(View.VISIBLE);
                    sendButton.setVisibility(View.VISIBLE);
                }

                // Reopens when the cursor is missing or closed; a reopened cursor with no rows is
                // left unbound here.
                boolean reopen = (this.messageCursor == null);
                reopen = reopen || ((this.messageCursor != null) && this.messageCursor.isClosed());
                if (reopen) {
                    openMessageCursor();
                    if ((this.messageCursor != null) && (this.messageCursor.getCount() > 0)) {
                        final MessageListAdapter adapter = (MessageListAdapter) ((ListView) findViewById(android.R.id.list))
                                .getAdapter();
                        if (adapter == null) {
                            loadMessageList();
                        }
                        else {
                            adapter.changeCursor(this.messageCursor);
                        }
                    }
                }
                // A non-empty draft saved by onPause for these ids replaces the editor text,
                // including any text that came with the intent.
                if (this.recipientIds != null) {
                    final ContentValues draft = this.smsStore.getDraft(rms.getUID(),
                            this.recipientIds);
                    String lastMessage = "";
                    if (draft.containsKey("message")) {
                        lastMessage = draft.getAsString("message");
                    }
                    if (lastMessage.length() > 0) {
                        editText.setText(lastMessage);
                    }
                }
            }
        }
    }

    /**
     * On pause the contacts observer stops, the thread is marked read by its first id, and the
     * editor's trimmed text is saved as a draft for the ids, or the draft deleted when the text is
     * blank.
     */
    @Override
    protected void onPause() {
        super.onPause();

        getContentResolver().unregisterContentObserver(this.contactsObserver);

        try {
            if ((this.recipientIds != null) && (this.recipientIds.length > 0)) {
                // Any exception from marking the thread read is ignored, so the draft step still
                // runs.
                this.smsStore.markAsRead(rms.getUID(), this.recipientIds[0]);
            }
        }
        catch (final Exception e) {
            // Empty catch. Do nothing.
        }
        if (this.recipientIds != null) {
            final String message = ((EditText) findViewById(R.id.body)).getText().toString().trim();
            boolean doStore = message.length() > 0;
            if (doStore) {
                doStore = this.smsStore.saveDraft(rms.getUID(), this.recipientIds,
                        message);
            }
            else {
                doStore = this.smsStore.deleteDraft(rms.getUID(), this.recipientIds);
            }
            // The thread is updated only when the store reported that the save or delete took
            // effect.
            if (doStore) {
                this.smsStore.updateThread(rms.getUID(), this.recipientIds);
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Leaves through the base back handling, skipping the discard check in onBackPressed;
     * DiscardDialogListener calls it after the user confirms.
     */
    public final void getActionBarHelper() {
        super.onBackPressed();
    }

    /**
     * Text typed for a new message is checked first: if validateRecipients can resolve the To box
     * into ids the screen closes normally, and onPause then keeps the text as a draft for those
     * ids; otherwise the user is asked whether to discard it.
     */
    @Override
    public void onBackPressed() {
        final EditText editText = (EditText) findViewById(R.id.body);
        if ((editText.getText().length() > 0) && (this.recipientIds == null)) {
            if (validateRecipients() && (this.recipientIds != null)) {
                super.onBackPressed();
            }
            else {
                final DiscardDialogListener dialogListener = new DiscardDialogListener(this);
                UiManager.getInstance().createDialog(
                        "Discard Message?",
                        "Do you wish to discard the message?",
                        true, // we need cancel handler
                        "No", dialogListener, "Yes", dialogListener).show();
            }
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration cfg) {
        if (!this.suppressConfigChange) {
            super.onConfigurationChanged(cfg);
        }
    }

    /**
     * The keys "smsnumbers" and "phNumbers" are read back by onCreate and onRestoreInstanceState.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        outState.putString("smsnumbers", this.recipientNumbers);
        outState.putLongArray("phNumbers", this.recipientIds);
        super.onSaveInstanceState(outState);
    }

    /**
     * Restores the recipients and loads the list unless a load already happened.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        if (state != null) {
            if (state.containsKey("smsnumbers")) {
                this.recipientNumbers = state.getString("smsnumbers");
            }
            if (state.containsKey("phNumbers")) {
                this.recipientIds = state.getLongArray("phNumbers");
            }
        }
        if (!this.listLoaded) {
            loadMessageList();
        }
        super.onRestoreInstanceState(state);
    }

    private void initEmoticonTable() {
        if (BraroTecSMSScreen.emoticonCodes == null) {
            final Resources resources = getResources();
            BraroTecSMSScreen.emoticonCodes = resources
                    .getStringArray(R.array.emoticon_symbol_array);
            BraroTecSMSScreen.emoticonNames = resources.getStringArray(R.array.emoticon_tag_array);
            BraroTecSMSScreen.emoticonResources = new Hashtable();
            final String idPrefix = resources.getString(R.string.emoticon_id_prefix);
            final String packageName = getPackageName();
            for (int i = 0; i < BraroTecSMSScreen.emoticonCodes.length; i++) {
                final int resourceId = resources
                        .getIdentifier(idPrefix + BraroTecSMSScreen.emoticonNames[i].toLowerCase().replace(' ', '_'),
                                "drawable", packageName);
                BraroTecSMSScreen.emoticonResources.put(BraroTecSMSScreen.emoticonCodes[i],
                        resourceId);
            }
        }
    }

    /**
     * Turns a comma-separated recipient string into recipientIds and rewrites recipientNumbers as
     * "+id,+id". Each entry is a bare number or "Name <number>"; blank entries are skipped and
     * repeated ids kept once. Returns false for empty input, for any invalid entry (after a toast
     * listing them) or for more than 15 distinct ids; input of only blank entries sets
     * recipientIds to null and returns true.
     */
    private boolean resolveRecipients(final String input) {
        boolean isValid = false;
        if (input.length() == 0) {
            return false;
        }
        else if ((this.recipientIds != null) && (this.recipientIds.length > 0)) {
            // Ids already resolved win: the input is not read at all.
            return true;
        }

        final String[] recipients = AppUtils.split(input, ",");
        String invalidNumbers = "";
        rms.getCountryCode();
        final Vector validIds = new Vector();
        for (int i = 0; i < recipients.length; i++) {
            final String recipientString = recipients[i];
            if (recipientString.trim().length() == 0) {
                continue;
            }
            // E.g. "Ann <+15550100>" yields "+15550100"; with no '>', or a '>' before the '<', the
            // rest of the entry is taken, so "Ann <+15550100" yields the same.
            final int bracketOffset = recipientString.indexOf('<');
            int bracketEnd = recipientString.indexOf('>');
            String numberString = recipientString;

            if (bracketOffset >= 0) {
                if ((-1 == bracketEnd) || (bracketEnd < bracketOffset)) {
                    bracketEnd = recipientString.length();
                }
                numberString = recipientString.substring(bracketOffset + 1, bracketEnd);
            }
            if (!AppUtils.isValidNumber(numberString)) {
                invalidNumbers += (invalidNumbers.length() > 0 ? "," : "") + recipients[i];
                continue;
            }
            numberString = PhoneUtils.cleanNumber(numberString, true, true);
            if (numberString.length() == 3) {
                Long.parseLong(numberString);
            }
            // An id of 0 means the number could not become an id, and the entry counts as invalid.
            long tmpId = AppUtils.toNumberId(numberString);
            if (0 == tmpId) {
                invalidNumbers += (invalidNumbers.length() > 0 ? "," : "") + recipients[i];
            }
            else if (!validIds.contains(tmpId)) {
                validIds.add(tmpId);
            }
        }
        // Invalid entries take precedence: a single one keeps recipientIds unchanged and returns
        // false.
        if (invalidNumbers.length() > 0) {
            Toast.makeText(this, "Message Failed - Invalid Numbers: " + invalidNumbers,
                    Toast.LENGTH_SHORT).show();
        }
        else if (validIds.size() > 15) {
            this.limitToast.show();
        }
        else if (validIds.size() > 0) {
            // we have at least one valid number, and they are all valid
            this.recipientIds = new long[validIds.size()];
            this.recipientNumbers = "";
            // E.g. ids 15550100 and 15550101 become "+15550100,+15550101"; only the last id gets
            // no trailing comma.
            for (int i = 0; i < this.recipientIds.length; i++) {
                this.recipientIds[i] = (Long) validIds.get(i);
                this.recipientNumbers += "+" + Long.toString(this.recipientIds[i])
                        + (i == this.recipientIds.length - 1 ? "" : ",");
            }
            isValid = true;
        }
        else {
            // Only blank entries: no recipients, yet true, so callers also check recipientIds or
            // recipientNumbers.
            this.recipientIds = null;
            isValid = true;
        }
        return isValid;
    }

    /**
     * Takes the numbers the contact picker returned in the "numbers" extra; result code 0
     * (RESULT_CANCELED) or missing data is ignored. Entries shorter than 5 characters are reported
     * in one toast, the rest are queued for onResume to add.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int resultId = resultCode;
        String invalidNumbers = "";
        Intent intent = data;
        if ((0 != resultId) && (intent != null)) {
            final String[] numbers = intent.getStringArrayExtra("numbers");
            if ((numbers != null) && (numbers.length != 0)) {
                // adding contact picked numbers
                rms.getCountryCode();

                for (int i = 0; i < numbers.length; i++) {
                    final String stringToAdd = numbers[i];
                    if (stringToAdd.length() < 5) {
                        invalidNumbers += numbers[i] + ", ";
                    }
                    else {
                        // With a contact name the entry becomes "Name <number>", so
                        // addRecipientEntry keeps that name instead of looking it up again.
                        final ContentValues info = PhoneUtils.lookupContact(this, stringToAdd, null);
                        final String name = info.getAsString("name");
                        String numOnly = stringToAdd;
                        if (name != null) {
                            numOnly = name + " <" + numOnly + ">";
                        }
                        this.pendingRecipients.add(numOnly);
                    }
                }
                // substring drops the trailing ", ", e.g. "123, 45, " is shown as "123, 45".
                if (invalidNumbers.length() > 0) { // Toast if any wrong numbers
                    Toast.makeText(this,
                            "Invalid Number " + invalidNumbers.substring(0, invalidNumbers.length() - 2),
                            Toast.LENGTH_SHORT).show();
                }
                this.hasPendingRecipient = true;
            }
        }
    }

    /**
     * Removes and adds the head of the queue. addRecipient calls back here after each add, so the
     * queue drains entry by entry until it is empty or an entry ends without being added.
     */
    private void addNextPendingRecipient() {
        if (this.pendingRecipients.size() == 0) {
            return;
        }
        String nextRecipient;
        try {
            nextRecipient = (String) this.pendingRecipients.get(0);
            this.pendingRecipients.remove(0);
        }
        catch (final Exception e) {
            return;
        }
        addRecipientEntry(nextRecipient);
    }

    /**
     * Dispatches the screen's buttons by view id. The contact picker opens only when the To box
     * had nothing to commit; otherwise the tap commits the typed entries and a second tap opens
     * the picker. A recipient tile's tap opens the same context menu as a long-press.
     */
    @Override
    public void onClick(final View action) {
        if (R.id.send_btn == action.getId()) {
            sendMessage();
        }
        else if (R.id.contact_call == action.getId()) {
            final String item = (String) action.getTag();
            CallActionHelper.placeCall(item, this);
        }
        else if (R.id.refresh_btn == action.getId()) {
            loadMessageList();
        }
        else if (R.id.contact_picker == action.getId()) {
            if (!flushPendingRecipients()) {
                UiManager.openContactPicker(this);
            }
        }
        else if (R.id.thumbnail == action.getId()) {
            action.showContextMenu();
        }
    }

    /**
     * Enter without Shift in the editor sends the message and consumes the key; Shift+Enter falls
     * through to the default handling.
     */
    @Override
    public boolean onKey(final View action, final int keyCode, final KeyEvent msg) {
        boolean rc = false;
        if (action.hasFocus() && (action.getId() == R.id.body)) {
            if ((msg.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                if (!msg.isShiftPressed()) {
                    sendMessage();
                    rc = true; // do not process default action
                }
            }
        }
        return rc;
    }

    /**
     * The add-contact item starts hidden; onPrepareOptionsMenu shows it for a single recipient who
     * is not a contact.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.deleteMenuItem = menu.add(0, BraroTecSMSScreen.MENU_ID_DELETE, 0,
                R.string.menu_delete);

        this.addContactMenuItem = menu.add(0, BraroTecSMSScreen.MENU_ID_ADD_CONTACT, 0,
                R.string.addcontact_text);
        this.addContactMenuItem.setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * For a lone recipient with no contact name, add-contact opens the system insert-or-edit
     * screen with the number filled in. Delete is offered only while the thread has messages.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        if ((this.recipientIds != null) && (1 == this.recipientIds.length)) {

            final ContentValues phoneNumberInfo = PhoneUtils.lookupContact(this, this.recipientNumbers,
                    null);
            if (!phoneNumberInfo.containsKey("name")) {
                final Intent addContactIntent = new Intent(
                        Intent.ACTION_INSERT_OR_EDIT);
                addContactIntent.setType("vnd.android.cursor.item/contact");
                addContactIntent.putExtra("phone", this.recipientNumbers);
                this.addContactMenuItem.setIntent(addContactIntent);
                this.addContactMenuItem.setVisible(true);
            }
        }
        if ((this.messageCursor != null) && (this.messageCursor.getCount() > 0)) {
            this.deleteMenuItem.setVisible(true);
        }
        else {
            this.deleteMenuItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Delete removes the whole thread: by its one id, or by the encoded id list for a group. The
     * cast requires the store to be an SmsDatabase, else it throws ClassCastException. cachedCount
     * is reset so the next load counts again.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case MENU_ID_DELETE:
            if ((this.recipientIds != null) && (this.recipientIds.length != 0)) {
                if (1 == this.recipientIds.length) {
                    this.smsStore.deleteThread(rms.getUID(), Long.toString(this.recipientIds[0]));
                }
                else {
                    final String encodedNumberList = ((SmsDatabase) this.smsStore)
                            .encodeNumberList(this.recipientIds);
                    this.smsStore.deleteGroupThread(rms.getUID(), encodedNumberList);
                }
                this.cachedCount = -1;
            }
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the menu for three kinds of target: a message row view (LinearLayout), a recipient
     * tile (ImageView) or, for the list registered in onCreate, the row given in
     * AdapterContextMenuInfo. Rows carry their id as a Long or Integer tag, which is kept with the
     * view for onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
            final ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getTag() instanceof Long) {
            this.contextMessageId = (Long) v.getTag();
        }
        else if (v.getTag() instanceof Integer) {
            this.contextMessageId = (Integer) v.getTag();
        }
        this.contextView = v;
        if (v instanceof LinearLayout) {
            v.setSelected(true);
            // Only rows tagged with a message id can be re-sent, and only when bit 0x10 is set in
            // the flags tag of the row's second child.
            if ((v.getTag() instanceof Integer) || (v.getTag() instanceof Long)) {
                final Object flags = ((TextView) ((LinearLayout) v).getChildAt(1)).getTag();
                if ((flags instanceof Integer) && ((0x10 & (Integer) flags) > 0)) {
                    menu.add(0, R.id.menu_contact_retry, 0, "Re-send Message");
                }
            }

            menu.add(0, R.id.menu_contact_cut, 0, "Copy");
            menu.add(0, R.id.menu_contact_forward, 0, "Forward");
            menu.add(0, R.id.menu_contact_delete, 0, "Delete");
            menu.setHeaderTitle("Message Actions");
        }
        else if (v instanceof ImageView) {

            // These tags were set on the tile by refreshRecipients.
            final String displayName = (String) v.getTag(R.id.display_name);
            final String number = (String) v.getTag(R.id.displayed_number);
            ContactMenuHelper.createContextMenu(this, menu, getMenuInflater(), number,
                    this.rms, false);
            // The ternary binds first: the header is the bare number when the name equals it, else
            // "Name<number>".
            menu.setHeaderTitle((displayName.compareTo(number) == 0) ? number : displayName
                    + "<" + number + ">");
            final ContentValues phoneNumberInfo = PhoneUtils.lookupContact(this, number, null);
            if (!phoneNumberInfo.containsKey("name")) {
                final Intent addContactIntent = new Intent(
                        Intent.ACTION_INSERT_OR_EDIT);
                addContactIntent.setType("vnd.android.cursor.item/contact");
                addContactIntent.putExtra("phone", number);
                menu.add(0, BraroTecSMSScreen.MENU_ID_ADD_CONTACT, 4, R.string.addcontact_text)
                        .setIntent(addContactIntent);
            }
        }
        else if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            final View view = info.targetView;
            if (view.getTag() instanceof Long) {
                this.contextMessageId = (Long) view.getTag();
            }
            else if (view.getTag() instanceof Integer) {
                this.contextMessageId = (Integer) view.getTag();
            }
            this.contextView = view;

            // Relies on the row's first child being a LinearLayout whose second child is the time
            // view tagged with the flags by MessageListAdapter.
            final LinearLayout layout = (LinearLayout) ((LinearLayout) view).getChildAt(0);
            layout.setSelected(true);
            if ((view.getTag() instanceof Integer) || (view.getTag() instanceof Long)) {
                final Object flags = ((TextView) layout.getChildAt(1)).getTag();
                if ((flags instanceof Integer) && ((0x10 & (Integer) flags) > 0)) {
                    menu.add(0, R.id.menu_contact_retry, 0, "Re-send Message");
                }
            }

            menu.add(0, R.id.menu_contact_cut, 0, "Copy");
            menu.add(0, R.id.menu_contact_forward, 0, "Forward");
            menu.add(0, R.id.menu_contact_delete, 0, "Delete");
            menu.setHeaderTitle("Message Actions");
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Acts on the chosen item for the message captured in onCreateContextMenu. Copy takes the text
     * view's tag, the raw message text without emoticon spans; Forward starts a new message with
     * the shown text and no recipient; Re-send deletes the message and sends its text again to the
     * current recipients.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final long messageId = this.contextMessageId;
        final View contextView = this.contextView;
        String name = null;
        // The row's or tile's "+number" tag; "" when no view was captured.
        final String smsNumber = contextView != null ? (String) contextView
                .getTag(R.id.displayed_number) : "";
        boolean unhandled = true;
        // When ContactMenuHelper.handleContextItem returns true, the message actions below are not
        // run.
        if (true == ContactMenuHelper.handleContextItem(item, smsNumber, this,
                rms, dataStore)) {
            unhandled = super.onContextItemSelected(item);
        }
        else {
            switch (item.getItemId()) {
            case R.id.menu_contact_cut:
                View layout = ((LinearLayout) contextView).getChildAt(0);
                TextView view = (TextView) ((layout instanceof LinearLayout) ? ((LinearLayout) layout)
                        .getChildAt(0)
                        : layout);
                this.clipboard.copyText(((String) view.getTag()).toString());
                break;
            case R.id.menu_contact_delete:
                deleteMessage(messageId, contextView);
                break;
            case R.id.menu_contact_forward:
                layout = ((LinearLayout) contextView).getChildAt(0);
                view = (TextView) ((layout instanceof LinearLayout) ? ((LinearLayout) layout)
                        .getChildAt(0) : layout);
                name = "";
                CallActionHelper.composeMessage(name, view.getText().toString(), this);
                break;
            case R.id.menu_contact_retry:
                layout = ((LinearLayout) contextView).getChildAt(0);
                view = (TextView) ((layout instanceof LinearLayout) ? ((LinearLayout) layout)
                        .getChildAt(0)
                        : layout);
                // Here number holds the message text, which sendText delivers to the current
                // recipientIds after the old row is deleted.
                final String number = view.getText().toString();
                deleteMessage(messageId, contextView);
                sendText(number);
                break;
            }
            unhandled = super.onContextItemSelected(item);
        }
        return unhandled;
    }

    /**
     * Clears the selection set when the menu opened, on the inner layout when the row has one, and
     * forgets the captured message.
     */
    @Override
    public void onContextMenuClosed(final Menu menu) {
        if ((this.contextView != null)
                && (this.contextView instanceof LinearLayout)) {
            if (((LinearLayout) this.contextView).getChildAt(0) instanceof LinearLayout) {
                ((LinearLayout) ((LinearLayout) this.contextView).getChildAt(0))
                        .setSelected(false);
            }
            else {
                ((LinearLayout) this.contextView).setSelected(false);
            }
        }
        this.contextMessageId = -1;
        this.contextView = null;
        menu.clear();
        super.onContextMenuClosed(menu);
    }

    /**
     * Closes the contacts cursor held by the recipient box's autocomplete adapter, if any.
     */
    private void releaseContactsCursor() {
        if ((this.recipientInput != null)
                && (this.recipientInput.getAdapter() instanceof SimpleCursorAdapter)) {
            ((SimpleCursorAdapter) this.recipientInput.getAdapter()).changeCursor(null);
        }
    }

    /**
     * Sets up the To box for a new message only (null recipientIds): shows the input and chip grid
     * and attaches a suggestion adapter over every phone number in a visible contact group, sorted
     * by localized display name. The tile container is hidden while the box is built and shown
     * again at the end.
     */
    private void setupContactPicker() {
        if (this.recipientIds == null) {
            final LinearLayout contacts = (LinearLayout) findViewById(R.id.recipients);
            contacts.setVisibility(View.GONE);
            this.recipientInput = (MultiAutoCompleteTextView) findViewById(R.id.to_text_edit);
            ((LinearLayout) this.recipientInput.getParent()).setVisibility(View.VISIBLE);

            this.recipientGrid = (GridView) findViewById(R.id.recipients_grid);
            this.recipientGrid.setVisibility(View.VISIBLE);
            ((ImageButton) findViewById(R.id.contact_picker)).setOnClickListener(this);

            final Cursor cur = getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[] { ContactsContract.CommonDataKinds.Phone._ID,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                            ContactsContract.Data.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER }, "in_visible_group = '1' ",
                    null, "display_name COLLATE LOCALIZED ASC");
            final String[] from = new String[] { ContactsContract.Data.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Data.CONTACT_ID };
            final int[] to = new int[] { android.R.id.text1, android.R.id.text2 };
            this.cursorConverter = new RecipientCursorConverter(this);

            final SimpleCursorAdapter peopleAdapter = new SimpleCursorAdapter(this,
                    android.R.layout.simple_list_item_2, cur, from, to);
            peopleAdapter.setCursorToStringConverter(this.cursorConverter);
            // The previous adapter's contacts cursor is released before the new adapter takes its
            // place, so repeated setup after onNewIntent keeps one cursor open.
            releaseContactsCursor();
            this.recipientInput.setAdapter(peopleAdapter);

            // Entries are comma-separated; choosing a suggestion inserts the converter's text
            // followed by ", ", which afterTextChanged treats as a finished entry.
            this.recipientInput
                    .setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

            this.recipientInput.addTextChangedListener(this);

            this.recipientInput
                    .setDropDownBackgroundResource(android.R.drawable.alert_dark_frame);
            contacts.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Draws one tile per resolved id, replacing earlier tiles: contact name or number, a presence
     * badge, a call button and context-menu tags. Nothing happens unless resolution succeeds with
     * at least one id. The tile container is then sized by count and orientation and either
     * replaces the To box or, with an empty recipientNumbers, stays hidden.
     */
    protected final void refreshRecipients() {
        if (this.resolveRecipients(this.recipientNumbers) && (this.recipientIds != null)
                && (this.recipientIds.length != 0)) {
            final LinearLayout thumblistLayout = (LinearLayout) findViewById(R.id.thumblist);
            // Old tiles are removed first, so repeated refreshes do not stack them.
            thumblistLayout.removeAllViews();
            final LinearLayout container = (LinearLayout) findViewById(R.id.recipients);

            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            rms.getCountryCode();
            int len = 0;
            // len ends equal to the number of ids and drives the container height below.
            for (int i = 0; i < this.recipientIds.length; i++, len++) {
                String title = "";
                final long recipientId = this.recipientIds[i];
                final String recipientNumber = Long.toString(recipientId);
                if (this.inflater == null) {
                    this.inflater = LayoutInflater.from(this);
                }
                final RelativeLayout layout = (RelativeLayout) this.inflater.inflate(
                        R.layout.contact_status_item, null);
                thumblistLayout.addView(layout);
                final TextView nameView = (TextView) layout.findViewById(R.id.display_name);
                final TextView titleView = (TextView) layout.findViewById(R.id.displayed_number);
                final ImageView thumbImageView = (ImageView) layout.findViewById(R.id.thumbnail);

                // Looked up as "+id", the form contacts are matched on here.
                final ContentValues contactInfo = PhoneUtils.lookupContact(this,
                        "+" + recipientNumber, thumbImageView);
                if (contactInfo.containsKey("id")) {
                    contactInfo.getAsLong("id").longValue();
                }
                String name = "";
                if (contactInfo.containsKey("name")) {
                    name = contactInfo.getAsString("name");
                }
                // Without a "displaynumber" the bare id digits are shown.
                final String number = contactInfo
                        .containsKey("displaynumber") ? contactInfo
                        .getAsString("displaynumber") : recipientNumber;
                // Without a contact name the number becomes the title; with one, the name is the
                // title and the number goes in the second line. The presence branches below may
                // replace that second line.
                if (name.length() == 0) {
                    // display phone number in title
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                    titleView.setEllipsize(TextUtils.TruncateAt.START);
                    titleView.setTextColor(Color.DKGRAY);
                    Typeface tf = titleView.getTypeface();
                    if (tf == null) {
                        tf = Typeface.DEFAULT;
                    }
                    titleView.setTypeface(tf, Typeface.ITALIC);
                    title = number;
                }
                else {
                    // display contact name in title, number below it
                    titleView.setText(number);
                    title = name;
                }
                nameView.setText(title);

                // check online/offline status
                long lastActivity = ContactSyncManager.getLastSeen(recipientId, true);
                // The last-seen value: 0 means online, a positive value is the last-seen time, a
                // negative one means unknown.
                final boolean informedOnline = (lastActivity == 0);
                final boolean informedOffline = (lastActivity > 0);
                if (lastActivity < 0) {
                    lastActivity = 0;
                }

                // Online: the online badge, and "Online " replaces the number line.
                if (informedOnline) {
                    // user is online
                    thumbImageView.setBackgroundResource(R.drawable.online_state);
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                    titleView.setText("Online ");
                    Typeface tf = titleView.getTypeface();
                    if (tf == null) {
                        tf = Typeface.DEFAULT;
                    }
                    titleView.setTypeface(tf, Typeface.ITALIC);
                }
                else if (informedOffline) {
                    // user is offline, display last seen time
                    thumbImageView.setBackgroundResource(R.drawable.offline_state);
                    // Offline: the last-seen text with the formatted time, ellipsized at the start
                    // so its end stays visible.
                    final String status = getString(R.string.last_seen_status_text) + " "
                            + AppUtils.formatTime(lastActivity, false) + " ";

                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                    titleView.setText(status);
                    titleView.setEllipsize(TextUtils.TruncateAt.START);
                    titleView.setTextColor(Color.DKGRAY);
                    Typeface tf = titleView.getTypeface();
                    if (tf == null) {
                        tf = Typeface.DEFAULT;
                    }
                    titleView.setTypeface(tf, Typeface.ITALIC);
                }
                else if ((recipientId > 125)
                        && (!PhoneUtils.isServiceNumber(recipientNumber))) {
                    // user status is unknown
                    thumbImageView.setBackgroundResource(R.drawable.user_state);
                    // Reached only with an unknown state, an id above 125 and a number PhoneUtils
                    // does not class as a service number; lower ids and service numbers keep no
                    // state badge.
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                    titleView.setText("Not a Chatterly User ");
                    titleView.setEllipsize(TextUtils.TruncateAt.END);
                    titleView.setTextColor(Color.DKGRAY);
                    Typeface tf = titleView.getTypeface();
                    if (tf == null) {
                        tf = Typeface.DEFAULT;
                    }
                    titleView.setTypeface(tf, Typeface.ITALIC);
                }
                final RelativeLayout.LayoutParams tparams = (RelativeLayout.LayoutParams) titleView
                        .getLayoutParams();
                // The right margin is forced to 0 whatever the layout sets.
                tparams.rightMargin = 0;
                titleView.setLayoutParams(tparams);

                thumbImageView.setTag(R.id.displayed_number, "+" + recipientNumber);
                thumbImageView.setTag(R.id.display_name, title);
                registerForContextMenu(thumbImageView);
                thumbImageView.setOnClickListener(this);
                final ImageView ib = (ImageView) layout.findViewById(R.id.contact_call);

                // This one fixed number gets no call button; every other tile's button carries
                // "+id" for CallActionHelper.placeCall.
                if (recipientNumber.equals("5550100199")) {
                    ib.setVisibility(View.GONE);
                }
                else {
                    ib.setTag("+" + recipientNumber);
                    ib.setOnClickListener(this);
                }
            }
            // Strip height: more than one tile in landscape on a screen no taller than 320sp gets
            // 55sp; otherwise three or more tiles get 125sp, and fewer keep wrap_content. E.g. at
            // a scale of 2 the limit is 640 px, so two tiles on a 600 px tall landscape screen get
            // the 55sp strip.
            final int orientation = getResources().getConfiguration().orientation;
            final int defaultDisplay = getWindowManager().getDefaultDisplay().getHeight();
            final int threshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    320, getResources().getDisplayMetrics());
            if ((1 < len) && (orientation == Configuration.ORIENTATION_LANDSCAPE)
                    && (defaultDisplay <= threshold)) {
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 55,
                        getResources().getDisplayMetrics());
            }
            else if (3 <= len) {
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 125,
                        getResources().getDisplayMetrics());
            }
            container.setLayoutParams(params);
            // An empty recipientNumbers keeps the To box and chips visible; otherwise tiles
            // replace them and the contacts observer is registered, so contact edits redraw the
            // tiles.
            if (this.recipientNumbers.length() == 0) {
                if (this.inflater == null) {
                    this.inflater = LayoutInflater.from(this);
                }
                container.setVisibility(View.GONE);
                if (this.recipientInput != null) {
                    ((LinearLayout) this.recipientInput.getParent())
                            .setVisibility(View.VISIBLE);
                    this.recipientGrid.setVisibility(View.VISIBLE);
                }
            }
            else {
                container.setVisibility(View.VISIBLE);
                if (this.recipientInput == null) {
                    this.recipientInput = (MultiAutoCompleteTextView) findViewById(R.id.to_text_edit);
                    ((ImageButton) findViewById(R.id.contact_picker)).setOnClickListener(this);
                }
                if (this.recipientGrid == null) {
                    this.recipientGrid = (GridView) findViewById(R.id.recipients_grid);
                }
                ((LinearLayout) this.recipientInput.getParent()).setVisibility(View.GONE);
                this.recipientGrid.setVisibility(View.GONE);
                this.getContentResolver().registerContentObserver(
                        ContactsContract.Data.CONTENT_URI, true, this.contactsObserver);
            }
        }
    }

    /**
     * Binds the thread's messages to the list: opens the cursor (resolving recipients if needed),
     * creates the adapter on first use and later swaps the cursor into it. When no cursor could be
     * opened the list is left as it was.
     */
    private void loadMessageList() {
        if ((this.recipientIds != null) || (this.recipientNumbers.length() != 0)) {
            openMessageCursor();
            if (this.messageCursor != null) {
                if (-1 == this.cachedCount) {
                    this.cachedCount = this.messageCursor.getCount();
                }
                final ListView listView = (ListView) findViewById(android.R.id.list);

                if (listView.getAdapter() == null) {
                    final String[] from = { "message", "time" };
                    // MessageListAdapter's bindView fills both views itself.
                    final int[] to = { R.id.sms_text, R.id.sms_time };
                    listView.setAdapter(new MessageListAdapter(this, this,
                            R.layout.sms_status_item, this.messageCursor, from, to));
                }
                else {
                    ((SimpleCursorAdapter) listView.getAdapter())
                            .changeCursor(this.messageCursor);
                }
                this.listLoaded = true;
            }
        }
        else {
            this.listNeedsReload = false;
        }

    }

    private static String collapseEmptyParts(final String text, final int len, final short b) {
        String resString = text;

        final String compareString = "..<more>..";

        if (len != 0) {
            final char[] compareNulls = new char[len];
            Arrays.fill(compareNulls, '\0');
            final String compareString2 = new String(compareNulls);
            String[] parts;
            if (b == 0) {
                parts = text.trim().split(compareString2);
            }
            else {
                parts = text.split(compareString2);
            }
            int i = 0;
            boolean isCollapsed = false;
            resString = "";
            for (; i < parts.length; i++) {
                final String tmp = parts[i].trim();
                if (tmp.length() != 0) {
                    resString += tmp;
                    isCollapsed = false;
                }
                else if (!isCollapsed) {
                    isCollapsed = true;
                    resString += compareString;
                }
            }
        }
        return resString;
    }

    /**
     * Deletes one message by id: the captured contextMessageId, or when that is -1, a Long tag on
     * the row's second child. Ids below Integer.MAX_VALUE go to the stored messages, larger ones
     * and MAX_VALUE itself to the pending queue; e.g. 42 is a stored message, 2147483648 a pending
     * one.
     */
    private void deleteMessage(final long messageId, final View context) {
        if (context != null) {
            long dbId = messageId;
            try {
                final Object idObj = ((LinearLayout) context).getChildAt(1).getTag();
                if ((idObj instanceof Long) && (-1 == dbId)) {
                    dbId = (Long) idObj;
                }
            }
            catch (final Exception e) {
                // Empty catch. Do nothing.
            }

            // -1 means no id was found, so nothing is deleted.
            if (-1 != dbId) {
                if (dbId < Integer.MAX_VALUE) {
                    this.smsStore.deleteMessage(rms.getUID(), dbId);
                }
                else {
                    this.smsStore.deletePendingMessage(rms.getUID(), dbId);
                }
            }
        }
    }

    /**
     * Returns true at once when recipientNumbers is set. Otherwise it joins the typed To text, if
     * it is a valid number, with the chip ids as "+id" (typed "5550100" and chip 4915 give
     * "5550100, +4915") and resolves that; success draws the tiles. A true result does not
     * guarantee a non-empty recipientNumbers, so sendMessage checks it again.
     */
    private boolean validateRecipients() {
        boolean hasValidRecipients = false;
        if ((this.recipientNumbers != null) && (this.recipientNumbers.length() > 0)) {
            hasValidRecipients = true;
        }
        else {
            Long[] pendingIdArray = new Long[this.recipientIdList.size()];
            this.recipientIdList.toArray(pendingIdArray);
            String pendingString = this.recipientInput.getText().toString();
            if (!AppUtils.isValidNumber(pendingString)) {
                // invalid pending recipient. Do nothing.
                pendingString = "";
            }
            else if (pendingIdArray.length > 0) {
                pendingString += ", ";
            }

            for (int i = 0; i < pendingIdArray.length; i++) {
                pendingString += "+" + pendingIdArray[i] + (i < pendingIdArray.length - 1 ? ", " : "");
            }
            if (this.resolveRecipients(pendingString)) {
                refreshRecipients();
                hasValidRecipients = true;
            }
        }
        return hasValidRecipients;
    }

    /**
     * Sends the editor text after, in order, resolving recipients, requiring a recipient,
     * requiring non-blank text and requiring fewer than 16 messages pending in the store. The
     * editor is not cleared here: message 9, 100 ms later, clears it and scrolls to the last row.
     */
    private void sendMessage() {
        this.userSending = true;
        if (!this.validateRecipients()) {
            return;
        }
        if ((this.recipientNumbers == null) || (this.recipientNumbers.length() == 0)) {
            Toast.makeText(
                            this,
                            "Please select a contact to send message to by entering tne name or number above.",
                            Toast.LENGTH_SHORT).show();

        }
        else {
            final EditText editText = (EditText) findViewById(R.id.body);
            final Editable text = editText.getEditableText();
            if (text.toString().trim().length() == 0) {
                Toast.makeText(this, "Please enter a message to send.", Toast.LENGTH_SHORT)
                        .show();
            }
            else {
                // 16 or more pending messages blocks the send with a toast.
                final int limit = this.smsStore.getPendingCount(rms.getUID());
                if (limit >= 16) {
                    Toast.makeText(
                                    this,
                                    "You have reached the maximum limit of pending messages allowed. Please enable network connectivity to send messages.",
                                    Toast.LENGTH_LONG).show();
                }
                else {
                    sendText(text.toString());
                    final Message msg = new Message();
                    msg.what = 9;
                    this.handler.sendMessageDelayed(msg, 100);
                }
            }
        }
    }

    /**
     * Sends to every current id, first cutting the text to 3840 characters (a 4000-character text
     * loses its last 160). More than 15 ids only shows the limit toast; null ids send nothing.
     * openMessageCursor runs first, so a thread without a cursor gets one, with cursorObserver
     * registered, before the store adds the row.
     */
    private void sendText(final String message) {
        String msg = message;
        if (msg.length() > 3840) {
            msg = msg.substring(0, 3840);
        }
        if (this.recipientIds != null) {
            if (this.recipientIds.length > 15) {
                this.limitToast.show();
            }
            else {
                openMessageCursor();
                Bundle result = null;
                if (1 == this.recipientIds.length) {
                    result = this.smsStore.sendMessage(rms.getUID(), this.recipientIds[0], msg, null);
                }
                else {
                    result = this.smsStore.sendGroupMessage(rms.getUID(),
                            this.recipientIds, msg, null);
                }
                long messageId = -1;
                // The result must be non-null; a non-negative "time" counts the message as queued.
                if (result.containsKey("time")) {
                    messageId = result.getLong("time");
                }
                if (result.containsKey("_id")) {
                    this.sentMessageIds = result.getLongArray("_id");
                }
                if (messageId >= 0) {
                    CallSession.onMessageQueued();
                }
            }
        }
    }

    @SuppressWarnings("unused")
    private void sendMessageTo(final String message, final Uri msgUri) {
        String msg = message;
        if (msg.length() > 3840) {
            msg = msg.substring(0, 3840);
        }
        if (this.recipientIds != null) {
            if (this.recipientIds.length > 15) {
                this.limitToast.show();
            }
            else {
                openMessageCursor();
                Bundle result = null;
                if (1 == this.recipientIds.length) {
                    result = this.smsStore.sendMessage(rms.getUID(), this.recipientIds[0], msg,
                            null);
                }
                else {
                    result = this.smsStore.sendGroupMessage(rms.getUID(), this.recipientIds, msg, null);
                }
                long messageId = -1;
                if (result.containsKey("time")) {
                    messageId = result.getLong("time");
                }
                if (result.containsKey("_id")) {
                    this.sentMessageIds = result.getLongArray("_id");
                }
                if (messageId >= 0) {
                    CallSession.onMessageQueued();
                }
            }
        }
    }

    /**
     * Unregisters the observer before closing; any exception from unregistering is ignored. A
     * cursor already closed is left alone.
     */
    private void closeMessageCursor() {
        if ((this.messageCursor != null) && (!this.messageCursor.isClosed())) {
            try {
                this.messageCursor.unregisterContentObserver(this.cursorObserver);
            }
            catch (final Exception e) {
                // Empty catch. Do nothing.
            }
            this.messageCursor.close();
        }
    }

    /**
     * Opens the thread's cursor only when none is open and recipients exist; resolveRecipients may
     * fill recipientIds on the way, which is why the id check comes after it. The conditions
     * short-circuit, so an open cursor skips resolution.
     */
    private void openMessageCursor() {
        if (((this.messageCursor == null) || (this.messageCursor.isClosed()))
                && ((this.recipientIds != null) || (!"".equals(this.recipientNumbers)))
                && this.resolveRecipients(this.recipientNumbers)
                && (this.recipientIds != null)) {
            this.messageCursor = this.smsStore.getMessages(rms.getUID(), this.recipientIds);
            if (this.cursorObserver != null) {
                this.messageCursor.registerContentObserver(this.cursorObserver);
            }
        }
    }

    private void clearSelectedMessages() {
        if ((this.recipientIds != null) && (this.recipientIds.length != 0)) {
            if (1 == this.recipientIds.length) {
                this.smsStore.deleteThread(rms.getUID(), Long.toString(this.recipientIds[0]));
            }
            else {
                final String encodedNumberList = ((SmsDatabase) this.smsStore)
                        .encodeNumberList(this.recipientIds);
                this.smsStore.deleteGroupThread(rms.getUID(), encodedNumberList);
            }
            this.cachedCount = -1;
        }
    }

    /**
     * Jumps to the last row; any exception is ignored.
     */
    protected final void scrollToBottom() {
        final ListView lv = (ListView) findViewById(android.R.id.list);
        try {
            if (lv.getCount() > 0) {
                lv.setSelection(lv.getCount() - 1);
            }
        }
        catch (final Exception e) {
            // Empty catch. Do nothing.
        }
    }

    /**
     * Positions at or past the row count are ignored.
     */
    protected final void scrollToPosition(final int position) {
        final ListView lv = (ListView) findViewById(android.R.id.list);
        try {
            if (position < lv.getCount()) {
                lv.setSelection(position);
            }
        }
        catch (final Exception e) {
            // Empty catch. Do nothing.
        }
    }

    /**
     * Redraws after the cursor changed, called by the cursor observer and UiRunnable. When the
     * adapter already shows rows, or the cursor has at most one, only a scroll is scheduled in 100
     * ms; otherwise the list is rebuilt through loadMessageList, e.g. an empty list over a cursor
     * with 3 rows. Either way a second scroll follows after 1 s.
     */
    protected final synchronized void refreshMessageList() {
        if (this.messageCursor != null) {
            final ListView listView = (ListView) findViewById(android.R.id.list);
            final MessageListAdapter adapter = (MessageListAdapter) listView.getAdapter();
            if ((adapter != null)
                    && ((listView.getCount() != 0) || ((this.messageCursor == null) || (this.messageCursor
                            .getCount() <= 1)))) {
                final Message msg = new Message();
                msg.what = 4;
                msg.arg1 = -1;
                this.handler.sendMessageDelayed(msg, 100);
            }
            else {
                loadMessageList();
            }
            this.handler.postDelayed(new DelayedRefreshTask(this), 1000);
        }
    }

    /**
     * Moves finished entries from the To box into chips and leaves only the entry being typed.
     * E.g. "Ann <+1555>, Bo" adds Ann and leaves "Bo"; "Ann <+1555>, " adds Ann and leaves "",
     * because split(",") drops trailing empty strings and the single entry is followed only by
     * blanks.
     */
    @Override
    public void afterTextChanged(final Editable text) {
        final String[] recipientEntries = text.toString().split(",");
        final int lastCommaIndex = text.toString().lastIndexOf(',');
        int i = 0;
        for (; i < recipientEntries.length; i++) {
            if (recipientEntries[i].trim().length() == 0) {
                continue;
            }
            // && binds tighter than ||. An entry is taken when it is not the last one, or when a
            // comma exists and only blanks follow the last comma.
            if ((i != recipientEntries.length - 1) || (-1 != lastCommaIndex)
                    && (text.toString().substring(lastCommaIndex + 1).trim().length() == 0)) {
                this.addRecipientEntry(recipientEntries[i]);
            }
            else {
                // the last entry is still being typed
                break;
            }
        }

        // Deleting the committed prefix re-enters this method with text that has no comma, so
        // nothing is added twice; the space the tokenizer leaves after the comma is removed too.
        if (lastCommaIndex >= 0) {
            text.delete(0, lastCommaIndex + 1);
            if ((text.length() > 0) && (' ' == text.charAt(0))) {
                text.delete(0, 1);
            }
        }
        this.pendingText = text.toString();
        // The earlier timer is cancelled, so the drop-down appears only 250 ms after typing stops.
        this.handler.removeCallbacks(this.textDebounceTask);
        if (this.pendingText.length() > 0) {
            this.handler.postDelayed(this.textDebounceTask, 250);
        }
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count,
            final int after) {
        // unused
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before,
            final int count) {
        // unused
    }

    /**
     * Turns one To-box entry into a chip. "Name <number>" keeps the typed name; a bare number has
     * its name looked up in contacts. A number with several readings prompts the user or, once a
     * choice is stored for its country code, takes candidate 1 with auto-routing set, else
     * candidate 0. Invalid numbers show a toast and add nothing; more than 15 chips shows the
     * limit toast and hides the To box.
     */
    private void addRecipientEntry(final String recipientEntry) {
        String displayName;
        if (this.recipientNames.size() > 15) {
            this.limitToast.show();
            ((LinearLayout) this.recipientInput.getParent()).setVisibility(View.GONE);
        }
        else {
            String entry = recipientEntry.trim();
            if (entry.length() == 0) {
                return;
            }
            final String cc = this.rms.getCountryCode();

            String numberString = null;

            final int bracketOffset = entry.indexOf('<');
            int bracketEnd = entry.indexOf('>');
            // nameEntered ends false for "Name <number>" entries, so addRecipient keeps the given
            // name instead of looking it up.
            boolean nameEntered = true;
            if (bracketOffset >= 0) {
                nameEntered = false;
                if ((-1 == bracketEnd) || (bracketEnd < bracketOffset)) {
                    bracketEnd = entry.length();
                }
                numberString = entry.substring(bracketOffset + 1, bracketEnd);
                // The name is cut from the trimmed entry, which bracketOffset indexes.
                displayName = entry.substring(0, bracketOffset).trim();
            }
            else {
                // A bare entry's label is replaced by the contact lookup in addRecipient.
                displayName = recipientEntry;
                numberString = entry;
            }

            if (!AppUtils.isValidNumber(numberString)) {
                // display error
                Toast.makeText(this, "Invalid Number: " + numberString, Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            final PhoneNumberParser resolver = new PhoneNumberParser();
            if (resolver.parse(numberString, cc) > 1) {
                // we need to show a dialog and let them choose which number they want to send to
                final String title = "Select Number";
                final String message = "Which number would you like to send message to?";

                if (resolver.matchCount >= 2) {
                    if (this.rms.isPromptNeededForCC(resolver.countryCode)) {
                        final String footer = "TIP: Always start your number with '+countrycode' to avoid this popup";
                        final String cbText = "Remember this setting for all numbers starting with "
                                + resolver.countryCode;
                        final CheckBox checkBox = new CheckBox(StateHolder.getAppContext());
                        checkBox.setText(cbText);

                        final NumberChoiceListener alertListener = new NumberChoiceListener(this,
                                checkBox, resolver);
                        UiManager.getInstance().createCheckboxDialog(title, message, true, // we need cancel handler
                                resolver.candidateLabels, alertListener, null, checkBox, footer).show();
                    }
                    else {
                        String pickedNumber = "";
                        if (this.rms.isAutoRoutingForCC(resolver.countryCode)) {
                            pickedNumber = resolver.candidateNumbers[1];
                        }
                        else {
                            pickedNumber = resolver.candidateNumbers[0];
                        }
                        addRecipient("", AppUtils.toNumberId(pickedNumber),
                                pickedNumber, true);
                    }
                }
            }
            else {
                // Formatted with the country code before it becomes an id.
                entry = PhoneUtils.formatNumber(numberString, cc);
                addRecipient(displayName, AppUtils.toNumberId(entry), entry,
                        nameEntered);
            }
        }
    }

    /**
     * Appends one id and its label to the parallel chip lists. Id 0 and ids already chosen are
     * refused with a toast. With lookUp the label is the contact name, or "+number" when there is
     * none. After the grid is redrawn the next queued pick is taken.
     */
    private void addRecipient(String showableName, final long pid, final String number,
            final boolean lookUp) {
        ContentValues contact;
        if (0 == pid) {
            Toast.makeText(this, "Invalid Number: " + number, Toast.LENGTH_SHORT).show();
            return;
        }
        if (this.recipientIdList.contains(pid)) {
            Toast.makeText(this,
                    "Number already in recipient list. Please select a different number.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (lookUp) {
            // resolve number against phone contacts
            contact = PhoneUtils.lookupContact(this, "+" + number,
                    null);
            if (contact.containsKey("name")) {
                showableName = contact.getAsString("name");
            }
            else {
                showableName = "+" + number;
            }
        }
        this.recipientIdList.add(Long.valueOf(pid));
        this.recipientNames.add(showableName);
        // Reaching exactly 15 chips hides the To box.
        if (this.recipientNames.size() == 15) {
            ((LinearLayout) this.recipientInput.getParent()).setVisibility(View.GONE);
        }
        updateRecipientGrid();
        addNextPendingRecipient();
    }

    /**
     * Rebuilds the chip adapter from recipientNames on every change; the item click listener is
     * attached once.
     */
    private void updateRecipientGrid() {
        ArrayAdapter<String> pendingListAdapter = (ArrayAdapter<String>) this.recipientGrid
                .getAdapter();
        final String[] allRecipients = new String[this.recipientNames.size()];
        this.recipientNames.toArray(allRecipients);
        // Display width in pixels: at most 320 gives 2 columns, wider gives 3.
        if (getWindowManager().getDefaultDisplay().getWidth() <= 320) {
            this.recipientGrid.setNumColumns(2);
        }
        else {
            this.recipientGrid.setNumColumns(3);
        }
        if (null == this.recipientGrid.getOnItemClickListener()) {
            this.recipientGrid.setOnItemClickListener(this);
        }
        if (pendingListAdapter != null) {
            this.recipientGrid.setAdapter(null);
        }
        pendingListAdapter = new ArrayAdapter<String>(this, R.layout.iconified_buddy,
                R.id.buddyprofiletitle, allRecipients);
        this.recipientGrid.setAdapter(pendingListAdapter);
    }

    /**
     * Gaining focus commits any typed To entries; losing it with an empty editor shrinks it back
     * to one vertically centered line.
     */
    @Override
    public void onFocusChange(final View view, final boolean hasFocus) {
        if ((view instanceof EditText) && (view.getId() == R.id.body)) {
            if (hasFocus) {
                flushPendingRecipients();
            }
            else // we lost focus
            if (((EditText) view).getText().toString().length() == 0) {
                ((EditText) view).setMinLines(1);
                ((EditText) view).setGravity(Gravity.CENTER_VERTICAL
                        | Gravity.LEFT);
            }
        }
    }

    /**
     * Commits every comma-separated entry still in a visible To box, then empties it and cancels
     * the drop-down timer. Returns whether there was text, which onClick uses to decide whether to
     * open the picker.
     */
    private boolean flushPendingRecipients() {
        boolean flushed = false;
        if ((this.recipientInput != null)
                && (View.GONE != ((LinearLayout) this.recipientInput.getParent())
                        .getVisibility())) {
            final String recipientString = this.recipientInput.getText().toString();
            if (recipientString.length() != 0) {

                final String[] recipients = recipientString.split(",");
                for (int i = 0; i < recipients.length; i++) {
                    if (recipients[i].trim().length() == 0) {
                        continue;
                    }
                    this.addRecipientEntry(recipients[i]);
                }
                flushed = true;
                this.pendingText = "";
                this.handler.removeCallbacks(this.textDebounceTask);
                this.recipientInput.setText("");
            }
        }
        return flushed;
    }

    /**
     * Events other than ACTION_DOWN grow the editor: with messages it gets at least 3 lines on
     * displays up to 320 px tall, else 4; without messages the editor and its parent fill the
     * screen. The keyboard is then requested with sendResultReceiver; when showSoftInput returns
     * false a scroll is scheduled after 500 ms instead. Returns false so the editor still handles
     * the touch.
     */
    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        if (MotionEvent.ACTION_DOWN != event.getAction()) {

            final Display display = getWindowManager().getDefaultDisplay();
            final EditText editor = (EditText) v;
            if ((this.messageCursor != null) && (this.messageCursor.getCount() > 0)) {
                if (display.getHeight() <= 320) {
                    editor.setMinLines(3);
                }
                else {
                    editor.setMinLines(4);
                }
            }
            else {
                this.editorExpanded = true;
                final LinearLayout parentEditor = (LinearLayout) editor
                        .getParent();
                final ViewGroup.LayoutParams params = parentEditor.getLayoutParams();
                params.height = ViewGroup.LayoutParams.FILL_PARENT;
                parentEditor.setLayoutParams(params);

                final ViewGroup.LayoutParams editorParam = editor.getLayoutParams();
                editorParam.height = ViewGroup.LayoutParams.FILL_PARENT;
                editor.setLayoutParams(editorParam);
            }
            editor.setGravity(Gravity.LEFT);

            final InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (!mgr.showSoftInput(editor, 0, this.sendResultReceiver)) {
                final Message msg = new Message();
                msg.what = 4;
                msg.arg1 = -1;
                this.handler.sendMessageDelayed(msg, 500);
            }
        }
        return false; // let the event propagate
    }

    /**
     * Tapping a chip opens a one-item Delete dialog for it; the position is kept for the dialog's
     * click handler.
     */
    @Override
    public void onItemClick(final AdapterView parent, final View view, final int position,
            final long id) {
        final String title = (String) parent.getItemAtPosition(position);
        this.pendingPosition = position;
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title);
        final String[] items = { "Delete" };
        alertDialogBuilder.setAdapter(new ArrayAdapter<String>(BraroTecSMSScreen.this,
                android.R.layout.select_dialog_item, android.R.id.text1, items),
                this);
        alertDialogBuilder.setOnCancelListener(this);
        alertDialogBuilder.create().show();
    }

    /**
     * Item 0, "Delete", is the only item; it removes the chip's name and id at the same index.
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        switch (which) {
        case 0:
            if (this.pendingPosition >= 0) {
                // Remove this entry from working recipient list
                this.recipientNames.removeElementAt(this.pendingPosition);
                this.recipientIdList.removeElementAt(this.pendingPosition);
                this.pendingPosition = -1;
                updateRecipientGrid();
            }
            break;

        }
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        this.pendingPosition = -1;
    }

    public final void checkFinishingWithArray(final int[] smsIdArray) {
        if (isFinishing()) {
        }
    }

    private void checkIfFinishing() {
        if (isFinishing()) {
        }
    }

    /**
     * Replaces emoticon codes in the text with image spans, longest codes first, leaving codes
     * that start inside the given link regions alone. A match is skipped when the character before
     * it plus the match is itself a known code, e.g. ":)" right after '>' when ">:)" is a code.
     * Needs the tables built in onCreate; each code's drawable is shared by all its spans.
     */
    private SpannableString linkifyEmoticons(final CharSequence textString, final URLSpan[] links) {
        SpannableString text = null;
        if (textString instanceof SpannableString) {
            text = (SpannableString) textString;
        }
        else {
            // Text that is not already a SpannableString is copied with one trailing space.
            text = new SpannableString(textString + " ");
        }
        // A clone, so sorting leaves the static array in resource order.
        final String[] usableEmoticons = BraroTecSMSScreen.emoticonCodes.clone();
        Arrays.sort(usableEmoticons, this.emoticonComparator);
        // Start and end of each link span; a match starting in [start, end) is not replaced.
        final int[][] linkRegions = new int[links.length][2];
        for (int i = 0; i < links.length; i++) {
            linkRegions[i][0] = text.getSpanStart(links[i]);
            linkRegions[i][1] = text.getSpanEnd(links[i]);
        }
        final int gravity = 0;
        final Resources r = getResources();
        for (int i = 0; i < usableEmoticons.length; i++) {
            final int resourceId = ((Integer) BraroTecSMSScreen.emoticonResources
                    .get(usableEmoticons[i])).intValue();
            // Codes whose drawable was not found (id 0) stay as text.
            if (0 != resourceId) {
                final Drawable emoticonImage = r.getDrawable(resourceId).mutate();
                emoticonImage.setBounds(0, 0, emoticonImage.getIntrinsicWidth(),
                        emoticonImage.getIntrinsicHeight() + gravity);
                int lastStart = 0;
                int start = -1;
                String rawStr;
                while ((start = text.toString().indexOf(usableEmoticons[i], lastStart)) >= 0) {
                    // Scanning resumes after the match, so overlapping occurrences of one code are
                    // not both matched.
                    lastStart = start + usableEmoticons[i].length();
                    boolean inLink = false;
                    for (int j = 0; j < linkRegions.length; j++) {
                        if ((linkRegions[j][0] <= start) && (linkRegions[j][1] > start)) {
                            inLink = true;
                            break;
                        }
                    }
                    if (!inLink) {
                        // skip matches that are part of a longer emoticon
                        if ((start > 0)
                                && BraroTecSMSScreen.emoticonResources
                                        .containsKey(rawStr = text.toString()
                                                .substring(start - 1, lastStart))) {
                            continue;
                        }
                        final ImageSpan span = new ImageSpan(emoticonImage, usableEmoticons[i],
                                ImageSpan.ALIGN_BASELINE);
                        text.setSpan(span, start, lastStart, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
        return text;
    }

    /**
     * Drops the adapter, whose changeCursor(null) closes messageCursor, and loads the list again,
     * so loadMessageList opens a fresh cursor and builds a new adapter.
     */
    private void resetMessageList() {
        final ListView listView = (ListView) findViewById(android.R.id.list);
        final MessageListAdapter adapter = (MessageListAdapter) listView.getAdapter();

        if (adapter != null) {
            adapter.changeCursor(null);
        }
        listView.setAdapter(null);

        this.cachedCount = -1;
        this.listNeedsReload = true;
        loadMessageList();
    }

    private void cancelPendingTask() {
        if (null != this.pendingTask) {
            this.handler.removeCallbacks(this.pendingTask);
        }
    }

    /**
     * Callable from any thread: refreshes the list on the UI thread when the current activity is
     * this screen; exceptions are ignored.
     */
    public static void postToCurrentActivity() {
        try {
            final Activity activity = UiManager.getInstance().getCurrentActivity();
            if (activity != null) {
                activity.runOnUiThread(new UiRunnable(activity));
            }
        }
        catch (Exception ex) {
            // Do nothing
        }
    }

    /**
     * DelayedSendTask's version of the ambiguous-number branch in addRecipientEntry: with two or
     * more readings the user is prompted unless a choice is stored for the country code, in which
     * case candidate 1 (auto-routing) or candidate 0 is added.
     */
    private final void promptForNumberChoice(final PhoneNumberParser resolver,
            final BraroTecRMS rms) {

        if (resolver.matchCount >= 2) {
            // we need to show a dialog and let them choose which number they want to send to
            if (rms.isPromptNeededForCC(resolver.countryCode)) {
                final String title = "Select Number";
                final String message = "Which number would you like to send message to?";
                final String footer = "TIP: Always start your number with '+countrycode' to avoid this popup";
                final String cbText = "Remember this setting for all numbers starting with "
                        + resolver.countryCode;
                final CheckBox checkBox = new CheckBox(StateHolder.getAppContext());
                checkBox.setText(cbText);

                final NumberChoiceListener alertListener = new NumberChoiceListener(this,
                        checkBox, resolver);
                UiManager.getInstance().createCheckboxDialog(title, message, true, // we need cancel handler
                        resolver.candidateLabels, alertListener, null, checkBox, footer).show();
            }
            else {
                String pickedNumber = "";
                if (rms.isAutoRoutingForCC(resolver.countryCode)) {
                    pickedNumber = resolver.candidateNumbers[1];
                }
                else {
                    pickedNumber = resolver.candidateNumbers[0];
                }
                addRecipient("", AppUtils.toNumberId(pickedNumber), pickedNumber, true);
            }
        }
    }

    private final void showNumberDialog(final String title, final String message,
            final String cbText, final PhoneNumberParser resolver) {
        final String footer = "TIP: Always start your number with '+countrycode' to avoid this popup";
        final CheckBox checkBox = new CheckBox(StateHolder.getAppContext());
        checkBox.setText(cbText);
        final NumberChoiceListener alertListener = new NumberChoiceListener(this, checkBox,
                resolver);
        UiManager.getInstance().createCheckboxDialog(title, message, true, // we need cancel handler
                resolver.candidateLabels, alertListener, null, checkBox, footer).show();
    }

    /**
     * The screen's messages: 4 the list is shown from its last row (keyboard or list change), 9 a
     * message was sent (the editor empties).
     */
    static class MessageHandler extends Handler {
        private final BraroTecSMSScreen screen;

        MessageHandler(final BraroTecSMSScreen screen) {
            this.screen = screen;
        }

        @Override
        public void handleMessage(final Message msg) {
            // Messages arriving after the screen started finishing are dropped.
            if (screen.isFinishing()) {
                return;
            }
            switch (msg.what) {
            case 9:
                ((EditText) screen.findViewById(R.id.body)).setText("");
                screen.scrollToBottom();
                break;
            case 4:
                screen.scrollToBottom();
                break;
            }
        }
    }

    /** The thread's messages changed (sent, failed, deleted): the list follows. */
    static class MessageCursorObserver extends android.database.ContentObserver {
        private final BraroTecSMSScreen screen;

        MessageCursorObserver(final BraroTecSMSScreen screen, final Handler handler) {
            super(handler);
            this.screen = screen;
        }

        @Override
        public void onChange(final boolean selfChange) {
            // Requeries only an open cursor of a screen still in use, then redraws the list.
            if (!screen.isFinishing() && screen.messageCursor != null && !screen.messageCursor.isClosed()) {
                screen.messageCursor.requery();
                screen.refreshMessageList();
            }
        }
    }

    /** Contacts changed: the recipients' names and states are shown again. */
    static class ContactsObserver extends android.database.ContentObserver {
        private final BraroTecSMSScreen screen;

        ContactsObserver(final BraroTecSMSScreen screen, final Handler handler) {
            super(handler);
            this.screen = screen;
        }

        @Override
        public void onChange(final boolean selfChange) {
            if (!screen.isFinishing()) {
                screen.refreshRecipients();
            }
        }
    }

    /** Typing in the To box paused: the contact suggestions for the partial entry are shown. */
    static class TextDebounceTask implements Runnable {
        private final BraroTecSMSScreen screen;

        TextDebounceTask(final BraroTecSMSScreen screen) {
            this.screen = screen;
        }

        public void run() {
            // showDropDown needs the box attached to a window and enough typed characters to
            // filter.
            if ((screen.recipientInput != null) && screen.recipientInput.enoughToFilter()
                    && screen.recipientInput.getWindowToken() != null) {
                screen.recipientInput.showDropDown();
            }
        }
    }

    /** Reloads the thread's messages. */
    static class RefreshTask implements Runnable {
        private final BraroTecSMSScreen screen;

        RefreshTask(final BraroTecSMSScreen screen) {
            this.screen = screen;
        }

        public void run() {
            screen.loadMessageList();
        }
    }

    /** Shows the list again from a fresh cursor. */
    static class RetryTask implements Runnable {
        private final BraroTecSMSScreen screen;

        RetryTask(final BraroTecSMSScreen screen) {
            this.screen = screen;
        }

        public void run() {
            screen.resetMessageList();
        }
    }

    /** Longer emoticon codes first, so ">:)" is matched before ":)". */
    static class EmoticonComparator implements Comparator {
        EmoticonComparator(final BraroTecSMSScreen screen) {
        }

        public int compare(final Object a, final Object b) {
            // Descending length; Arrays.sort on objects is stable, so codes of equal length keep
            // resource order.
            return ((String) b).length() - ((String) a).length();
        }
    }

    /**
     * The intent's number fits several countries: the screen starts as a new message and the user
     * picks the number (or the stored choice is used); the intent's text stays in the editor.
     */
    static class DelayedSendTask implements Runnable {
        private final BraroTecSMSScreen screen;
        private final PhoneNumberParser resolver;
        private final String text;

        DelayedSendTask(final BraroTecSMSScreen screen, final PhoneNumberParser resolver, final String text) {
            this.screen = screen;
            this.resolver = resolver;
            this.text = text;
        }

        /**
         * Switches to new-message mode, keeps the intent's text and asks for the number; the
         * picked reading becomes a chip.
         */
        public void run() {
            screen.recipientNumbers = "";
            screen.recipientIds = null;
            screen.setupContactPicker();
            ((EditText) screen.findViewById(R.id.body)).setText(text);
            screen.promptForNumberChoice(resolver, screen.rms);
        }
    }

    /** "Discard Message?": Yes closes the screen without keeping the text, No stays. */
    static class DiscardDialogListener implements DialogInterface.OnClickListener {
        private final BraroTecSMSScreen screen;

        DiscardDialogListener(final BraroTecSMSScreen screen) {
            this.screen = screen;
        }

        public void onClick(final DialogInterface dialog, final int which) {
            // The button is found by its label, so only "Yes" acts; "No" just closes the dialog.
            final Button button = ((AlertDialog) dialog).getButton(which);
            if ((button != null) && "Yes".contentEquals(button.getText())) {
                ((EditText) screen.findViewById(R.id.body)).setText("");
                screen.getActionBarHelper();
            }
        }
    }

    /** A picked contact suggestion goes into the To box as "Name <number>". */
    static class RecipientCursorConverter implements SimpleCursorAdapter.CursorToStringConverter {
        RecipientCursorConverter(final BraroTecSMSScreen screen) {
        }

        public CharSequence convertToString(final Cursor cursor) {
            final String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
            final String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            // E.g. name "Ann" and number "555 0100" give "Ann <555 0100>", the form
            // resolveRecipients and addRecipientEntry split at '<'; a missing name gives the bare
            // number.
            return (name == null || name.length() == 0) ? number : name + " <" + number + ">";
        }
    }

    /**
     * A message row: the text with its emoticons, the time and its sending state. The row is
     * tagged with the message id (Long) and the number; the text view with the text, the time
     * view with the flags.
     */
    static class MessageListAdapter extends SimpleCursorAdapter {
        private final BraroTecSMSScreen screen;

        MessageListAdapter(final BraroTecSMSScreen screen, final android.content.Context context, final int layout,
                final Cursor c, final String[] from, final int[] to) {
            super(context, layout, c, from, to);
            this.screen = screen;
        }

        @Override
        public void bindView(final View view, final android.content.Context context, final Cursor cursor) {
            final String text = cursor.getString(cursor.getColumnIndex("message"));
            final int flags = cursor.getInt(cursor.getColumnIndex("flags"));
            final long time = cursor.getLong(cursor.getColumnIndex("time"));
            // The Long id is what onCreateContextMenu captures for delete and re-send; the number
            // tag is "+" plus the number column.
            view.setTag(Long.valueOf(cursor.getLong(cursor.getColumnIndex("_id"))));
            view.setTag(R.id.displayed_number, "+" + cursor.getLong(cursor.getColumnIndex("number")));
            final TextView textView = (TextView) view.findViewById(R.id.sms_text);
            textView.setTag(text);
            textView.setText(screen.linkifyEmoticons(text, new URLSpan[0]));
            final TextView timeView = (TextView) view.findViewById(R.id.sms_time);
            timeView.setTag(Integer.valueOf(flags));
            String state = "";
            // Pending wins over failed and failed over sent; with none of the three flags no state
            // is shown.
            if ((flags & RecipientSmsStore.FLAG_PENDING) != 0) {
                state = " - sending";
            } else if ((flags & RecipientSmsStore.FLAG_FAILED) != 0) {
                state = " - failed";
            } else if ((flags & RecipientSmsStore.FLAG_SENT) != 0) {
                state = " - sent";
            }
            // After the time and state, the text's parent gets one background for incoming rows
            // and another for all other rows.
            timeView.setText(AppUtils.formatTime(time, false) + state);
            ((View) textView.getParent()).setBackgroundColor(
                    ((flags & RecipientSmsStore.FLAG_INCOMING) != 0) ? 0xffeceff1 : 0xffe8f5e9);
        }
    }

    /** Shows the list from its last row after a refresh. */
    static class DelayedRefreshTask implements Runnable {
        private final BraroTecSMSScreen screen;

        DelayedRefreshTask(final BraroTecSMSScreen screen) {
            this.screen = screen;
        }

        public void run() {
            if (!screen.isFinishing()) {
                screen.scrollToBottom();
            }
        }
    }

    /**
     * The user picked one of an ambiguous number's readings; with "remember" ticked the choice
     * holds for the country code from now on.
     */
    static class NumberChoiceListener implements DialogInterface.OnClickListener {
        private final BraroTecSMSScreen screen;
        private final CheckBox checkBox;
        private final PhoneNumberParser resolver;

        NumberChoiceListener(final BraroTecSMSScreen screen, final CheckBox checkBox, final PhoneNumberParser resolver) {
            this.screen = screen;
            this.checkBox = checkBox;
            this.resolver = resolver;
        }

        public void onClick(final DialogInterface dialog, final int which) {
            // A which outside the candidate range, such as a dialog button code, is ignored.
            if (which < 0 || which >= resolver.candidateNumbers.length) {
                return;
            }
            // Ticking the box stores the choice for the country code: no more prompts, and
            // auto-routing exactly when candidate 1 was chosen, which addRecipientEntry and
            // promptForNumberChoice read later.
            if (checkBox.isChecked()) {
                screen.rms.setPromptNotNeededForCC(resolver.countryCode);
                screen.rms.setAutoRoutingSetForCC(resolver.countryCode, which == 1);
            }
            final String picked = resolver.candidateNumbers[which];
            screen.addRecipient("", AppUtils.toNumberId(picked), picked, true);
            dialog.dismiss();
        }
    }

    /** Refreshes the conversation shown on the current screen. */
    static class UiRunnable implements Runnable {
        private final Activity activity;

        UiRunnable(final Activity activity) {
            this.activity = activity;
        }

        public void run() {
            // The current activity may be another screen; only this one is refreshed.
            if (activity instanceof BraroTecSMSScreen) {
                ((BraroTecSMSScreen) activity).refreshMessageList();
            }
        }
    }
}
