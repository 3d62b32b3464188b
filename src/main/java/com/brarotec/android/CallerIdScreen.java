package com.brarotec.android;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.config.UiManager;
import app.util.PhoneUtils;

/**
 * OptionsScreen's caller id screen: the number gets a code from the engine (op 7), the code
 * entered (op 8) or received by SMS (op 66) verifies it; then the number is kept as caller id and
 * the screen returns result 1.
 */
public class CallerIdScreen extends BraroTecBaseUiActivity implements View.OnClickListener,
        UiManager.ApiResponseListener {

    private String number = "";
    private boolean codeSent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setScreenId(9);
        setContentView(R.layout.caller_id_screen);
        ((Button) findViewById(R.id.callerid_button)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (!codeSent) {
            number = PhoneUtils.validateNumber(((EditText) findViewById(R.id.callerid_number)).getText().toString());
            if (number.length() == 0) {
                Toast.makeText(this, "Please enter a valid phone number", Toast.LENGTH_LONG).show();
                return;
            }
            dataStore.setCallerId(Long.parseLong(number));
        } else {
            String code = ((EditText) findViewById(R.id.callerid_code)).getText().toString().trim();
            try {
                dataStore.verifyCallerId(Integer.parseInt(code));
            } catch (NumberFormatException e) {
                Toast.makeText(this, "Please enter the code you have received", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onApiResponse(int op, int result, int subresult) {
        if (op == ApiClient.OP_SET_CALLER_ID) {
            if (result == 0) {
                codeSent = true;
                findViewById(R.id.callerid_code).setVisibility(View.VISIBLE);
                ((Button) findViewById(R.id.callerid_button)).setText(R.string.callerid_verify);
            } else {
                Toast.makeText(this, "This number cannot be used as caller ID", Toast.LENGTH_LONG).show();
            }
        } else if (op == ApiClient.OP_VERIFY_CALLER_ID || op == ApiClient.OP_SMS_TOKEN) {
            if (result == 0) {
                rms.setCallerID(number);
                setResult(1);
                finish();
            } else {
                Toast.makeText(this, "Verification failed, please check the code", Toast.LENGTH_LONG).show();
            }
        }
    }
}
