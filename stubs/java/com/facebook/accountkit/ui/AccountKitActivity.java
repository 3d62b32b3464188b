// Stand-in for Facebook AccountKit's phone login screen (sign-in service, not rebuilt): asks for
// the phone number (filled with the configuration's initial number) and returns a login result
// whose access token is that number; back returns a cancelled result. No code is sent and nothing
// leaves the device.
package com.facebook.accountkit.ui;

import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.facebook.accountkit.AccountKitLoginResult;

public class AccountKitActivity extends AccountKitActivityBase {
    public enum ResponseType {
        CODE,
        TOKEN
    }

    private static final String RESULT_KEY = "account_kit_log_in_result";
    public EditText phoneText;
    public Button verifyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        phoneText = new EditText(this);
        phoneText.setHint("Phone number");
        phoneText.setInputType(InputType.TYPE_CLASS_PHONE);
        AccountKitConfiguration config = (AccountKitConfiguration) getIntent().getSerializableExtra(ACCOUNT_KIT_ACTIVITY_CONFIGURATION);
        if (config != null) phoneText.setText(config.initialPhoneNumber);
        verifyButton = new Button(this);
        verifyButton.setText("Verify");
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = PhoneNumberUtils.stripSeparators(phoneText.getText().toString());
                if (number == null || number.length() == 0) {
                    phoneText.setError("Enter your phone number");
                    return;
                }
                finishWith(RESULT_OK, new AccountKitLoginResult(number, null, false));
            }
        });
        layout.addView(phoneText);
        layout.addView(verifyButton);
        setContentView(layout);
    }

    @Override
    public void onBackPressed() {
        finishWith(RESULT_CANCELED, new AccountKitLoginResult(null, null, true));
    }

    private void finishWith(int resultCode, AccountKitLoginResult result) {
        setResult(resultCode, new Intent().putExtra(RESULT_KEY, result));
        finish();
    }
}
