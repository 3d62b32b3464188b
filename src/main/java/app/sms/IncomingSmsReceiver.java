/*
 * Receives incoming SMS broadcasts and joins the message parts into one trimmed body. It goes on
 * only when the session has a cookie and a code was sent. Messages whose text lacks the keyword,
 * in any letter case, are dropped. The sender loses a leading plus before sender and text go to
 * the static callback, or to BraroTecAPI when no callback is installed.
 */
package app.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import app.session.SettingsManager;

import com.brarotec.android.brarotec.BraroTecAPI;

public class IncomingSmsReceiver extends BroadcastReceiver {
    public static final String TAG = "IncomingSMSReceiver";
    public static boolean registered = false;

    public interface SmsListener {
        void onSms(String sender, String message);
    }

    public static SmsListener callback = null;

    /**
     * Installs a new callback and returns the one it replaces, so a caller can restore the earlier
     * listener afterwards; passing null sends messages back to BraroTecAPI.
     */
    public static SmsListener swapCallback(SmsListener cb) {
        SmsListener previous = IncomingSmsReceiver.callback;
        IncomingSmsReceiver.callback = cb;
        return previous;
    }

    public String sender = "";

    public Handler handler = new Handler();

    @Override
    public void onReceive(final Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }

        // Both session values must be present; otherwise no code is awaited and the broadcast is
        // ignored before any parsing.
        if (TextUtils.isEmpty(SettingsManager.getCookie())
                || TextUtils.isEmpty(SettingsManager.getLastCodeSentTo())) {
            return;
        }

        SmsMessage sms;
        SmsMessage[] parts = null;
        String incomingNumber, message;
        try {
            sms = null;
            // API 19 and later parse the intent with the platform helper; any failure there leaves
            // sms null and falls through to building parts from the raw pdus extra.
            if (Build.VERSION.SDK_INT >= 19) {
                try {
                    parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
                    sms = parts[0];
                } catch (Exception e) {
                }
            }
            if (sms == null) {
                Object[] pdus = (Object[]) bundle.get("pdus");
                parts = new SmsMessage[pdus.length];
                for (int i = 0; i < pdus.length; i++) {
                    parts[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                }
                sms = parts[0];
            }
            incomingNumber = sms.getOriginatingAddress();
            StringBuilder body = new StringBuilder();
            // A long message arrives as several parts; each part's body is appended in order,
            // while the sender is taken from the first part only.
            for (SmsMessage part : parts) {
                body.append(part.getMessageBody());
            }
            message = body.toString().trim();
        } catch (Exception e) {
            return;
        }

        if (TextUtils.isEmpty(incomingNumber) || TextUtils.isEmpty(message)) {
            return;
        }

        if (!message.toLowerCase().contains("brarotec")) {
            return;
        }

        // A sender such as "+15550100" is passed on as "15550100".
        if (incomingNumber.startsWith("+")) {
            incomingNumber = incomingNumber.substring(1);
        }

        if (callback != null) {
            callback.onSms(incomingNumber, message);
        } else {
            BraroTecAPI.getInstance().on_sms(incomingNumber, message, null);
        }
    }
}
