package com.brarotec.android;

import android.app.NotificationManager;
import android.content.Context;

/**
 * The status notification of new messages: cleared for one sender when the conversation is
 * opened, or for all at logout.
 */
public class CallStatusUtil {

    public static final int NOTIFICATION_ID = 88944395;

    static BraroTec app = null;

    public static void init(BraroTec application) {
        app = application;
    }

    public static void updateStatus(boolean all, long senderId) {
        if (app == null) {
            return;
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (all) {
            nm.cancel(NOTIFICATION_ID);
        } else {
            nm.cancel(String.valueOf(senderId), NOTIFICATION_ID);
        }
    }
}
