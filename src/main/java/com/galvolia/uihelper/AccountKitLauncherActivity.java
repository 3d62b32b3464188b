/*
 * Runs AccountKit phone-number login and passes the returned access token to the AuthHandler from
 * WelcomeConfig for verification. onCreate opens AccountKit at once, onActivityResult turns its
 * result into a token or null, handleAccessToken calls verifyToken with this activity as callback,
 * and onResult either sets RESULT_OK and finishes or reopens the login screen. The progress
 * dialog, when one is set, is shown before verification and dismissed once onResult arrives.
 */
package com.galvolia.uihelper;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import app.auth.credentials.AuthCallback;
import app.auth.credentials.AuthHandler;
import app.credentials.helper.R;
import app.credentials.WelcomeConfig;

import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitActivityBase;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;

public class AccountKitLauncherActivity extends AppCompatActivity implements AuthCallback {
    /**
     * Tags the AccountKit launch so onActivityResult acts only on that result; being static, it is
     * shared by every instance.
     */
    public static int accountKitRequestCode = 99;
    public ProgressDialog progressDialog = null;

    private void handleAccessToken(String authCode) {
        boolean didFinish = false;
        AuthHandler manager = WelcomeConfig.getAccountKitManager();
        if(null != manager) {
            if(null != progressDialog) {
                progressDialog.show();
            }
            // The verification result arrives later through onResult, which dismisses
            // the dialog shown above.
            didFinish = manager.verifyToken(this, authCode, this);
        }

        // The login screen is reopened here only when no token came back and verifyToken still
        // returned true. If no manager is configured, didFinish stays false and nothing restarts.
        if(authCode == null && didFinish) {
            //Cancelled or unable to verify! Show the verification screen again.
            startAccountKit();
        }
    }

    public void startAccountKit() {
        final Intent intent = new Intent(this, AccountKitActivity.class);

        // Requests phone-number login that returns an access token rather than an authorization
        // code.
        AccountKitConfiguration.AccountKitConfigurationBuilder viewConfig = new AccountKitConfiguration.AccountKitConfigurationBuilder(LoginType.PHONE, AccountKitActivity.ResponseType.TOKEN);
        // The number the verification step hands over, if any, fills AccountKit's phone field.
        viewConfig.setInitialPhoneNumber(getIntent().getStringExtra("phone"));

        intent.putExtra(AccountKitActivityBase.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, viewConfig.build());
        startActivityForResult(intent, accountKitRequestCode);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == accountKitRequestCode) {
            // AccountKit places its result under this extra key; errors and cancellations are both
            // passed on as a null token.
            final AccountKitLoginResult loginResult = (AccountKitLoginResult) intent.getParcelableExtra("account_kit_log_in_result");
            if (loginResult.getError() != null || loginResult.wasCancelled()) {
                handleAccessToken(null);
                return;
            }

            if (loginResult.getAccessToken() != null) {
                handleAccessToken(loginResult.getAccessToken().getToken());
            } else {
                //Handle error also
                handleAccessToken(null);
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accountkitlauncher);

        startAccountKit();
    }

    @Override
    public void onResult(final boolean didFinish, int delay) {
        // Skips a dialog that was never assigned or is already closed.
        if(null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if(didFinish) {
            // Tells the verification step that started this activity that the phone is verified.
            setResult(RESULT_OK);
            // A delay of 0 closes at once, and a positive delay closes after that many
            // milliseconds on this thread's looper. A negative delay leaves the activity open with
            // RESULT_OK already set.
            if(0 == delay)
                finish();
            else if(delay > 0) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        finish();
                    }
                }, delay);
            }
        } else {
            // Verification failed, so the user is sent back to AccountKit to try again.
            startAccountKit();
        }
    }
}
