/*
 * Shows and edits the signed-in user's app options. It binds its controls to a settings
 * ContentValues taken from the shared rms store and saves the differences when the screen pauses.
 * onCreate fills the views, and the check boxes, buttons and callback dialog report back through
 * the listener methods this activity implements. Unchecking the indicator or auto start box opens
 * a confirmation dialog whose static listener classes may restore the box silently. Edits gather
 * in pendingChanges and settingsDirty, and onPause writes pendingChanges through
 * rms.updateSettingsRecord only when something differs. The caller ID is picked on CallerIdScreen
 * (request code 123) and reread from rms on resume and on that result.
 */
package com.brarotec.android;

import app.config.UiManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AppUtils;
import app.util.PhoneUtils;

import java.util.ArrayList;
import java.util.Map;

/**
 * Main Options screen
 * 
 */
public class OptionsScreen extends BraroTecBaseUiActivity implements
		DialogInterface.OnClickListener, View.OnClickListener,
		AdapterView.OnItemSelectedListener,
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Intent extra key. onCreate reads it into callerIdExtra, and getActionBarHelper and
	 * saveSettingsAndReturn put the same value back into the result intent under this key.
	 */
	public static String CALL_NUMBER_KEY = "callnumber";
	public static Context appContext;

	/**
	 * The ContentValues returned by rms.getSettings() in onCreate. onCreate may write
	 * callbackNumber into it, and onPause and saveChanges compare every control against it to
	 * decide whether anything changed.
	 */
	private ContentValues settings = null;
	/**
	 * Created lazily by onPause, saveChanges or the callback dialog. Entries are only added or
	 * overwritten, never removed, so a callback number put here by the dialog is still sent on
	 * every later save.
	 */
	private ContentValues pendingChanges = null;

	/**
	 * Gates the activity result: only a value of 0 or more makes getActionBarHelper and
	 * saveSettingsAndReturn call setResult(RESULT_OK, ...).
	 */
	private int selectedIndex = -1;
	private String callerIdExtra = null;
	/**
	 * Set when a control differs from settings or rms, by the callback dialog and by mergeValues;
	 * cleared only after rms.updateSettingsRecord has run.
	 */
	private boolean settingsDirty = false;
	/**
	 * Input field of the open callback dialog, held so the dialog's OK handler can read it; set to
	 * null after OK is handled.
	 */
	private EditText callbackInput = null;
	/**
	 * Country spinner of the open callback dialog, read by the OK handler to get the code prefix;
	 * set to null after OK.
	 */
	private Spinner countrySpinner = null;

	/**
	 * Binds every option control to the stored settings. A phone number passed in the "number"
	 * extra fills "callbackNumber" only when the stored value is missing, null or empty.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setScreenId(10);
		setContentView(R.layout.options_screen);

		String phNum = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			phNum = extras.getString("number");
			callerIdExtra = extras.getString(CALL_NUMBER_KEY);
		}

		// rms is inherited from the base activity. When the base has not set it, it is taken from
		// the BraroTec application object, so the screen and the application share one store.
		if (rms == null) {
			BraroTec appl = (BraroTec) getApplication();
			rms = appl.getRms();
		}
		settings = rms.getSettings();

		if (!(settings.containsKey("callbackNumber"))) {
			settings.put("callbackNumber", phNum);
		} else {
			String phoneNumber = settings.getAsString("callbackNumber");
			if (phoneNumber == null || phoneNumber.equals("")) {
				settings.put("callbackNumber", phNum);
			}
		}

		// values is the same object as settings, so the reads below already see the callbackNumber
		// written just above.
		ContentValues values = settings;

		TextView tv = (TextView) findViewById(R.id.EmailAddressTextView);
		tv.setText(rms.getEmail());

		tv = (TextView) findViewById(R.id.UserIdTextView);
		tv.setText(values.getAsString("uid"));

		// The stored callback number already starts with its country code, e.g. "15550100" is
		// shown as "+15550100". If it or the country code is null or empty, the stored phone is
		// used instead.
		String fullPhoneNumber = "";
		if (values.containsKey("callbackNumber") && values.containsKey("cc")) {
			String cc = values.getAsString("cc");
			String num = values.getAsString("callbackNumber");
			if (cc != null && num != null && cc.compareTo("") != 0
					&& num.compareTo("") != 0) {
				fullPhoneNumber = num;
			}
		}
		showToast(fullPhoneNumber);

		String callerID = "";
		if (values.containsKey("callerid")) {
			callerID = values.getAsString("callerid");
		}
		// With an empty or missing "callerid", showCallerId leaves SelectedCallerIdTextView
		// showing its layout text.
		showCallerId(callerID);

		Button button = (Button) findViewById(R.id.CallerIdButton);
		button.setOnClickListener(this);
		// Show this button only if credits is greater than 10
		if (rms.getCredits() > 10) {
			button.setVisibility(View.VISIBLE);
		} else {
			// Actual visibility rule: above 10 credits the button is shown. At 10 or fewer it is
			// hidden and its listener removed only when a caller ID is already set. For example, 5
			// credits with an empty caller ID leaves it visible and clickable.
			if (!AppUtils.isBlank(callerID)) {
				button.setVisibility(View.GONE);
				button.setOnClickListener(null);
			}
		}

		button = (Button) findViewById(R.id.LogoutButton);
		button.setOnClickListener(this);

		button = (Button) findViewById(R.id.CallbackNumberButton);
		button.setOnClickListener(this);

		CheckBox cb = (CheckBox) findViewById(R.id.EnableRandomCallsCheckBox);
		// Without a stored "enableRandomCalls" the box is disabled and keeps its layout state. No
		// change listener is attached, so it is only read back in onPause.
		if (values.containsKey("enableRandomCalls")) {
			cb.setEnabled(true);
			cb.setChecked(values.getAsBoolean("enableRandomCalls"));
		} else {
			cb.setEnabled(false);
		}

		cb = (CheckBox) findViewById(R.id.AutoStartCheckBox);
		if (values.containsKey("autoStart")) {
			boolean autoStart = values.getAsBoolean("autoStart");
			cb.setChecked(autoStart);
		}
		// The listener is attached after setChecked, so loading the stored value does not fire
		// onCheckedChanged and open the disable confirmation dialog.
		cb.setOnCheckedChangeListener(this);

		cb = (CheckBox) findViewById(R.id.AutoPortsCheckBox);
		if (values.containsKey("autoPorts")) {
			boolean autoPorts = values.getAsBoolean("autoPorts");
			cb.setChecked(autoPorts);
		}
		cb.setOnCheckedChangeListener(this);

		EditText et = (EditText) findViewById(R.id.RegPortEditText);
		if (values.containsKey("regPort")) {
			et.setText(values.getAsString("regPort"));
		}

		et = (EditText) findViewById(R.id.CallPortEditText);
		if (values.containsKey("callPort")) {
			et.setText(values.getAsString("callPort"));
		}

		cb = (CheckBox) findViewById(R.id.NativeCallSMSCheckbox);
		// No listener on this box; its state is compared with rms only when the screen pauses.
		cb.setChecked(rms.isNativeCallAndSMSIntegrated());

		cb = (CheckBox) findViewById(R.id.EnableIndicatorCheckBox);
		cb.setChecked(rms.isApplicationNotificationEnabled());
		cb.setOnCheckedChangeListener(this);

		cb = (CheckBox) findViewById(R.id.ShowIconCheckBox);
		cb.setChecked(rms.isApplicationNotificationShow());
		cb.setOnCheckedChangeListener(this);
		// Runs after both boxes are set, so the show icon box is enabled only when the loaded
		// indicator state is on, and UiManager receives the loaded pair.
		updateNotificationIndicator();

		Spinner audioSpinner = (Spinner) findViewById(R.id.AudioModeSpinner);
		// When audio mode is disabled the spinner gets no adapter. Its selected position is then
		// INVALID_POSITION, which onPause checks before treating the spinner as changed.
		if (rms.isAudioModeEnabled()) {
			findViewById(R.id.AudioModeTextView).setVisibility(View.VISIBLE);
			findViewById(R.id.AudioModeHeader).setVisibility(View.VISIBLE);
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item, new String[] {
							"Automatic", "Compatible", "Enhanced",
							"Safe (Low Quality)" });
			arrayAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			audioSpinner.setAdapter(arrayAdapter);
			// The stored audio mode is used directly as an index into the four labels above, so
			// modes 0 to 3 select "Automatic" to "Safe (Low Quality)".
			audioSpinner.setSelection(rms.getAudioMode());
		} else {
			findViewById(R.id.AudioModeTextView).setVisibility(View.GONE);
			findViewById(R.id.AudioModeHeader).setVisibility(View.GONE);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Rereads the caller ID from rms each time the screen comes back, which picks up a value
		// chosen on CallerIdScreen.
		showCallerId(rms.getCallerID());
	}

	/**
	 * Writes the phone number label, not a toast. An empty argument falls back to rms.getPhone().
	 * For example, "" with a stored phone "12345" shows "+12345", and when both are blank it shows
	 * "--Not Set--" with no plus sign.
	 */
	private void showToast(String fullPhoneNumber) {
		TextView tv = (TextView) findViewById(R.id.PhoneNumberTextView);
		if (fullPhoneNumber == null || fullPhoneNumber.compareTo("") == 0) {
			String str = rms.getPhone();
			if (str != null && str.compareTo("") != 0 && true != AppUtils.isBlank(str) ) {
				fullPhoneNumber = str;
			} else {
				fullPhoneNumber = "--Not Set--";
				tv.setText(fullPhoneNumber);
				return;
			}
		}
		tv.setText("+" + fullPhoneNumber);
	}

	/**
	 * Resets the caller ID button text on every call. The selected caller ID label is only
	 * overwritten for a non-empty value, so null or "" keeps whatever it showed before.
	 */
	private void showCallerId(String callerID) {
		Button button = (Button) findViewById(R.id.CallerIdButton);
		button.setText(R.string.select_caller_id_text);

		if (callerID != null && callerID.compareTo("") != 0) {
			TextView tv = (TextView) findViewById(R.id.SelectedCallerIdTextView);
			tv.setText("+" + callerID);
		}
	}

	private void setIndicatorVisible(boolean visible) {
		if (visible) {
			findViewById(R.id.IndicatorHolder).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.IndicatorHolder).setVisibility(View.GONE);
		}
	}

	/**
	 * Repeats onCreate's view binding for the given values. If the check box listeners are already
	 * attached, each setChecked that changes a box fires onCheckedChanged here. Unchecking auto
	 * start this way would open its confirmation dialog.
	 */
	private void populateViews(ContentValues values) {

		TextView tv = (TextView) findViewById(R.id.EmailAddressTextView);
		tv.setText(rms.getEmail());

		tv = (TextView) findViewById(R.id.UserIdTextView);
		tv.setText(values.getAsString("uid"));

		String fullPhoneNumber = "";
		if (values.containsKey("callbackNumber") && values.containsKey("cc")) {
			String cc = values.getAsString("cc");
			String num = values.getAsString("callbackNumber");
			if (cc != null && num != null && cc.compareTo("") != 0
					&& num.compareTo("") != 0) {
				fullPhoneNumber = num;
			}
		}
		showToast(fullPhoneNumber);

		String callerID = "";
		if (values.containsKey("callerid")) {
			callerID = values.getAsString("callerid");
		}
		showCallerId(callerID);

		Button button = (Button) findViewById(R.id.CallerIdButton);
		button.setOnClickListener(this);
		// Show this button only if credits is greater than 10
		if (rms.getCredits() > 10) {
			button.setVisibility(View.VISIBLE);
		} else {
			if (!AppUtils.isBlank(callerID)) {
				button.setVisibility(View.GONE);
				button.setOnClickListener(null);
			}
		}

		button = (Button) findViewById(R.id.LogoutButton);
		button.setOnClickListener(this);

		button = (Button) findViewById(R.id.CallbackNumberButton);
		button.setOnClickListener(this);

		CheckBox cb = (CheckBox) findViewById(R.id.EnableRandomCallsCheckBox);
		if (values.containsKey("enableRandomCalls")) {
			cb.setEnabled(true);
			cb.setChecked(values.getAsBoolean("enableRandomCalls"));
		} else {
			cb.setEnabled(false);
		}

		cb = (CheckBox) findViewById(R.id.AutoStartCheckBox);
		if (values.containsKey("autoStart")) {
			boolean autoStart = values.getAsBoolean("autoStart");
			cb.setChecked(autoStart);
		}
		cb.setOnCheckedChangeListener(this);

		cb = (CheckBox) findViewById(R.id.AutoPortsCheckBox);
		if (values.containsKey("autoPorts")) {
			boolean autoPorts = values.getAsBoolean("autoPorts");
			cb.setChecked(autoPorts);
		}
		cb.setOnCheckedChangeListener(this);

		EditText et = (EditText) findViewById(R.id.RegPortEditText);
		if (values.containsKey("regPort")) {
			et.setText(values.getAsString("regPort"));
		}

		et = (EditText) findViewById(R.id.CallPortEditText);
		if (values.containsKey("callPort")) {
			et.setText(values.getAsString("callPort"));
		}

		cb = (CheckBox) findViewById(R.id.NativeCallSMSCheckbox);
		cb.setChecked(rms.isNativeCallAndSMSIntegrated());

		cb = (CheckBox) findViewById(R.id.EnableIndicatorCheckBox);
		cb.setChecked(rms.isApplicationNotificationEnabled());
		cb.setOnCheckedChangeListener(this);

		cb = (CheckBox) findViewById(R.id.ShowIconCheckBox);
		cb.setChecked(rms.isApplicationNotificationShow());
		cb.setOnCheckedChangeListener(this);
		updateNotificationIndicator();

		Spinner audioSpinner = (Spinner) findViewById(R.id.AudioModeSpinner);
		if (rms.isAudioModeEnabled()) {
			findViewById(R.id.AudioModeTextView).setVisibility(View.VISIBLE);
			findViewById(R.id.AudioModeHeader).setVisibility(View.VISIBLE);
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item, new String[] {
							"Automatic", "Compatible", "Enhanced",
							"Safe (Low Quality)" });
			arrayAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			audioSpinner.setAdapter(arrayAdapter);
			audioSpinner.setSelection(rms.getAudioMode());
		} else {
			findViewById(R.id.AudioModeTextView).setVisibility(View.GONE);
			findViewById(R.id.AudioModeHeader).setVisibility(View.GONE);
		}
	}

	/**
	 * Folds values into settings, but only for keys settings already has; other keys are skipped.
	 * When both the old and new values parse as integers nothing is replaced, e.g. "5060" stays
	 * over "5070". When either is not a number, the entry is replaced if the strings differ
	 * ignoring case, e.g. "on" over "off", but not "ON" over "on".
	 */
	private void mergeValues(ContentValues values) {
		ContentValues finalContentValues = settings;
		for (Map.Entry<String, Object> entry : values.valueSet()) {
			if (finalContentValues.containsKey(entry.getKey())) {
				try {
					int oldInt = Integer.parseInt(finalContentValues
							.getAsString(entry.getKey()));
					// A stored null value makes parseInt throw NumberFormatException, and the
					// comparison in that catch then throws on null. That exception escapes the
					// method, because the sibling catch covers only the try body.
					int newInt = Integer.parseInt((String) entry.getValue());
				} catch (NumberFormatException e) {
					// not a number
					if (!finalContentValues.getAsString(entry.getKey())
							.equalsIgnoreCase((String) entry.getValue())) {
						finalContentValues.remove(entry.getKey());
						finalContentValues.put(entry.getKey(),
								(String) entry.getValue());
					}
				}
				catch (Exception e) {
					//ignore
				}
			}
		}
		// Marked dirty whether or not any entry was replaced.
		settingsDirty = true;
	}

	/**
	 * Sets RESULT_OK only when selectedIndex is 0 or more. The result intent carries callerIdExtra
	 * under CALL_NUMBER_KEY, or is null when no such extra arrived.
	 */
	private void getActionBarHelper() {

		if (selectedIndex >= 0) {
			Intent out = null;

			if (callerIdExtra != null) {
				out = new Intent();
				out.putExtra(CALL_NUMBER_KEY, callerIdExtra);
			}
			setResult(Activity.RESULT_OK, out);
		}

	}

	/**
	 * Writes country code, country index and callback number to the phone record, then sets the
	 * same result as getActionBarHelper. The values come from settings, so a number entered in the
	 * callback dialog, which lands only in pendingChanges, is not part of this write.
	 */
	private void saveSettingsAndReturn() {
		Integer cc = settings.getAsInteger("cc");
		Integer ccIndex = settings.getAsInteger("ccIndex");
		String phNum = settings.getAsString("callbackNumber");
		rms.updatePhoneSettingsRecord(cc, ccIndex, phNum);

		if (selectedIndex >= 0) {
			Intent out = null;

			if (callerIdExtra != null) {
				out = new Intent();
				out.putExtra(CALL_NUMBER_KEY, callerIdExtra);
			}
			setResult(Activity.RESULT_OK, out);
		}

	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	/**
	 * Main save path. It reads every control, records each in pendingChanges, and marks the screen
	 * dirty when a control differs from settings, or from rms for the three notification and
	 * integration boxes. Only when dirty does it apply side effects and call
	 * rms.updateSettingsRecord.
	 */
	@Override
	protected void onPause() {

		if (pendingChanges == null) {
			pendingChanges = new ContentValues();
		}

		String email = rms.getEmail();
		boolean enableRandomCalls = ((CheckBox) findViewById(R.id.EnableRandomCallsCheckBox))
				.isChecked();
		boolean autoStart = ((CheckBox) findViewById(R.id.AutoStartCheckBox))
				.isChecked();
		boolean autoPorts = ((CheckBox) findViewById(R.id.AutoPortsCheckBox))
				.isChecked();
		int regPort, callPort;
		// These fallbacks are unboxed from settings before the try, so regPort and callPort must
		// be stored as integers or the pause fails on this line.
		regPort = settings.getAsInteger("regPort");
		callPort = settings.getAsInteger("callPort");

		// Both parses share one try. If the registration port text is "abc" and the call port is
		// "5070", both keep their stored values. If only the call port is bad, the new
		// registration port is kept and the call port falls back.
		try {
			regPort = Integer
					.parseInt(((EditText) findViewById(R.id.RegPortEditText))
							.getText().toString());
			callPort = Integer
					.parseInt(((EditText) findViewById(R.id.CallPortEditText))
							.getText().toString());
		} catch (Exception e) {
			// incorrect input has been set, so reset to current values
		}

		pendingChanges.put("email", email);
		// A key missing from settings counts as a change, so the first pause after setup always
		// saves.
		if (!settings.containsKey("email")) {
			settingsDirty = true;
		} else if (email.compareTo(settings.getAsString("email")) != 0) {
			settingsDirty = true;
		}

		pendingChanges.put("enableRandomCalls", enableRandomCalls);
		if (!settings.containsKey("enableRandomCalls")) {
			settingsDirty = true;
		} else {
			if (enableRandomCalls != settings
					.getAsBoolean("enableRandomCalls"))
				settingsDirty = true;
		}

		pendingChanges.put("autoStart", autoStart);
		if (!settings.containsKey("autoStart")) {
			settingsDirty = true;
		} else {
			if (autoStart != settings.getAsBoolean("autoStart"))
				settingsDirty = true;
		}

		pendingChanges.put("autoPorts", autoPorts);
		if (!settings.containsKey("autoPorts")) {
			settingsDirty = true;
		} else {
			if (autoPorts != settings.getAsBoolean("autoPorts"))
				settingsDirty = true;
		}

		// With automatic ports checked, the port fields are neither saved nor compared, so edits
		// typed into them are dropped.
		if (!autoPorts) {
			pendingChanges.put("regPort", regPort);
			if (!settings.containsKey("regPort")) {
				settingsDirty = true;
			} else {
				if (regPort != settings.getAsInteger("regPort"))
					settingsDirty = true;
			}

			pendingChanges.put("callPort", callPort);
			if (!settings.containsKey("callPort")) {
				settingsDirty = true;
			} else {
				if (callPort != settings.getAsInteger("callPort"))
					settingsDirty = true;
			}
		}

		int audioMode = rms.getAudioMode();
		Spinner audioSpinner = (Spinner) findViewById(R.id.AudioModeSpinner);
		// INVALID_POSITION means the spinner has no adapter because audio mode is disabled. In
		// that case the audio mode is left alone.
		if (audioSpinner.getSelectedItemPosition() != AdapterView.INVALID_POSITION
				&& audioMode != audioSpinner.getSelectedItemPosition()) {
			int ansi = audioSpinner.getSelectedItemPosition();
			pendingChanges.put("audioMode",
					audioSpinner.getSelectedItemPosition());
			// The new audio mode goes to CallSettingsHelper right away, before the dirty check and
			// the settings write below.
			CallSettingsHelper.setAudioMode(ansi);
			settingsDirty = true;
		}

		boolean isNativeCallAndSMSIntegrated;
		boolean isApplicationNotificationEnabled;
		boolean isApplicationNotificationShow;

		isNativeCallAndSMSIntegrated = ((CheckBox) findViewById(R.id.NativeCallSMSCheckbox))
				.isChecked();
		isApplicationNotificationEnabled = ((CheckBox) findViewById(R.id.EnableIndicatorCheckBox))
				.isChecked();
		isApplicationNotificationShow = ((CheckBox) findViewById(R.id.ShowIconCheckBox))
				.isChecked();

		// These three are compared with the live rms state rather than settings, and any
		// difference forces a save.
		settingsDirty |= rms.isNativeCallAndSMSIntegrated() != isNativeCallAndSMSIntegrated;
		settingsDirty |= rms.isApplicationNotificationEnabled() != isApplicationNotificationEnabled;
		settingsDirty |= rms.isApplicationNotificationShow() != isApplicationNotificationShow;

		if (settingsDirty) {
			Toast.makeText(this, "Saving options ...", Toast.LENGTH_SHORT)
					.show();
			// Random calls are pushed to CallSettingsHelper only when the box differs from rms's
			// current flag, even though the dirty check above compared against settings.
			if (rms.isRandomCallEnabled() != enableRandomCalls)
				CallSettingsHelper.setRandomCallsEnabled(enableRandomCalls);
			// Applied when the enabled flag changed, or when it stays on and the icon flag
			// changed. Switching the indicator off also forces the icon off. A changed icon box
			// while the indicator stays off marks the screen dirty but skips this block.
			if ((rms.isApplicationNotificationEnabled() != isApplicationNotificationEnabled)
					|| (isApplicationNotificationEnabled && (rms
							.isApplicationNotificationShow() != isApplicationNotificationShow))) {
				rms.enableApplicationNotification(isApplicationNotificationEnabled);

				if (isApplicationNotificationEnabled) {
					rms.setShowNotificationIcon(isApplicationNotificationShow);
				} else {
					rms.setShowNotificationIcon(false);
				}
			}
			// Native call and SMS integration is stored both in rms and through AppUtils for the
			// application context.
			if ((rms.isNativeCallAndSMSIntegrated() != isNativeCallAndSMSIntegrated)) {
				rms.integrateNativeCallAndSMS(isNativeCallAndSMSIntegrated);
				AppUtils.setNativeIntegrated(getApplicationContext(),
						isNativeCallAndSMSIntegrated);
			}

			// pendingChanges also carries any cc, ccIndex and callbackNumber put there by the
			// callback dialog since the screen was opened.
			rms.updateSettingsRecord(pendingChanges);
			settingsDirty = false;
		}

		super.onPause();
	}

	/**
	 * Request code 123 is the one used to start CallerIdScreen. Only result code 1 refreshes the
	 * caller ID label here, and a cancel changes nothing; onResume rereads it in any case.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 123:
			if (Activity.RESULT_CANCELED == resultCode) {
			} else if (1 == resultCode) {
				showCallerId(rms.getCallerID());
			}
			break;
		}
	}

	/**
	 * Same collection and save as onPause, without calling super.onPause and without the
	 * INVALID_POSITION check on the audio spinner.
	 */
	private void saveChanges() {

		if (pendingChanges == null) {
			pendingChanges = new ContentValues();
		}

		String email = rms.getEmail();
		boolean enableRandomCalls = ((CheckBox) findViewById(R.id.EnableRandomCallsCheckBox))
				.isChecked();
		boolean autoStart = ((CheckBox) findViewById(R.id.AutoStartCheckBox))
				.isChecked();
		boolean autoPorts = ((CheckBox) findViewById(R.id.AutoPortsCheckBox))
				.isChecked();
		int regPort, callPort;
		regPort = settings.getAsInteger("regPort");
		callPort = settings.getAsInteger("callPort");

		try {
			regPort = Integer
					.parseInt(((EditText) findViewById(R.id.RegPortEditText))
							.getText().toString());
			callPort = Integer
					.parseInt(((EditText) findViewById(R.id.CallPortEditText))
							.getText().toString());
		} catch (Exception e) {
			// incorrect input has been set, so reset to current values
		}

		pendingChanges.put("email", email);
		if (!settings.containsKey("email")) {
			settingsDirty = true;
		} else if (email.compareTo(settings.getAsString("email")) != 0) {
			settingsDirty = true;
		}

		pendingChanges.put("enableRandomCalls", enableRandomCalls);
		if (!settings.containsKey("enableRandomCalls")) {
			settingsDirty = true;
		} else {
			if (enableRandomCalls != settings
					.getAsBoolean("enableRandomCalls"))
				settingsDirty = true;
		}

		pendingChanges.put("autoStart", autoStart);
		if (!settings.containsKey("autoStart")) {
			settingsDirty = true;
		} else {
			if (autoStart != settings.getAsBoolean("autoStart"))
				settingsDirty = true;
		}

		pendingChanges.put("autoPorts", autoPorts);
		if (!settings.containsKey("autoPorts")) {
			settingsDirty = true;
		} else {
			if (autoPorts != settings.getAsBoolean("autoPorts"))
				settingsDirty = true;
		}

		if (!autoPorts) {
			pendingChanges.put("regPort", regPort);
			if (!settings.containsKey("regPort")) {
				settingsDirty = true;
			} else {
				if (regPort != settings.getAsInteger("regPort"))
					settingsDirty = true;
			}

			pendingChanges.put("callPort", callPort);
			if (!settings.containsKey("callPort")) {
				settingsDirty = true;
			} else {
				if (callPort != settings.getAsInteger("callPort"))
					settingsDirty = true;
			}
		}

		int audioMode = rms.getAudioMode();
		Spinner audioSpinner = (Spinner) findViewById(R.id.AudioModeSpinner);
		if (audioMode != audioSpinner.getSelectedItemPosition()) {
			int ansi = audioSpinner.getSelectedItemPosition();
			pendingChanges.put(
					"audioMode",
					audioSpinner.getSelectedItemPosition());
			CallSettingsHelper.setAudioMode(ansi);
			settingsDirty = true;
		}

		boolean isNativeCallAndSMSIntegrated;
		boolean isApplicationNotificationEnabled;
		boolean isApplicationNotificationShow;

		isNativeCallAndSMSIntegrated = ((CheckBox) findViewById(R.id.NativeCallSMSCheckbox))
				.isChecked();
		isApplicationNotificationEnabled = ((CheckBox) findViewById(R.id.EnableIndicatorCheckBox))
				.isChecked();
		isApplicationNotificationShow = ((CheckBox) findViewById(R.id.ShowIconCheckBox))
				.isChecked();

		settingsDirty |= rms.isNativeCallAndSMSIntegrated() != isNativeCallAndSMSIntegrated;
		settingsDirty |= rms.isApplicationNotificationEnabled() != isApplicationNotificationEnabled;
		settingsDirty |= rms.isApplicationNotificationShow() != isApplicationNotificationShow;

		if (settingsDirty) {
			Toast.makeText(this, "Saving options ...", Toast.LENGTH_SHORT)
					.show();
			if (rms.isRandomCallEnabled() != enableRandomCalls)
				CallSettingsHelper.setRandomCallsEnabled(enableRandomCalls);
			if ((rms.isApplicationNotificationEnabled() != isApplicationNotificationEnabled)
					|| (isApplicationNotificationEnabled && (rms
							.isApplicationNotificationShow() != isApplicationNotificationShow))) {
				rms.enableApplicationNotification(isApplicationNotificationEnabled);

				if (isApplicationNotificationEnabled) {
					rms.setShowNotificationIcon(isApplicationNotificationShow);
				} else {
					rms.setShowNotificationIcon(false);
				}
			}
			if ((rms.isNativeCallAndSMSIntegrated() != isNativeCallAndSMSIntegrated)) {
				rms.integrateNativeCallAndSMS(isNativeCallAndSMSIntegrated);
				AppUtils.setNativeIntegrated(getApplicationContext(),
						isNativeCallAndSMSIntegrated);
			}

			rms.updateSettingsRecord(pendingChanges);
			settingsDirty = false;
		}

	}

	/**
	 * Handles the buttons of the callback number dialog opened by showCallbackDialog. Cancel does
	 * nothing and leaves callbackInput and countrySpinner set until the next dialog replaces them;
	 * a neutral button would only refresh the caller ID label.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (DialogInterface.BUTTON_NEGATIVE == which) {

		} else if (DialogInterface.BUTTON_NEUTRAL == which) {
			showCallerId(rms.getCallerID());
		} else {
			if (callbackInput != null) {

				String newCallback = callbackInput.getText().toString();
				if (R.id.CallbackInput == callbackInput.getId()) {
					// The selected country's code is prefixed to the typed digits, e.g. code 1 and
					// input "5550100" give "15550100". If the code lookup returns -1, no prefix is
					// added and index becomes -1.
					int index = countrySpinner.getSelectedItemPosition();
					if (-1 != index) {
						int cc = PhoneUtils.getCountryCode(index);
						if (-1 != cc) {
							String code = Integer.toString(cc);
							newCallback = code.concat(newCallback);
						} else {
							index = -1;
						}
					}
					// Cleaning and validation are done by PhoneUtils. An empty or null result
					// reopens a fresh dialog and returns before the fields are cleared, so the new
					// dialog's views replace them.
					newCallback = PhoneUtils.cleanNumber(newCallback, true,
							true);
					newCallback = PhoneUtils.validateNumber(newCallback);
					if (newCallback == null || newCallback.compareTo("") == 0) {
						showCallbackDialog();
						return;
					} else {
						showToast(newCallback);
						if (pendingChanges == null) {
							pendingChanges = new ContentValues();
						}
						// The new number is kept only in pendingChanges, so it reaches storage
						// through rms.updateSettingsRecord on the next pause, not through
						// settings.
						pendingChanges.put("cc",
								PhoneUtils.getCountryCode(index));
						pendingChanges.put("ccIndex", index);
						pendingChanges.put("callbackNumber", newCallback);
						settingsDirty = true;
					}
				}
				// Clearing the fields after OK stops a later click from reading views of a dialog
				// that is gone.
				callbackInput = null;
			}
			countrySpinner = null;
		}
	}

	/**
	 * Dispatches by button id: caller ID opens CallerIdScreen for request 123, callback number
	 * opens the dialog, and logout runs the same three steps as the static logout.
	 */
	@Override
	public void onClick(View v) {
		if (v instanceof Button) {
			if (R.id.CallerIdButton == v.getId()) {
				Intent intent = new Intent(this, CallerIdScreen.class);
				startActivityForResult(intent, 123);

			} else if (R.id.CallbackNumberButton == v.getId()) {
				showCallbackDialog();

			} else if (R.id.LogoutButton == v.getId()) {
				rms.updateLogout();
				CallSettingsHelper.reset();
				UiManager.getInstance().showSessionDialog(1);
			}
		}
	}

	/**
	 * Prefills the callback dialog from rms. The country comes from the stored index, else a
	 * lookup by the stored code, else the device default when the index is out of range or the
	 * code does not parse. The stored code is stripped from the front of the phone, e.g. phone
	 * "15550100" with code 1 shows "5550100".
	 */
	private void showCallbackDialog() {
		String callback = rms.getPhone();

		if (AppUtils.isBlank(callback)) {
			callback = "";
		}

		int defaultIndex = PhoneUtils.getDefaultCountryIndex(this);
		ArrayList<CharSequence> list = new ArrayList<CharSequence>();
		list.clear();
		for (int i = 0; i < PhoneUtils.countryCodes.length; i++) {
			list.add(PhoneUtils.countryCodes[i]);
		}

		// cc stays 0 when the stored country code does not parse, so only a leading "0" would be
		// stripped from the phone below.
		int cc = 0;
		int index = defaultIndex;
		try {
			cc = Integer.parseInt(rms.getCountryCode());
			int countryIndex = rms.getCountryCodeIndex();
			if (-1 == countryIndex) {
				countryIndex = PhoneUtils.getCountryIndexByCode(cc);
			}
			// An index outside the countryCodes list would break setSelection, so it falls back to
			// the default country.
			if (countryIndex < 0
					|| countryIndex >= PhoneUtils.countryCodes.length) {
				index = defaultIndex;
			} else {
				index = countryIndex;
			}
		} catch (Exception e) {
			// number not set yet
		}
		ArrayAdapter<CharSequence> arrayAdapter = new ArrayAdapter<CharSequence>(
				this, android.R.layout.simple_spinner_item, list);
		arrayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		LayoutInflater inflater = getLayoutInflater();
		View layout_root = inflater.inflate(R.layout.input_number_dialog, null);

		callbackInput = (EditText) layout_root
				.findViewById(R.id.CallbackInput);
		if (callback.startsWith(Integer.toString(cc))) {
			callback = callback.substring(Integer.toString(cc).length());
		}
		if (callbackInput != null) {
			callbackInput.setText(callback);
		}

		countrySpinner = (Spinner) layout_root
				.findViewById(R.id.CountryCodeSpinner);
		if (countrySpinner != null) {
			countrySpinner.setAdapter(arrayAdapter);
			countrySpinner.setSelection(index);
		}
		countrySpinner.setOnItemSelectedListener(this);
		// The "+code -" label is set here for the initial selection; onItemSelected keeps it in
		// step when the user picks another country.
		if (-1 != countrySpinner.getSelectedItemPosition()) {
			int code = PhoneUtils.getCountryCode(countrySpinner
					.getSelectedItemPosition());
			String c = Integer.toString(code);
			TextView text = (TextView) layout_root
					.findViewById(R.id.CountryCodeTextView);
			text.setText("+" + c + " -");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the dialog closes only through Cancel or OK, and both are routed to
		// onClick(DialogInterface, int).
		builder.setCancelable(false);
		builder.setIcon(R.drawable.ic_alert_dialog);
		builder.setTitle("Set Callback Number");
		builder.setView(layout_root);

		if (this != null) {
			builder.setNegativeButton("Cancel", this);
		}
		if (this != null) {
			builder.setPositiveButton("OK", this);
		}

		AlertDialog alert = builder.create();
		alert.show();
	}

	@SuppressWarnings("unused")
	private void openCallerIdScreen() {
		Intent intent = new Intent(this, CallerIdScreen.class);
		startActivityForResult(intent, 123);
	}

	@SuppressWarnings("unused")
	private void resetCallerIdButton() {
		Button button = (Button) findViewById(R.id.CallerIdButton);
		button.setText(R.string.change_caller_id_text);
	}

	@SuppressWarnings("unused")
	private void refreshCallerId() {
		showCallerId(rms.getCallerID());
	}

	/**
	 * Reacts to the listened check boxes. Unchecking the indicator or auto start box opens a
	 * Keep/Disable dialog and leaves the box unchecked until the user answers. Turning either back
	 * on needs no confirmation, and the show icon box just refreshes the indicator state.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView instanceof CheckBox) {
			if (R.id.AutoPortsCheckBox == buttonView.getId()) {
				// The port fields are shown when the automatic ports box is unchecked and
				// hidden when it is checked.
				boolean autoPorts = !isChecked;
				if (autoPorts) {
					findViewById(R.id.PortsHolder).setVisibility(
							View.VISIBLE);
				} else {
					findViewById(R.id.PortsHolder).setVisibility(View.GONE);
				}
			} else if (R.id.EnableIndicatorCheckBox == buttonView.getId()) {
				// Turning the indicator on is applied to the show icon box and UiManager at once;
				// only turning it off asks first.
				if (isChecked) {
					updateNotificationIndicator();
				} else {
					LinearLayout base = new LinearLayout(this);
					base.setOrientation(LinearLayout.VERTICAL);
					base.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));

					TextView tView = new TextView(this);
					tView.setTextAppearance(this, R.style.BoldText2);
					LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					textParam.setMargins(10, 10, 0, 0);
					tView.setLayoutParams(textParam);
					base.addView(tView);
					tView.setText(R.string.msg_disable_notification_indicator);
					String title = "Disable Indicator?";
					if (isChecked) {
						title = "Enable Indicator?";
					}
					// Both listeners get isChecked, which is false here, so their !checked
					// restores the box to checked when the user keeps the indicator.
					IndicatorClickListener clickListener = new IndicatorClickListener(
							this, isChecked);
					IndicatorCancelListener cancelListener = new IndicatorCancelListener(
							this, isChecked);
					Dialog dialog = UiManager.getInstance()
							.createViewDialog(
									title,
									base,
									true,
									"Keep",
									clickListener,
									"Disable",
									clickListener,
									cancelListener);
					dialog.show();
				}
			} else if (R.id.ShowIconCheckBox == buttonView.getId()) {
				updateNotificationIndicator();
			} else if (R.id.AutoStartCheckBox == buttonView.getId()) {
				// Only unchecking auto start is confirmed; checking it takes effect on the next
				// save with no dialog.
				if (!isChecked) { // disable auto start
					LinearLayout base = new LinearLayout(this);
					base.setOrientation(LinearLayout.VERTICAL);
					base.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));

					TextView tView = new TextView(this);
					tView.setTextAppearance(this, R.style.BoldText2);
					LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					textParam.setMargins(10, 10, 0, 0);
					tView.setLayoutParams(textParam);
					base.addView(tView);
					tView.setText(R.string.msg_disable_auto_start);

					AutoStartClickListener clickListener = new AutoStartClickListener(
							this, isChecked);
					AutoStartCancelListener cancelListener = new AutoStartCancelListener(
							this, isChecked);
					Dialog dialog = UiManager.getInstance()
							.createViewDialog(
									"Disable Auto Start?",
									base,
									true,
									"Keep",
									clickListener,
									"Disable",
									clickListener,
									cancelListener);
					dialog.show();
				}
			}
		}
	}

	/**
	 * Same confirmation flow as the indicator branch of onCheckedChanged, driven by an explicit
	 * selection instead of a check box event.
	 */
	private void confirmIndicatorChange(boolean currentSelection) {
		if (currentSelection) {
			updateNotificationIndicator();
		} else {
			LinearLayout base = new LinearLayout(this);
			base.setOrientation(LinearLayout.VERTICAL);
			base.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

			TextView tView = new TextView(this);
			tView.setTextAppearance(this, R.style.BoldText2);
			LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			textParam.setMargins(10, 10, 0, 0);
			tView.setLayoutParams(textParam);
			base.addView(tView);
			tView.setText(R.string.msg_disable_notification_indicator);

			String title = "Disable Indicator?";
			if (currentSelection) {
				title = "Enable Indicator?";
			}
			IndicatorClickListener clickListener = new IndicatorClickListener(
					this, currentSelection);
			IndicatorCancelListener cancelListener = new IndicatorCancelListener(
					this, currentSelection);
			Dialog dialog = UiManager.getInstance().createViewDialog(
					title, base, true, "Keep",
					clickListener,
					"Disable",
					clickListener,
					cancelListener);
			dialog.show();
		}
	}

	/**
	 * The show icon box is usable only while the indicator is enabled. Both current box states go
	 * to UiManager straight away, whether or not they have been saved.
	 */
	final void updateNotificationIndicator() {
		boolean isApplicationNotificationEnabled = ((CheckBox) findViewById(R.id.EnableIndicatorCheckBox))
				.isChecked();
		if (isApplicationNotificationEnabled) {
			findViewById(R.id.ShowIconCheckBox).setEnabled(true);

		} else {
			findViewById(R.id.ShowIconCheckBox).setEnabled(false);
		}

		boolean isApplicationNotificationShow = ((CheckBox) findViewById(R.id.ShowIconCheckBox))
				.isChecked();
		UiManager.getInstance().setNotificationOptions(
				isApplicationNotificationEnabled,
				isApplicationNotificationShow);
	}

	/**
	 * Detaching the listener stops the restored check from re-entering onCheckedChanged and
	 * opening the confirmation dialog again. It is then reattached as this activity, which is the
	 * listener those boxes had.
	 */
	protected void setCheckedSilently(CheckBox ck, boolean checked) {
		ck.setOnCheckedChangeListener(null);
		ck.setChecked(checked);
		ck.setOnCheckedChangeListener(this);
	}

	/**
	 * Same steps as the logout button in onClick; the home grid's logout (action 32) signs out here.
	 */
	static void logout(BraroTecRMS rms) {
		rms.updateLogout();
		CallSettingsHelper.reset();
		UiManager.getInstance().showSessionDialog(1);
	}

	/**
	 * Same confirmation flow as the auto start branch of onCheckedChanged; nothing happens when
	 * isChecked is true.
	 */
	private void confirmAutoStartChange(boolean isChecked) {
		if (!isChecked) { // disable auto start
			LinearLayout base = new LinearLayout(this);
			base.setOrientation(LinearLayout.VERTICAL);
			base.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

			TextView tView = new TextView(this);
			tView.setTextAppearance(this, R.style.BoldText2);
			LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			textParam.setMargins(10, 10, 0, 0);
			tView.setLayoutParams(textParam);
			base.addView(tView);
			tView.setText(R.string.msg_disable_auto_start);

			AutoStartClickListener clickListener = new AutoStartClickListener(
					this, isChecked);
			AutoStartCancelListener cancelListener = new AutoStartCancelListener(
					this, isChecked);
			Dialog dialog = UiManager.getInstance().createViewDialog(
					"Disable Auto Start?",
					base,
					true,
					"Keep",
					clickListener,
					"Disable",
					clickListener,
					cancelListener);
			dialog.show();
		}
	}

	/**
	 * Updates the dialog's code label from the chosen list position, e.g. a country whose code is
	 * 44 shows "+44 -".
	 */
	@Override
	public void onItemSelected(AdapterView parent, View v, int position, long id) {
		// set the text
		if (-1 != position) {
			int code = PhoneUtils.getCountryCode(position);
			String c = Integer.toString(code);
			// The label is looked up in the spinner's parent layout, so it only works for the
			// spinner inside the callback dialog's layout.
			TextView text = (TextView) ((ViewGroup) parent.getParent())
					.findViewById(R.id.CountryCodeTextView);
			text.setText("+" + c + " -");
		}
	}

	@Override
	public void onNothingSelected(AdapterView parent) {

	}

	/** "Keep" turns the indicator box back on; "Disable" leaves it off and applies it. */
	static class IndicatorClickListener implements DialogInterface.OnClickListener {
		/**
		 * checked is the box state when the dialog opened (false), so writing !checked puts the
		 * box back on.
		 */
		final OptionsScreen screen;
		final boolean checked;

		IndicatorClickListener(OptionsScreen screen, boolean checked) {
			this.screen = screen;
			this.checked = checked;
		}

		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_NEGATIVE) {
				screen.setCheckedSilently((CheckBox) screen.findViewById(R.id.EnableIndicatorCheckBox), !checked);
			}
			// Runs for both choices, so the show icon box and UiManager match the final indicator
			// state.
			screen.updateNotificationIndicator();
		}
	}

	/** Cancelling the dialog keeps the indicator. */
	static class IndicatorCancelListener implements DialogInterface.OnCancelListener {
		final OptionsScreen screen;
		final boolean checked;

		IndicatorCancelListener(OptionsScreen screen, boolean checked) {
			this.screen = screen;
			this.checked = checked;
		}

		public void onCancel(DialogInterface dialog) {
			screen.setCheckedSilently((CheckBox) screen.findViewById(R.id.EnableIndicatorCheckBox), !checked);
			screen.updateNotificationIndicator();
		}
	}

	/** "Keep" turns auto start back on; "Disable" leaves it off. */
	static class AutoStartClickListener implements DialogInterface.OnClickListener {
		final OptionsScreen screen;
		final boolean checked;

		AutoStartClickListener(OptionsScreen screen, boolean checked) {
			this.screen = screen;
			this.checked = checked;
		}

		/**
		 * Only the box is restored. Auto start is read back from the box in onPause, so nothing
		 * else needs refreshing.
		 */
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_NEGATIVE) {
				screen.setCheckedSilently((CheckBox) screen.findViewById(R.id.AutoStartCheckBox), !checked);
			}
		}
	}

	/** Cancelling the dialog keeps auto start. */
	static class AutoStartCancelListener implements DialogInterface.OnCancelListener {
		final OptionsScreen screen;
		final boolean checked;

		AutoStartCancelListener(OptionsScreen screen, boolean checked) {
			this.screen = screen;
			this.checked = checked;
		}

		public void onCancel(DialogInterface dialog) {
			screen.setCheckedSilently((CheckBox) screen.findViewById(R.id.AutoStartCheckBox), !checked);
		}
	}
}
