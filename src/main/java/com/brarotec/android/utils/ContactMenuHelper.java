package com.brarotec.android.utils;

import android.app.Activity;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;

import app.config.UiManager;
import app.util.PhoneUtils;

import com.brarotec.android.ApiClient;
import com.brarotec.android.BraroTecRMS;
import com.brarotec.android.CallActionHelper;
import com.brarotec.android.R;

/**
 * The long-press menu of a contact number in the older screens (contacts, messages): call,
 * message, rates, invite; the online list also shows delete, which its screen handles.
 */
public class ContactMenuHelper {

    /** Adds the number's items; withMessage false leaves out "Send message" (already in a conversation). */
    public static void createContextMenu(Activity activity, ContextMenu menu, MenuInflater inflater, String number,
            BraroTecRMS rms, boolean withMessage) {
        inflater.inflate(R.menu.contact_context, menu);
        menu.findItem(R.id.menu_contact_message).setVisible(withMessage);
        // the app's own numbers are free and online already
        boolean appNumber = PhoneUtils.isBraroTecNumber(number);
        menu.findItem(R.id.menu_contact_rates).setVisible(!appNumber);
        menu.findItem(R.id.menu_contact_invite).setVisible(!appNumber);
    }

    /** Runs the item for the number; false when the item is not one of these. */
    public static boolean handleContextItem(MenuItem item, String number, Activity activity, BraroTecRMS rms, ApiClient api) {
        if (number == null || number.length() == 0) {
            return false;
        }
        int id = item.getItemId();
        if (id == R.id.menu_contact_call) {
            CallActionHelper.call(number, activity);
        } else if (id == R.id.menu_contact_message) {
            CallActionHelper.sendMessage(number, activity);
        } else if (id == R.id.menu_contact_rates) {
            UiManager.getInstance().triggerActionWithData(13, PhoneUtils.normalizeNumber(number, rms.getCountryCode()));
        } else if (id == R.id.menu_contact_invite) {
            CallActionHelper.invite(number, activity, rms, api);
        } else {
            return false;
        }
        return true;
    }
}
