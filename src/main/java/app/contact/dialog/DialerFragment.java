/*
 * Runs a phone dialpad that builds a number in an EditText and reports each change to the host
 * activity through DialerListener. Fragment arguments pick a normal dialer or a DTMF mode; DTMF
 * mode hides the call, delete, more and bottom-bar controls and enables star and pound. Each key
 * press goes through sendKey, which plays a tone, feeds a synthetic key event into the digits
 * field and then notifies the listener. Key text size is worked out from the screen height before
 * the keypad is built, and the tone player is created in onCreateView, armed in onResume and
 * released in onPause.
 */
package app.contact.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.brarotec.android.R;
import com.brarotec.android.ui.DialpadKeyButton;
import app.config.UiManager;
import app.session.SettingsManager;
import app.ui.widget.DtmfTonePlayer;
import app.util.AppUtils;
import app.util.PhoneUtils;

public class DialerFragment extends BaseFragment implements DialpadKeyButton.OnPressedListener, View.OnLongClickListener, View.OnClickListener {
	public static final String TAG = "DialerFragment";

	public static final String TABNAME = "Dial";

	public DtmfTonePlayer tonePlayer = null;

	public EditText digits;

	public View deleteButton;

	public static final int MODE_NONE = 0;
	public static final int MODE_DIGITS = 1;
	public static final int MODE_FULL = 2;

	/**
	 * Read from the "dtmfDialer" argument in onCreateView; it must be set before the setup methods
	 * run, because each of them branches on it.
	 */
	public boolean isDtmfMode = false;

	public static final float MIN_KEY_TEXT_SIZE = 30;
	public static final float MAX_KEY_TEXT_SIZE = 50;

	/**
	 * Text size in sp for the digit labels; updateKeyTextSize keeps it between MIN_KEY_TEXT_SIZE
	 * and MAX_KEY_TEXT_SIZE, and setupKeypad reads it.
	 */
	public float keyTextSize = MIN_KEY_TEXT_SIZE;

	/**
	 * Gets the full digit string and the dialpad position of the key (0–9, 10 for star, 11 for
	 * pound), or "" and -1 when the field is cleared.
	 */
	public static interface DialerListener {
		void onDigitsChanged(String numbers, int digit);
	}

	public boolean keyboardHidden = false;

	public DialerListener listener = null;
	/**
	 * Set by onKeyPressed on each zero press; onLongClick compares it with the current time.
	 */
	public long lastZeroPressMillis = 0;

	/**
	 * Splits the usable screen height across seven row heights. Example: 1920 px high, 168 px
	 * title (56 dp at density 3), needTitle true, 100 percent, normal mode: 1920−168 = 1752, minus
	 * 1.5 × 168 gives 1500 px, which is 500 sp at scale 3; 500/7 ≈ 71, clamped to 50.
	 */
	private void updateKeyTextSize(int displayPercent, boolean needTitle) {
		Activity activity = getActivity();
		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		TypedValue tv = new TypedValue();
		int titleVal = 0;
		if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			titleVal = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		}
		// If the theme gives no action bar size, use the standard 56 dp so the subtraction below
		// still leaves room for a title.
		if (titleVal == 0) {
			titleVal = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());
		}

		int dialerSpace = metrics.heightPixels;
		if (needTitle)
			dialerSpace -= titleVal;
		if (displayPercent < 100)
			dialerSpace = dialerSpace * displayPercent / 100;

		// The normal dialer takes an extra half title height off, which leaves room for its bottom
		// bar; DTMF mode hides that bar.
		if (isDtmfMode)
			dialerSpace -= titleVal;
		else
			dialerSpace -= titleVal * 1.5;

		float rowHeightPx = dialerSpace;
		float rowCount = 7; // Total rows with star and pound

		float rowHeightSP = rowHeightPx / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());

		keyTextSize = rowHeightSP / rowCount;

		// Example with the clamp at the low end: at 50 percent the 1752 px becomes 876, minus 252
		// gives 624 px = 208 sp, and 208/7 ≈ 29.7 is raised to 30.
		if (keyTextSize < MIN_KEY_TEXT_SIZE)
			keyTextSize = MIN_KEY_TEXT_SIZE;
		else if (keyTextSize > MAX_KEY_TEXT_SIZE)
			keyTextSize = MAX_KEY_TEXT_SIZE;
	}

	private void setupCallButton(View view) {
		if (!isDtmfMode)
			((ImageView) view.findViewById(R.id.call_button)).setOnClickListener(this);
	}

	/**
	 * Click deletes one character and long click clears the field (see onLongClick); in DTMF mode
	 * the button is hidden and gets no listeners.
	 */
	private void setupDeleteButton(View view) {
		deleteButton = view.findViewById(R.id.deleteButton);
		// Check whether we should show the delete button.
		if (isDtmfMode)
			deleteButton.setVisibility(View.GONE);
		else if (deleteButton != null) {
			deleteButton.setOnClickListener(this);
			deleteButton.setOnLongClickListener(this);
		}
	}

	private void setupKeypad(View view) {

		// The three arrays are parallel: index i of each describes the same key, so their order
		// must stay matched.
		final int[] buttonIds = { R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight,
				R.id.nine, R.id.star, R.id.pound };

		final String[] dialerKeys = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "#" };

		final String[] dialerValues = { "+", "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ", "", "" };

		for (int id = 0; id < buttonIds.length; ++id) {
			DialpadKeyButton dialpadKey = ((DialpadKeyButton) view.findViewById(buttonIds[id]));
			dialpadKey.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT));
			dialpadKey.setOnPressedListener(this);

			TextView numberView = (TextView) dialpadKey.findViewById(R.id.dialpad_key_number);
			TextView lettersView = (TextView) dialpadKey.findViewById(R.id.dialpad_key_letters);

			numberView.setTextSize(keyTextSize);
			numberView.setText(dialerKeys[id]);

			dialpadKey.setContentDescription(dialerKeys[id]);
			if (lettersView != null) {
				lettersView.setText(dialerValues[id]);
			}
		}

		// Long-pressing zero enters a "+".
		view.findViewById(R.id.zero).setOnLongClickListener(this);
	}

	private void setupMoreButton(View view) {
		View more = view.findViewById(R.id.more);
		if (isDtmfMode)
			more.setVisibility(View.GONE);
		else
			more.setOnClickListener(this);
	}

	/**
	 * Removes the character just before the cursor, e.g. "123" with the cursor at 3 becomes "12";
	 * with the cursor at 0 nothing changes.
	 */
	private void deleteLastDigit() {
		int selectionStart = this.digits.getSelectionStart();
		if (selectionStart > 0) {
			this.digits.setSelection(selectionStart);
			this.digits.getText().delete(selectionStart-1, selectionStart);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The listener exists only when the host activity implements DialerListener; every
			// call site checks it for null.
			listener = (DialerListener) activity;
		} catch (ClassCastException ex) {
			listener = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.call_button: {
			String number = this.digits.getText().toString();
			// Test-call numbers from SettingsManager are accepted even when PhoneUtils does not
			// validate them; after the call is placed the host activity is closed.
			if (SettingsManager.isTestCallNumber(number) || PhoneUtils.isValidNumber(number)) {
				UiManager.getInstance().placeCall(getActivity(), number);
				getActivity().finish();
			} else {
				Toast.makeText(getActivity(), "Please dial a valid number", Toast.LENGTH_LONG).show();
			}
			break;
		}

		case R.id.digits:
			if (this.digits.length() != 0)
				this.digits.setCursorVisible(true);
			break;

		case R.id.deleteButton:
			sendKey(KeyEvent.KEYCODE_DEL, -1, -1);
			break;

		case R.id.more:
			String number = this.digits.getText().toString();
			// This branch checks only PhoneUtils.isValidNumber before opening the options for the
			// dialed number.
			if (PhoneUtils.isValidNumber(number)) {
				UiManager.getInstance().showMoreOptions(getActivity(), 0, "", number, 0);
			} else {
				Toast.makeText(getActivity(), "Please dial a valid number", Toast.LENGTH_LONG).show();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// When a hardware keyboard becomes available, the field is made focusable and takes focus
		// so that typed keys go straight into it.
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			this.keyboardHidden = true;
			this.digits.setFocusableInTouchMode(true);
			this.digits.setFocusable(true);
			this.digits.requestFocus();
			this.digits.setCursorVisible(true);
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialpad, container, false);

		Bundle args = getArguments();
		int displayPercent = 100;
		boolean needTitle = false;
		String initialNumber = null;

		if (args != null) {
			isDtmfMode = args.getBoolean("dtmfDialer", false);
			initialNumber = args.getString("dtmf");
			displayPercent = args.getInt("displayPercent", 100 /* default */);
			needTitle = args.getBoolean("toolbar");
		}

		// The size must be computed before setupKeypad, which applies keyTextSize to each key
		// label.
		updateKeyTextSize(displayPercent, needTitle);
		setupDeleteButton(view);
		setupDigitsField(view, initialNumber);
		setupKeypad(view);
		setupBottomBar(view);
		setupCallButton(view);
		setupMoreButton(view);

		// Initialize the tone player
		tonePlayer = new DtmfTonePlayer(getActivity(), false);

		return view;
	}

	@Override
	public boolean onLongClick(View view) {
		Editable text = digits.getText();
		int id = view.getId();
		long now = AppUtils.now();
		switch (id) {
		case R.id.deleteButton: {
			text.clear();
			// Clear the delete button's pressed state.
			deleteButton.setPressed(false);
			if (listener != null)
				listener.onDigitsChanged("", -1); // Just clear the digits
			return true;
		}
		case R.id.zero: {
			// onKeyPressed stamps lastZeroPressMillis when zero goes down, so a zero typed less
			// than a second ago is removed before a plus is considered.
			if (now - lastZeroPressMillis < 1000) // if pressed twice in one second, delete last character
				deleteLastDigit();
			try {
				// A field holding only zeros, such as "00", parses to 0 and is emptied; an empty
				// field, a plus sign or other non-digits make the parse throw, and the text is
				// then left as it is.
				long num = Long.parseLong(digits.getText().toString());
				if (0 == num) {
					digits.setText("");
				}
			} catch (Exception ex) {
			}

			// Enter "+" only at the start of a number that has none yet.
			if (digits.length() == 0 || ( (digits.getSelectionStart() == 0) && ! digits.getText().toString().contains("+") )) {
				// Tone position -1 makes sendKey skip the tone, and the listener gets position 0.
				sendKey(KeyEvent.KEYCODE_PLUS, -1, 0);
			}
			return true;
		}
		case R.id.digits: {
			digits.setCursorVisible(true);
			// Returning false lets the EditText go on with its own long-press handling, while true
			// in the cases above consumes the event.
			return false;
		}
		}
		return false;
	}
	@Override
	public void onPause() {
		super.onPause();
		// The tone generator exists only between onResume and onPause.
		tonePlayer.release();
	}
	@Override
	public void onResume() {
		super.onResume();
		tonePlayer.createToneGenerator();
	}

	private void setupBottomBar(View view) {
		View bottomBar = view.findViewById(R.id.dialer_bottom_bar);
		if (isDtmfMode)
			bottomBar.setVisibility(View.GONE);
	}

	private void setupDigitsField(View view, String initialNumber) {
		digits = (EditText) view.findViewById(R.id.digits);
		if (!TextUtils.isEmpty(initialNumber))
			digits.setText(initialNumber);
		// Keep the soft keyboard hidden
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(digits.getWindowToken(), 0);
		if (!isDtmfMode) {
			digits.setOnClickListener(this);
			digits.setOnLongClickListener(this);
		}
	}

	@Override
	public void onKeyPressed(View view, boolean pressed) {
		// Only the press-down edge types a key; the release is ignored.
		if (!pressed)
			return;
		switch (view.getId()) {
		case R.id.one: {
			sendKey(KeyEvent.KEYCODE_1, 1, 1);
			break;
		}
		case R.id.two: {
			sendKey(KeyEvent.KEYCODE_2, 2, 2);
			break;
		}
		case R.id.three: {
			sendKey(KeyEvent.KEYCODE_3, 3, 3);
			break;
		}
		case R.id.four: {
			sendKey(KeyEvent.KEYCODE_4, 4, 4);
			break;
		}
		case R.id.five: {
			sendKey(KeyEvent.KEYCODE_5, 5, 5);
			break;
		}
		case R.id.six: {
			sendKey(KeyEvent.KEYCODE_6, 6, 6);
			break;
		}
		case R.id.seven: {
			sendKey(KeyEvent.KEYCODE_7, 7, 7);
			break;
		}
		case R.id.eight: {
			sendKey(KeyEvent.KEYCODE_8, 8, 8);
			break;
		}
		case R.id.nine: {
			sendKey(KeyEvent.KEYCODE_9, 9, 9);
			break;
		}
		case R.id.zero: {
			sendKey(KeyEvent.KEYCODE_0, 0, 0);
			lastZeroPressMillis = AppUtils.now();
			break;
		}
		case R.id.pound: {
			// Outside DTMF mode star and pound type nothing and play no tone.
			if (isDtmfMode)
				sendKey(KeyEvent.KEYCODE_POUND, 11, 11);
			break;
		}
		case R.id.star: {
			if (isDtmfMode)
				sendKey(KeyEvent.KEYCODE_STAR, 10, 10);
			break;
		}
		default: {
			break;
		}
		}
	}

	private void sendKey(int keycode, int tonePos, int dialerPos) {
		// Callers pass a negative tone position for delete and plus so that no tone sounds.
		if (tonePos >= 0) {
			tonePlayer.playTone(tonePos);
		}
		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keycode);

		// Feeding a key event through onKeyDown lets the EditText insert or delete at the cursor
		// just as hardware input would.
		digits.onKeyDown(keycode, event);

		// Once the field is empty it hides its cursor and gives up focus, and the listener is told
		// with "" and -1; otherwise the listener gets the whole text and the key position.
		if (digits.length() == 0) {
			digits.setCursorVisible(false);
			digits.setFocusableInTouchMode(false);
			digits.clearFocus();
			digits.setFocusable(false);
			if (listener != null)
				listener.onDigitsChanged("", -1);
		} else {
			digits.setFocusableInTouchMode(true);
			if (listener != null)
				listener.onDigitsChanged(digits.getText().toString(), dialerPos);
		}
	}
}
