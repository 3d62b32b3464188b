package com.brarotec.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

import app.config.UiManager;
import app.util.PhoneUtils;

import com.brarotec.android.voipcall.BraroTecVoIPCallScreen;

/**
 * Places calls and messages for the older screens (dial, call, message, invite, share). BraroTec
 * hands it the application at start. Calls go to the call screen, which runs them through
 * BraroTecServices; messages open the conversation screen.
 */
public class CallActionHelper {

    static BraroTec app = null;

    public static void init(BraroTec application) {
        app = application;
    }

    /** Opens the call screen for the number; it places the call through the old service. */
    public static void call(String number, Context context) {
        if (number == null || number.trim().length() == 0) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number.trim(), null));
        intent.setClass(context, BraroTecVoIPCallScreen.class);
        intent.putExtra("paidcall", true);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void dial(String number, Activity activity) {
        call(number, activity);
    }

    public static void placeCall(String number, Activity activity) {
        call(number, activity);
    }

    public static void placeCall(String number, Activity activity, BraroTecRMS rms, ApiClient api) {
        call(number, activity);
    }

    /** Adds the number to the phone's contacts (the contact editor). */
    public static void addNumber(String number, String name, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        if (name != null && name.length() > 0) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        }
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /** Call, message or rates for the number. */
    public static void showDialOptions(final String number, final Activity activity, BraroTecRMS rms, ApiClient api) {
        String[] items = {"Call", "Send message", "Call rates"};
        new AlertDialog.Builder(activity).setTitle(number).setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    call(number, activity);
                } else if (which == 1) {
                    sendMessage(number, activity);
                } else {
                    UiManager.getInstance().triggerActionWithData(13, PhoneUtils.normalizeNumber(number, rms.getCountryCode()));
                }
            }
        }).show();
    }

    /** Sends the number in a message. */
    public static void sendNumber(String number, Activity activity) {
        composeMessage("", number, activity);
    }

    public static void sendMessage(String number, Activity activity) {
        composeMessage(number, "", activity);
    }

    /**
     * Opens the conversation with the number (or group "g&lt;name&gt;"), the text prefilled; an
     * empty number starts a new message.
     */
    public static void composeMessage(String number, String text, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", (number == null) ? "" : number, null));
        // by name, like UiManager's screen ids, so the application does not load the screen
        intent.setClassName(activity, "com.brarotec.android.BraroTecSMSScreen");
        if (text != null && text.length() > 0) {
            intent.putExtra("message", text);
        }
        activity.startActivity(intent);
    }

    /** Invites the number by SMS. */
    public static void invite(String number, Activity activity, BraroTecRMS rms, ApiClient api) {
        UiManager.getInstance().sendInvites(new String[] {number});
    }

    /** Shares the number (and text) with another app. */
    public static void share(String number, String text, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, (text == null || text.length() == 0) ? number : text + " " + number);
        activity.startActivity(Intent.createChooser(intent, "Share"));
    }
}
