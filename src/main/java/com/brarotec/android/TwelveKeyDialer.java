/*
 * Runs a twelve-key phone dialer. On-screen keypad taps and hardware keys both put characters into
 * one EditText by sending it key events, and a ToneGenerator plays a tone for each tap. Text
 * watchers keep three things in step with whether the field is empty: the field's background, its
 * focusability, and the enabled state of the call, add and delete buttons. Whether a hardware
 * keyboard is exposed decides if the keypad is shown and if the field takes focus and a cursor.
 * The tone generator exists only between onResume and onPause, guarded by toneLock. The dial, send
 * and add actions hand the field text to CallActionHelper and then clear the field.
 */
package com.brarotec.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DialerKeyListener;
import android.text.method.MetaKeyKeyListener;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TableRow;
import app.config.UiManager;
import app.util.PhoneUtils;

/**
 * The activity is its own listener for text changes, clicks, field key events and long clicks, so
 * each handler below switches on the view id to tell the sources apart.
 */
public class TwelveKeyDialer extends BraroTecBaseUiActivity implements
        TextWatcher, View.OnClickListener, View.OnKeyListener,
        View.OnLongClickListener {

    static final String ADD_CALL_MODE_EXTRA = "add_call_mode";
    static final String SEND_EMPTY_FLASH_EXTRA = "com.android.phone.extra.SEND_EMPTY_FLASH";

    private static final String EMPTY_STRING = "";

	private static final int MENU_ADD = 1; // Option to append the number onto the contact list
	/**
	 * These ids, together with MENU_ADD, are matched in onOptionsItemSelected, so each must stay
	 * distinct.
	 */
	private static final int MENU_DIAL_OPTION = 2;
	private static final int MENU_CLEAR = 3;
	private static final int MENU_FORMAT = 4;

    // Stream type used to play the DTMF tones off call, and mapped to the
    // volume control keys
    private static final int TONE_STREAM = AudioManager.STREAM_MUSIC;

	/**
	 * Guards toneGenerator, which onResume creates, onPause releases and playDtmfTone uses, so a
	 * tone is never started on a generator being released.
	 */
	private Object toneLock = new Object();
    /**
     * Volume passed to the ToneGenerator constructor, on its 0 to 100 scale.
     */
    private static final int TONE_VOLUME = 80;
    
    /**
     * Every key tone is started with this duration, so it stops by itself after 150 ms.
     */
    private static final int TONE_DURATION_MS = 150;

    /**
     * Set true when the configuration reports a hardware keyboard exposed (HARDKEYBOARDHIDDEN_NO)
     * and false otherwise; while true, emptying the field leaves it focusable.
     */
    private boolean hardKeyboardHidden = false;
    private EditText numberField;
    private Drawable focusedBackground;
    /**
     * normalBackground is drawn while the field holds text and focusedBackground while it is
     * empty.
     */
    private Drawable normalBackground;

    /**
     * Reset to empty on every resume and pause. When it holds text, the dial and send actions
     * refill an empty field from it, and the call and add buttons stay enabled.
     */
    private String savedNumber = EMPTY_STRING;

    /**
     * Decided once in onCreate from the display height. True shrinks the number field and every
     * keypad key.
     */
    private boolean smallScreen = false;

    private MenuItem dialOptionItem;
    private MenuItem clearItem;
    private ToneGenerator toneGenerator;

    private View dialerPanel;

    private View addContactButton;

    private View callButton;

    private View deleteButton;
    private MenuItem addContactItem;
    private boolean dtmfToneEnabled;
    private MenuItem formatItem;
    private KeyCharacterMap characterMap = null;
    /**
     * Stays -1 until onKeyDown stores a meta state; onKeyDown then compares it with
     * MetaKeyKeyListener's result to tell modifier presses apart from character keys.
     */
    long metaState = -1;

    /**
     * Order matters here: setContentView must precede every findViewById, and smallScreen must be
     * set before setupKeypad, which reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.getWindow().setFeatureInt(Window.FEATURE_NO_TITLE, 0);
        // The same id, 12, is passed to rms.setRecentViewedActivity in onPause.
        super.setScreenId(12);
        Resources resources = getResources();
        setContentView(R.layout.dialer);
        normalBackground = resources.getDrawable(R.drawable.dial_field_active);
        focusedBackground = resources.getDrawable(R.drawable.dial_field_empty);
        // Displays up to 320 pixels high get the compact keypad
        smallScreen = getWindowManager().getDefaultDisplay().getHeight() <= 320;
        numberField = (EditText) findViewById(R.id.phone_number);
        // DialerKeyListener lets only dialable characters into the field from key input.
        numberField.setKeyListener(DialerKeyListener.getInstance());
        numberField.setOnClickListener(this);
        numberField.setOnKeyListener(this);
        numberField.setFocusable(true);
        if (smallScreen) {
            // Without a unit, setTextSize takes scaled pixels, so this is 27 sp.
            numberField.setTextSize(27);
            ViewGroup.LayoutParams lp = numberField.getLayoutParams();
            // Converts 50 dp to pixels for this display; for example, 50 dp is 75 px at density
            // 1.5.
            lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                    getResources().getDisplayMetrics());
            numberField.setLayoutParams(lp);
        } else {
            ViewGroup.LayoutParams lp = numberField.getLayoutParams();
            // The layout's height is read as a dp count and converted, so a layout height of 60
            // becomes 90 px at density 1.5.
            lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, lp.height,
                    getResources().getDisplayMetrics());
            numberField.setLayoutParams(lp);
            // Shrinks the text to 90 percent of its pixel size, truncated; for example, 40 px
            // becomes 36 px.
            numberField.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (numberField.getTextSize() * 0.9));
        }
        characterMap = KeyCharacterMap.load(KeyCharacterMap.BUILT_IN_KEYBOARD);
        // Reformats the number as it is typed, using the device locale's grouping.
        numberField.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        // The keypad listeners are wired only when the layout has the digit buttons; the action
        // buttons below are set up either way.
        if (findViewById(R.id.one) != null) {
            setupKeypad(this);
        }
        // The panel and its dial, add and delete buttons must exist in the layout, because they
        // are used without null checks.
        dialerPanel = findViewById(R.id.dial_buttons_panel);
        callButton = dialerPanel.findViewById(R.id.dial);
        addContactButton = dialerPanel.findViewById(R.id.add);
        callButton.setOnClickListener(this);
        addContactButton.setOnClickListener(this);
        View view = dialerPanel.findViewById(R.id.delete);
        dialerPanel.setVisibility(View.VISIBLE);
        view.setOnClickListener(this);
        // A long click on delete is handled in onLongClick, where it empties the field.
        view.setOnLongClickListener(this);
        deleteButton = view;
        numberField.setInputType(InputType.TYPE_CLASS_PHONE);
    }

    private static int getLayoutId() {
        return R.layout.dialer;
    }

    /**
     * Each call adds one more formatting watcher to the field.
     */
    private void getActionBarHelper() {
        numberField.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
    }


    /**
     * Add the digits to edittext field
     *
     * @param numberToDisplay The name or number to be displayed
     */
    private void showToast(final String numberToDisplay) {
        // Remove any non-phone number characters from the passed string
        String destLabel = PhoneNumberUtils.extractNetworkPortion(numberToDisplay);
        // The number is formatted after the non-network part is stripped. If the result is empty,
        // the field keeps its old text.
        destLabel = PhoneNumberUtils.formatNumber(destLabel);
        if (!TextUtils.isEmpty(destLabel)) {
            Editable text = numberField.getText();
            text.replace(0, text.length(), destLabel);
            // Called directly so the background and button states are refreshed right after the
            // replacement.
            afterTextChanged(text);
        }
    }

    /**
     * Once onPostCreate registers it, this runs after every edit. With text, the field gets the
     * active background and is made touch-focusable. When empty, the cursor is hidden and the
     * empty background is shown; unless a hardware keyboard is exposed, the field also stops being
     * focusable. The button states are refreshed last.
     */
    public void afterTextChanged(Editable arg0) {
        if (!isNumberEmpty()) {
            numberField
                    .setBackgroundDrawable(normalBackground);
            numberField
                    .setFocusableInTouchMode(true);
        } else {
            numberField.setCursorVisible(false);
            numberField
                    .setBackgroundDrawable(focusedBackground);
            if (!hardKeyboardHidden) {
                numberField
                        .setFocusableInTouchMode(false);
                numberField
                        .setFocusable(false);
            }
        }
        updateButtonStates();
    }

    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    /**
     * Applies the same empty and non-empty styling as afterTextChanged, and also clears focus when
     * the field empties without a hardware keyboard. Button states are left to afterTextChanged.
     */
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
        if (!isNumberEmpty()) {
            numberField
                    .setBackgroundDrawable(normalBackground);
            numberField
                    .setFocusableInTouchMode(true);
        } else {
            numberField.setCursorVisible(false);
            numberField
                    .setBackgroundDrawable(focusedBackground);
            if (!hardKeyboardHidden) {
                numberField
                        .setFocusableInTouchMode(false);
                numberField.clearFocus();
                numberField
                        .setFocusable(false);
            }
        }
    }

    @Override
	protected void onNewIntent(Intent newIntent) {
        setIntent(newIntent);
	}

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Registered after onCreate, so this watcher runs after the formatting watcher added there
        // and sees the already-formatted text.
        numberField.addTextChangedListener(this);

    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		//Check if hardkeyboard is open and change the visibility of numpad
		View dialPadView = findViewById(R.id.dial_pad_container);

		// A hardware keyboard is exposed: the flag turns true, the field takes focus and shows a
		// cursor, and the on-screen keypad is hidden.
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			hardKeyboardHidden = true;
			numberField.setBackgroundDrawable(normalBackground);
			numberField.setFocusableInTouchMode(true);
			numberField.setFocusable(true);
			numberField.requestFocus();
			numberField.setCursorVisible(true);

        if (dialPadView != null){
				dialPadView.setVisibility(View.GONE);	
        }
		}
		else {
			// No hardware keyboard: the keypad is shown again and the cursor is hidden.
			hardKeyboardHidden = false;
			numberField.setCursorVisible(false);
			numberField.setFocusable(true);

        if (dialPadView != null){
				dialPadView.setVisibility(View.VISIBLE);
	
        }

		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Sets click listeners on all twelve keys and long-click listeners on one and zero; only
	 * zero's long click has an action in onLongClick. On small screens it then makes each key 45
	 * dp high and pads each row by 3 dp at top and bottom.
	 */
	private void setupKeypad(Activity twelveKeyDialer) {
		View view = twelveKeyDialer.findViewById(R.id.one);
		view.setOnClickListener(this);
		view.setOnLongClickListener(this);
		twelveKeyDialer.findViewById(R.id.two).setOnClickListener(this);
		twelveKeyDialer.findViewById(R.id.three).setOnClickListener(this);
		twelveKeyDialer.findViewById(R.id.four).setOnClickListener(this);
		twelveKeyDialer.findViewById(R.id.five).setOnClickListener(this);
		twelveKeyDialer.findViewById(R.id.six).setOnClickListener(this);
		twelveKeyDialer.findViewById(R.id.seven).setOnClickListener(this);
		twelveKeyDialer.findViewById(R.id.eight).setOnClickListener(this);
		twelveKeyDialer.findViewById(R.id.nine).setOnClickListener(this);
		twelveKeyDialer.findViewById(R.id.star).setOnClickListener(this);
		view = twelveKeyDialer.findViewById(R.id.zero);
		view.setOnClickListener(this);
		view.setOnLongClickListener(this);
		twelveKeyDialer.findViewById(R.id.pound).setOnClickListener(this);
		if(smallScreen) {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// The conversions truncate; at density 1.5, 3 dp becomes 4 px and 45 dp becomes 67 px.
			int keyImagePaddingInDips = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, dm);
			int keyHeightInDips = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, dm);
			
			// Row 1
			View row = (TableRow)twelveKeyDialer.findViewById(R.id.one).getParent();
			row.setPadding(0, keyImagePaddingInDips, 0, keyImagePaddingInDips);
			
			ViewGroup.LayoutParams lp = twelveKeyDialer.findViewById(R.id.one).getLayoutParams();
			lp.height = keyHeightInDips;
			twelveKeyDialer.findViewById(R.id.one).setLayoutParams(lp);
			
			lp = twelveKeyDialer.findViewById(R.id.two).getLayoutParams();
			lp.height = keyHeightInDips;
			twelveKeyDialer.findViewById(R.id.two).setLayoutParams(lp);
			
			lp = twelveKeyDialer.findViewById(R.id.three).getLayoutParams();
			lp.height = keyHeightInDips;
			twelveKeyDialer.findViewById(R.id.three).setLayoutParams(lp);
			
			// Row 2			
			row = (TableRow)twelveKeyDialer.findViewById(R.id.four).getParent();
			row.setPadding(0, keyImagePaddingInDips, 0, keyImagePaddingInDips);
			
			lp = twelveKeyDialer.findViewById(R.id.four).getLayoutParams();
			lp.height = keyHeightInDips;
			twelveKeyDialer.findViewById(R.id.four).setLayoutParams(lp);
			
			lp = twelveKeyDialer.findViewById(R.id.five).getLayoutParams();
			lp.height = keyHeightInDips;
			twelveKeyDialer.findViewById(R.id.five).setLayoutParams(lp);
			
			lp = twelveKeyDialer.findViewById(R.id.six).getLayoutParams();
			lp.height = keyHeightInDips;
			twelveKeyDialer.findViewById(R.id.six).setLayoutParams(lp);
			
			// Row 3
			row = (TableRow)twelveKeyDialer.findViewById(R.id.seven).getParent();
			row.setPadding(0, keyImagePaddingInDips, 0, keyImagePaddingInDips);
			
			lp = twelveKeyDialer.findViewById(R.id.seven).getLayoutParams();
			lp.height = keyHeightInDips;
			twelveKeyDialer.findViewById(R.id.seven).setLayoutParams(lp);
			
			lp = twelveKeyDialer.findViewById(R.id.eight).getLayoutParams();
			lp.height = keyHeightInDips;
			twelveKeyDialer.findViewById(R.id.eight).setLayoutParams(lp);
			
			lp = twelveKeyDialer.findViewById(R.id.nine).getLayoutParams();
			lp.height = keyHeightInDips;
			twelveKeyDialer.findViewById(R.id.nine).setLayoutParams(lp);
			
			// Row 4
			row = (TableRow)twelveKeyDialer.findViewById(R.id.zero).getParent();
			row.setPadding(0, keyImagePaddingInDips, 0, keyImagePaddingInDips);
			
			lp = twelveKeyDialer.findViewById(R.id.zero).getLayoutParams();
			lp.height = keyHeightInDips;
			twelveKeyDialer.findViewById(R.id.zero).setLayoutParams(lp);
			
			lp = twelveKeyDialer.findViewById(R.id.star).getLayoutParams();
			lp.height = keyHeightInDips;
			twelveKeyDialer.findViewById(R.id.star).setLayoutParams(lp);
			
			lp = twelveKeyDialer.findViewById(R.id.pound).getLayoutParams();
			lp.height = keyHeightInDips;
			twelveKeyDialer.findViewById(R.id.pound).setLayoutParams(lp);
			
		}
	}


    @Override
	protected void onResume() {
		super.onResume();
		savedNumber = EMPTY_STRING;
        // Reads the system setting, falling back to 1 when it is absent; only the value 1 turns
        // key tones on.
        dtmfToneEnabled = Settings.System.getInt(getContentResolver(),
        		Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;

        synchronized (toneLock) {
            // The generator is created at most once per resume. If its constructor throws a
            // RuntimeException, it stays null and playDtmfTone plays nothing.
            if (toneGenerator == null) { 
                try {
                	toneGenerator = new ToneGenerator(TONE_STREAM, TONE_VOLUME);
                    // Volume keys then adjust STREAM_MUSIC while this activity is in front.
                    setVolumeControlStream(TONE_STREAM);
                }
                catch (RuntimeException e) 
                {
           	       toneGenerator = null;
                }
            }
        }

        numberField.setHint(null);
        // Refreshes the buttons because savedNumber was just cleared.
        updateButtonStates();
    }

    @Override
	protected void onPostResume() {

        // Repeats the keyboard check from onConfigurationChanged against the current configuration
        // on every resume. When the keypad is shown, it also turns off touch focus on the field.
        super.onPostResume();
        View dialPadView = findViewById(R.id.dial_pad_container);
        if (dialPadView != null) {
			// setup 12-key keypad in dialer activity
			if(getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO){
				//Set the state of the flag
				hardKeyboardHidden = true;

				//Hide the 12 key pad
				dialPadView.setVisibility(View.GONE);

				numberField.setFocusableInTouchMode(true);
                numberField.setFocusable(true);
				numberField.requestFocus();
				numberField.setCursorVisible(true);
			}
			else{
				//Set the state of the flag
				hardKeyboardHidden = false;

				//Show 12 key pad
				dialPadView.setVisibility(View.VISIBLE);
				numberField.setCursorVisible(false);
				numberField.setFocusableInTouchMode(false);
            }
    }
    }

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Each time the window regains focus, any soft keyboard is dismissed, so input comes from
		// the keypad or a hardware keyboard.
		if (hasFocus) {
			// Hide soft keyboard, if visible
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(numberField.getWindowToken(), 0);
		}
	}

    @Override
	protected void onPause() {
        super.onPause();

        // Releasing and nulling the generator under the lock means playDtmfTone can only find it
        // null from here until the next onResume.
        synchronized (toneLock) {
            if (toneGenerator != null) {
                toneGenerator.release();
                toneGenerator = null;
            }
        }
		savedNumber = EMPTY_STRING;
		rms.setRecentViewedActivity(12);

    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu items are kept in fields because onPrepareOptionsMenu shows, hides and
		// configures them each time the menu opens.
		addContactItem = menu.add(0, MENU_ADD, 0, R.string.menu_add_contact).setIcon(
				android.R.drawable.ic_menu_add);
		dialOptionItem = menu.add(0, MENU_DIAL_OPTION, 0, R.string.menu_dial_options)
				.setIcon(R.drawable.phone_plus_f);
		clearItem = menu.add(0, MENU_CLEAR, 0, R.string.menu_clear).setIcon(R.drawable.phone_delete_f);
		formatItem = menu.add(0, MENU_FORMAT, 0, R.string.menu_format).setIcon(R.drawable.format);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// An empty field hides all four items.
		if(isNumberEmpty()) {
			addContactItem.setVisible(false);
			formatItem.setVisible(false);
			dialOptionItem.setVisible(false);
			clearItem.setVisible(false);
		}else{
            Editable number = numberField.getText();
			// The insert-or-edit intent carries the number as the PHONE extra. Because it is
			// attached to the item, the menu starts it when onOptionsItemSelected returns false
			// for MENU_ADD.
			Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
				intent.putExtra(android.provider.ContactsContract.Intents.Insert.PHONE, number);
			intent.setType("vnd.android.cursor.item/contact");
			addContactItem.setIntent(intent);
			addContactItem.setVisible(true);
			formatItem.setVisible(true);
			dialOptionItem.setVisible(true);
			clearItem.setVisible(true);
		}
		return true;
	}

	/**
	 * Handles the event when the key is released in the activity
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Only the hardware CALL key is consumed, and it dials on release; every other key goes to
		// the superclass.
		boolean handled = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_CALL:
				handleDialAction();
				handled = true;
				break;
		}
		if (!handled) {
			return super.onKeyUp(keyCode, event);
		}
		return handled;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		long newMetaState = MetaKeyKeyListener.handleKeyDown(metaState, keyCode, event);

		if (metaState != -1 && metaState != newMetaState) {
			metaState = newMetaState;
		} else {

			// getUnicodeChar returns 0 for keys with no printable character, such as BACK or the
			// volume keys, so those reach the superclass.
			int c = event.getUnicodeChar(MetaKeyKeyListener.getMetaState(newMetaState));

			if (c != 0) {

				metaState = MetaKeyKeyListener.adjustMetaAfterKeypress(metaState);

				numberField.onKeyDown(keyCode, event);
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}

		return true;
    }

	private void sendKeyPress(int _keyCode) {
		// Only a down event is built, and it goes straight to the field, so keypad taps pass
		// through the DialerKeyListener and the text watchers like typed keys.
		KeyEvent _keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, _keyCode);
		numberField.onKeyDown(_keyCode, _keyEvent);
	}

    /*
         * (non-Javadoc)
         * @see android.view.View$OnKeyListener#onKey(android.view.View, int, android.view.KeyEvent)
         */
    public boolean onKey(View view, int keyCode, KeyEvent event) {
		    // Enter on the number field dials. Returning false for anything else lets the field
		    // handle the key itself.
		    final int viewId = view.getId();
		    switch (viewId) {
                case R.id.phone_number:
	                if (keyCode == KeyEvent.KEYCODE_ENTER) {
		                handleDialAction();
		                return true;
		            }
		        break;
		    }
            return false;
    }

    /*
         * (non-Javadoc)
         * @see android.view.View$OnClickListener#onClick(android.view.View)
         */
	public void onClick(View view) {

	    switch (view.getId()) {
            case R.id.one: {
			    // Tone ids 0 to 9 are ToneGenerator's digit tones; star uses 10 and pound uses 11.
			    playDtmfTone(1);
		        sendKeyPress(KeyEvent.KEYCODE_1);
			    break;
		    }
            case R.id.two: {
                playDtmfTone(2);
                sendKeyPress(KeyEvent.KEYCODE_2);
                break;
            }
            case R.id.three: {
                playDtmfTone(3);
                sendKeyPress(KeyEvent.KEYCODE_3);
                break;
            }
            case R.id.four: {
                playDtmfTone(4);
                sendKeyPress(KeyEvent.KEYCODE_4);
                break;
            }
            case R.id.five: {
                playDtmfTone(5);
                sendKeyPress(KeyEvent.KEYCODE_5);
                break;
            }
            case R.id.six: {
                playDtmfTone(6);
                sendKeyPress(KeyEvent.KEYCODE_6);
                break;
            }
            case R.id.seven: {
                playDtmfTone(7);
                sendKeyPress(KeyEvent.KEYCODE_7);
                break;
            }
            case R.id.eight: {
                playDtmfTone(8);
                sendKeyPress(KeyEvent.KEYCODE_8);
                break;
            }
            case R.id.nine: {
                playDtmfTone(9);
                sendKeyPress(KeyEvent.KEYCODE_9);
                break;
            }
            case R.id.star: {
                playDtmfTone(10);
                sendKeyPress(KeyEvent.KEYCODE_STAR);
                break;
            }
            case R.id.zero: {
                playDtmfTone(0);
                sendKeyPress(KeyEvent.KEYCODE_0);
                break;
            }
            case R.id.pound: {
                playDtmfTone(11);
                sendKeyPress(KeyEvent.KEYCODE_POUND);
                break;
            }
            case R.id.delete: {
            // DEL removes the character before the cursor, or the selection if there is one.
            sendKeyPress(KeyEvent.KEYCODE_DEL);
				break;
			}
			case R.id.add: {
			    // Passes the number with an empty second argument, then clears the field.
			    CallActionHelper.addNumber(numberField.getText().toString(), "", this);
                numberField.getText().clear();
				break;
			}
			case R.id.dial: {
				handleDialAction();
				break;
			}
			case R.id.phone_number: {
				// Tapping a field with text shows the cursor; tapping an empty field does nothing.
				if(!isNumberEmpty()) {
					numberField.setCursorVisible(true);
					return;
				}
			}
		}
	}

	/**
	 * When an item is long clicked.
	 *
	 * {@inheritDoc}
	 */
	public boolean onLongClick(View view) {
		Editable digits = numberField.getText();
		boolean handled = true;
		// A consumed long press stops the click that would follow. So a long press on zero inserts
		// only a plus, and a long press on delete empties the field without deleting one more
		// character.
		switch (view.getId()) {
			case R.id.zero:
				sendKeyPress(KeyEvent.KEYCODE_PLUS);
				break;
			case R.id.delete:
				digits.clear();
				// Clear the pressed status of the button manually.
				deleteButton.setPressed(false);
				break;
			default:
				// Returning false for other keys, including one, lets the normal click still fire
				// when the key is released.
				handled = false;
		}
		return handled;
	}
	
	private void callNumber() {
		// Hands the current text, this activity, rms and dataStore to the dial options helper.
		CallActionHelper.showDialOptions(numberField.getText().toString(), TwelveKeyDialer.this, rms, dataStore);
	}

    /**
	 * Sends the entered number, or restores the saved number when the field is empty.
	 */
	private void handleSendAction() {
        String number = numberField.getText().toString();
		if (isNumberEmpty()) {
			if (!TextUtils.isEmpty(savedNumber)) {
	            numberField.setText(savedNumber);
            } else {
	            // With nothing typed and nothing saved, the only effect is tone 26.
	            playDtmfTone(26);
        }
		}else
        {
		    CallActionHelper.sendNumber(number, TwelveKeyDialer.this);
            numberField.getText().clear();
    }
	}

	/**
	 * Handle the action associated with the "Dial" button.
	 */
	private void handleDialAction() {
        String number = numberField.getText().toString();
		if (isNumberEmpty()) {
			if (!TextUtils.isEmpty(savedNumber)) {
	            numberField.setText(savedNumber);
            } else {
	            playDtmfTone(26);
        }
		}else
        {
			CallActionHelper.dial(number, TwelveKeyDialer.this);
            numberField.getText().clear();
		}
	}

    /**
     * Passes the text to CallActionHelper.addNumber with an empty second argument, as the add
     * button does, and then clears the field.
     */
    private void dialAndClear() {
		String number = numberField.getText().toString();
	    CallActionHelper.addNumber(number, "", TwelveKeyDialer.this);
        numberField.getText().clear();
    }

	private void playDtmfTone(int value) {
		// A tone plays only when onResume found tones enabled, the ringer is neither silent nor
		// vibrate, and a generator exists; otherwise nothing is heard.
		if (dtmfToneEnabled) {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			int currentRingerMode = audioManager.getRingerMode();
			
			//Silent,vibrate mode - do not play DTMF tones
			if (currentRingerMode != AudioManager.RINGER_MODE_SILENT &&
					currentRingerMode != AudioManager.RINGER_MODE_VIBRATE) {
	            synchronized (toneLock) {
		            if (toneGenerator != null) {
		                    toneGenerator.startTone(value, TONE_DURATION_MS);
		            }
	            }
		}
		}
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case MENU_ADD:
				// Leaves result false, so the menu starts the contact intent attached in
				// onPrepareOptionsMenu.
				break;
			case MENU_DIAL_OPTION:
				CallActionHelper.showDialOptions(numberField.getText().toString(), this, rms, dataStore);
				result = true;
				break;
			// Existing comment aside, this and the dial options item return true, so the menu
			// starts nothing else.
			case MENU_CLEAR:
				// The clear item empties the field.
				numberField.getText().clear();
				result = true;
				break;
			case MENU_FORMAT:
				String number = numberField.getText().toString();
				// Formats with rms's country code and shows alert 13 only when the result is
				// longer than 7 characters. For example, an 8-character result is shown and a
				// 7-character one is not. The item returns false either way.
				String formattedNumber = PhoneUtils.formatNumber(number, rms.getCountryCode());
				if(formattedNumber.length() > 7 )
					UiManager.getInstance().showAlert(13, formattedNumber);
				break;
		}
		return result;
	}
	
	
	/**
	 * Updates the enabled state of the buttons based on whether or not the
	 * digits EditText field is empty.
	 */
	private void updateButtonStates() {		
		// Call and add are enabled when there is text or a saved number; delete is enabled only
		// when there is text.
		boolean hasDigits = !isNumberEmpty();
		if(callButton != null) {
			callButton.setEnabled(hasDigits || !TextUtils.isEmpty(savedNumber));
			addContactButton.setEnabled(hasDigits || !TextUtils.isEmpty(savedNumber));
		}
			deleteButton.setEnabled(hasDigits);
	}

    private boolean isNumberEmpty() {
        // Any character counts, including spaces or dashes added by formatting.
        return numberField.length() == 0;
    }
    
    private void clearSavedNumber() {
    	savedNumber = EMPTY_STRING;
    }
    
    @Override
    public void startSearch(String initialQuery, boolean selectInitialQuery, Bundle appSearchData, boolean globalSearch) {
        // Only global searches go ahead; local search requests, such as one from the search key,
        // are dropped.
        if (globalSearch) {
            super.startSearch(initialQuery, selectInitialQuery, appSearchData, globalSearch);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
