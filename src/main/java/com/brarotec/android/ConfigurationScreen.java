package com.brarotec.android;

import app.config.UiManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AppUtils;
import app.util.PhoneUtils;

import java.util.ArrayList;

/**
 * Settings screen that saves the native call and SMS integration and the notification icon option,
 * and can show a phone number entry with a country code spinner.
 */
public class ConfigurationScreen extends BraroTecBaseUiActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener,  CompoundButton.OnCheckedChangeListener{
	private Button saveButton = null;
	private CheckBox nativeCallCheckBox = null;
	private CheckBox notificationCheckBox = null;
	public boolean showPhoneEntry = false;

	private Handler handler = new Handler();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setScreenId(5);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

		if(rms == null){
			rms = ((BraroTec) getApplication()).getRms();
		}

		setContentView(R.layout.configuration_screen);

		final Button invite = (Button) findViewById(R.id.InviteFriendsButton);
		invite.setOnClickListener(this);

		// With more than 10 credits the invite button is shown. With 10 or fewer it is hidden and
		// detached only when the caller ID fails isBraroTecNumber; otherwise it keeps its layout
		// visibility.
		if (rms.getCredits() > 10) {
			invite.setVisibility(View.VISIBLE);
		} else if (!PhoneUtils.isBraroTecNumber(rms.getCallerID())) {
			invite.setVisibility(View.GONE);
			invite.setOnClickListener(null);
		}

		// Assign the button listeners
		saveButton = (Button) findViewById(R.id.saveButton);
		saveButton.setOnClickListener(this);

		nativeCallCheckBox = (CheckBox) findViewById(R.id.nativeCallCheckBox);
		nativeCallCheckBox.setChecked(rms.isNativeCallAndSMSIntegrated());

		notificationCheckBox = (CheckBox) findViewById(R.id.notificationCheckBox);
		notificationCheckBox.setChecked(rms.isApplicationNotificationShow());
		notificationCheckBox.setOnCheckedChangeListener(this);

		// Pushes the stored notification choice to UiManager at once, so it matches the
		// checkbox before the user touches it.
		applyNotificationSetting();
		
		boolean isAndroidGingerBread = AppUtils.isPhoneNumberRequired(this);
		
		showPhoneEntry = rms.dynamicinfo.isPhoneEntryEnabled();
		
		// Phone entry stays on only when a phone number is required and the caller ID passes
		// isBraroTecNumber. Otherwise the stored flag is cleared too, so it stays off on later
		// visits.
		if(!isAndroidGingerBread || !PhoneUtils.isBraroTecNumber(rms.getCallerID())){
			rms.dynamicinfo.setPhoneEntryEnabled(false);
			showPhoneEntry = false;
		}

		if (showPhoneEntry) {
			findViewById(R.id.l_nativeCallFwd).setVisibility(View.GONE);
			findViewById(R.id.l_phone_entry).setVisibility(View.VISIBLE);
			int defPos = PhoneUtils.getDefaultCountryIndex(this); // guess the default
																	// country
			int cntCode = PhoneUtils.getCountryCode(0);
			int defPosCntCode = defPos;

			// The code defaults to the one at index 0 and the position to the guessed default.
			// A stored country code replaces them.
			if (this.rms.getCountryCode() != null
					&& !"".equals(this.rms.getCountryCode())) {
				cntCode = Integer.parseInt(this.rms.getCountryCode());
				defPosCntCode = this.rms.getCountryCodeIndex();
			}

		    ArrayList<String> ccSpinnerStrings = new ArrayList<String>();
		    ccSpinnerStrings.clear();
			for (int i = 0; i < PhoneUtils.countryNames.length; ++i) {
				ccSpinnerStrings.add(PhoneUtils.countryNames[i]);
			}
			try {
				// A stored index of -1 means the index is resolved from the code. An index outside
				// countryNames, or an exception here, keeps the guessed default position.
				if (-1 == defPosCntCode)
					defPosCntCode = PhoneUtils.getCountryIndexByCode(cntCode);
				if( defPosCntCode >= 0 && defPosCntCode < PhoneUtils.countryNames.length ) defPos = defPosCntCode;
			} catch (Exception e) { }
			// prep the spinner

			ArrayAdapter<String> adapterCountry = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item,
					ccSpinnerStrings);
			adapterCountry
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			Spinner s = (Spinner) findViewById(R.id.spinner_country_code);
			s.setAdapter(adapterCountry);
			s.setSelection(defPos);
			s.setOnItemSelectedListener(this);
			// The label reads "+" code " -", e.g. code 44 gives "+44 -".
			if (-1 != s.getSelectedItemPosition()) {
				String strCntCode = Integer.toString(PhoneUtils
						.getCountryCode(s.getSelectedItemPosition()));
				TextView tv = (TextView) findViewById(R.id.editText_country_code);
				tv.setText("+" + strCntCode + " -");
			}
		}
	}
	
	@Override
	public void onPostResume()
	{
		super.onPostResume();	
		// ConfigurationRunnable runs 100 ms after the resume completes.
		handler.postDelayed(new ConfigurationRunnable(this), 100);
	}
	
	@Override
	public void onBackPressed() {
		// Back sends the whole task to the background instead of finishing this screen.
		moveTaskToBack(true);
	}

	private void getActionBarHelper(){
		// Close the keyboard
		try {
			EditText et = (EditText) findViewById(R.id.editText_phoneNumber);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
		} catch (Exception ex) {
		}
	}
	
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Both checkbox settings are stored before the number is validated, so they persist even
		// when validation keeps the screen open.
		if (v.equals(saveButton)) {
			// Save the native call and SMS setting
			rms.integrateNativeCallAndSMS(nativeCallCheckBox.isChecked());

			// Save the notification icon setting
			rms.setShowNotificationIcon(notificationCheckBox.isChecked());
			UiManager.getInstance().setNotificationOptions(true, notificationCheckBox.isChecked());

			AppUtils.setNativeIntegrated(getApplicationContext(), nativeCallCheckBox.isChecked());
			
			// Configuration finishes only on true. False means the input was rejected or a number
			// verification was started.
			if (validatePhoneNumber()) {
				ConfigurationScreen.finishConfiguration();
			}

		} else if ( v.getId() == R.id.InviteFriendsButton ) {
			UiManager.getInstance().handleEvent(25);
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		
		TextView tv = (TextView) this.findViewById(R.id.editText_phoneNum_titlebar);
		tv.setText("+" + this.rms.getCallerID());
	}
	
	
	/**
	 * apply the notification setting
	 */
	private void applyNotificationSetting() {
		boolean rememberMe = ((CheckBox)findViewById(R.id.notificationCheckBox)).isChecked();
	
		UiManager.getInstance().setNotificationOptions(true, rememberMe);
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch(buttonView.getId() ) {
		case R.id.notificationCheckBox:
			applyNotificationSetting();
			break;
		}
	}
	
	/**
	 * Returns true when phone entry is hidden, the number equals the current caller ID, or the
	 * field is blank and no number is required. The checked value is the country code digits
	 * followed by the stripped input.
	 */
	private boolean validatePhoneNumber() {
		boolean returnValue = true;
		// perform checks only when needed
		if (showPhoneEntry) {
			
			// test phone number
			Spinner s = (Spinner) findViewById(R.id.spinner_country_code);
			EditText et = (EditText) findViewById(R.id.editText_phoneNumber);
			String strCntCode = "";
			if (-1 != s.getSelectedItemPosition()) {
				strCntCode = Integer.toString(PhoneUtils.getCountryCode(s.getSelectedItemPosition()));
			}

			if (et.getText().toString().compareTo("") != 0) {

				// validate the number
				String strVerify = PhoneUtils.validateNumber(strCntCode + PhoneUtils.cleanNumber(et.getText().toString().trim(), true, true));

				if (strVerify != null && strVerify.compareTo("") != 0) {
					
					// phone number is valid
										
					if (rms.getCallerID().compareTo(strVerify) == 0) {
						// user hasn't changed the caller ID, no need to proceed any further
						returnValue = true;
					} else {
						// Verification runs through UiManager with this task. Returning false
						// keeps the screen from finishing here.
						NumberVerifyTask nvt = new NumberVerifyTask(this, strVerify);
						UiManager.getInstance().verifyNumber(strVerify, nvt);
						returnValue = false;
					}
				} else {
					// phone number is invalid
					Toast.makeText(this, "Please enter a valid phone number",
							Toast.LENGTH_LONG).show();
					returnValue = false;
				}

				

			} else {
				// phone number is blank
				if( !AppUtils.isPhoneNumberRequired(this) ) {
					returnValue = true;
				} else {
					// pop alert
					UiManager.getInstance().showAlert("Missing Phone Number",
						"You have not entered your phone number.", false, false);
					returnValue = false;
				}
			}			
		}
		return returnValue;
	}
	
	static void finishConfiguration() {
		UiManager.getInstance().handleEvent(6);	
	}

	@Override
	public void onItemSelected(AdapterView parent, View v, int position, long id) {
		// Uses the same label format as onCreate, so the prefix follows every spinner change.
		if (-1 != position) {
			String strCntCode = Integer.toString(PhoneUtils.getCountryCode(position));
			TextView tv = (TextView) this.findViewById(R.id.editText_country_code);
			tv.setText("+" + strCntCode + " -");
		}

	}

	@Override
	public void onNothingSelected(AdapterView arg0) {
	}
	

	/** Hides the keyboard once the screen has settled. */
	static class ConfigurationRunnable implements Runnable {
		final ConfigurationScreen screen;

		ConfigurationRunnable(ConfigurationScreen screen) {
			this.screen = screen;
		}

		public void run() {
			screen.getActionBarHelper();
		}
	}

	/** The engine verified the typed number: keep it as caller id and finish the setup. */
	static class NumberVerifyTask implements Runnable {
		final ConfigurationScreen screen;
		final String number;

		NumberVerifyTask(ConfigurationScreen screen, String number) {
			this.screen = screen;
			this.number = number;
		}

		public void run() {
			screen.rms.setCallerID(number);
			finishConfiguration();
		}
	}
}
