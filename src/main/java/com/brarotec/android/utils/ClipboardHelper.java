package com.brarotec.android.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

/** Copies a message's text to the clipboard (the conversation screen's "Copy"). */
public class ClipboardHelper {

    private final Activity activity;

    public ClipboardHelper(Activity activity) {
        this.activity = activity;
    }

    public void copyText(String text) {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("message", text));
        Toast.makeText(activity, "Copied", Toast.LENGTH_SHORT).show();
    }
}
