/*
 * Steps into outgoing calls. A call is handled only when the user is logged in, the version has
 * not expired, the network is sufficient and the cleaned number has at least seven characters. A
 * number ending in "###" has the suffix stripped and is dialled normally. A number ending in "*",
 * or a test-call number, cancels the system call and starts the call in-app without its trailing
 * stars. A number the API check selects cancels the call and opens a contact detail dialog. Every
 * other call is left unchanged.
 */
package app.callaudio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.config.UiManager;
import app.contact.dialog.ContactDetailDialogFragment;
import app.session.SettingsManager;
import app.util.NetworkUtils;
import app.util.PhoneUtils;

import com.brarotec.android.activities.DialogActivity;
import com.brarotec.android.brarotec.BraroTecAPI;

/**
 * Outgoing call receiver will receive the outgoing call & let system know that we
 * are ready to intercept the call
 */
public class OutgoingCallReceiver extends BroadcastReceiver {

    public static final String TAG = "OutgoingCallReceiver";
    /**
     * Dialling with this suffix forces the regular dialer.
     */
    public static final String BYPASS_SUFFIX = "###";
    public static final String STAR_SUFFIX = "*";

    @Override
    public void onReceive (Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        // Each check returns without touching result data, so the system places the call
        // unchanged.
        if (!SettingsManager.isLoggedIn()) {
            return;
        }

        if (SettingsManager.isVersionExpired()) {
            return;
        }

        String action = intent.getAction ();
        if (!action.equals (Intent.ACTION_NEW_OUTGOING_CALL)) {
            return;
        }

        if (!NetworkUtils.hasSufficientNetwork (null)) {
            return;
        }

        Bundle extras = intent.getExtras ();

        String phoneNumber = intent.getStringExtra (Intent.EXTRA_PHONE_NUMBER);

        // Both cleanNumber flags are set; numbers shorter than seven characters after cleaning are
        // left to the system.
        if (PhoneUtils.cleanNumber(phoneNumber, true, true).length() < 7) {
            return;
        }

        intent.getStringExtra ("android.phone.extra.ORIGINAL_URI");

        // For example "5551234###" becomes "5551234", the extras are rewritten with it, and it
        // becomes the number the system dials.
        if (phoneNumber.endsWith(BYPASS_SUFFIX)) {
            // Strip the suffix and let the call go through the regular dialer
            phoneNumber = phoneNumber.substring(0, phoneNumber.length() - BYPASS_SUFFIX.length());
            intent.removeExtra(Intent.EXTRA_PHONE_NUMBER);
            intent.removeExtra("android.phone.extra.ORIGINAL_URI");
            intent.putExtra(Intent.EXTRA_PHONE_NUMBER, phoneNumber);
            intent.putExtra("android.phone.extra.ORIGINAL_URI", "tel:" + Uri.encode(phoneNumber));

            // The result data is the number the system goes on to dial.
            setResultData(phoneNumber);
        }
        else if ( (phoneNumber.endsWith(STAR_SUFFIX)) || (SettingsManager.isTestCallNumber(phoneNumber))) {
            intent.removeExtra(Intent.EXTRA_PHONE_NUMBER);
            intent.removeExtra("android.phone.extra.ORIGINAL_URI");
            // Null result data cancels the system call so the app can place it instead.
            setResultData(null);
            // Removes every trailing star, so "5551234**" becomes "5551234".
            while (phoneNumber.endsWith(STAR_SUFFIX)) {
                phoneNumber = phoneNumber.substring(0, phoneNumber.length() - STAR_SUFFIX.length());
            }
            UiManager.getInstance().startCallWithIntent(context, intent, phoneNumber);
        } else if (BraroTecAPI.shouldHandledByBraroTec(phoneNumber)) {
            intent.removeExtra(Intent.EXTRA_PHONE_NUMBER);
            intent.removeExtra("android.phone.extra.ORIGINAL_URI");
            setResultData(null);

            // The same intent is reused to open DialogActivity; the new-task flag is needed
            // because the activity is started from a receiver context.
            intent.setClass(context, DialogActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // These extras tell DialogActivity which fragment to build and pass the number,
            // marking the call as intercepted.
            extras.putString("genFragmentClass", ContactDetailDialogFragment.class.getName());
            extras.putString("number", phoneNumber);
            extras.putBoolean("intercept", true);
            extras.putBoolean("genDialog", true);
            intent.putExtras(extras);
            context.startActivity(intent);
        }
    }
}
