/*
 * Tells the user whether an account already exists, judged by the stored email, and then closes at
 * once. The progress-dialog helpers below show and dismiss dialog 0, and cancelling that dialog
 * also finishes the activity.
 */
package com.brarotec.android.contactsync.authenticator;

import android.accounts.AccountAuthenticatorActivity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.brarotec.android.R;
import com.brarotec.android.BraroTec;

/**
 * Activity which displays login screen to the user.
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity {
  
  /** The Intent flag to confirm credentials. */
  public static final String KEY_CONFIRM_CREDENTIALS = "confirmCredentials";

  /** The Intent extra to store password. */
  public static final String KEY_PASSWORD = "password";

  /** The Intent extra to store username. */
  public static final String KEY_USERNAME = "username";

  /** The Intent extra to store the auth token type. */
  public static final String KEY_AUTH_TOKEN_TYPE = "authtokenType";

  private static final String TAG = "AuthenticatorActivity";

  protected boolean dialogPending = false;

  /**
   * {@inheritDoc}
   */
  @Override
  public void onCreate(Bundle icicle) {
    Log.i(TAG, "onCreate(" + icicle + ")");
    super.onCreate(icicle);
    // Stays empty if reading the stored email throws, which leads to the second message.
    String email = "";
    try {
    	email = ((BraroTec)this.getApplication()).getRms().getEmail();
    } catch (Exception e) {
    	
    }

    if (email.length() > 0) {
    	Toast.makeText(this.getApplication(), "Account already exists", Toast.LENGTH_LONG).show();
    } else {
    	Toast.makeText(this.getApplication(), "Start BraroTec application and login to create an account", Toast.LENGTH_LONG).show();
    }
    // Finishes in every case, so no login screen is ever shown.
    finish();
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    final ProgressDialog dialog = new ProgressDialog(this);
    dialog.setMessage(getText(R.string.ui_activity_authenticating));
    dialog.setIndeterminate(true);
    dialog.setCancelable(true);
    // Cancelling the dialog, for example with the back key, closes the whole activity.
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

		public void onCancel(DialogInterface dialog) {
			finish();
		}
    });
    return dialog;
  }


    private CharSequence getStatusText()
    {
        getString(2131230722);
        return "";
    }

    private static void doNothing() {
    }

    private void finishConfirmCredentials() {
    Log.i(TAG, "finishConfirmCredentials()");
    finish();
  }

  private void finishLogin() {
    Log.i(TAG, "finishLogin()");
    finish();
  }

  private void hideProgressDialog() {
	    // dismissDialog needs showDialog(0) to have created the dialog earlier in this activity.
	    dismissDialog(0);
  }

  private void onAuthenticationResult(boolean result) {
    Log.i(TAG, "onAuthenticationResult(" + result + ")");
    // Logs the result and closes the progress dialog; the result does not change what happens
    // next.
    dismissDialog(0);
  }

  private void showProgressDialog() {
	showDialog(0);
  }
}
