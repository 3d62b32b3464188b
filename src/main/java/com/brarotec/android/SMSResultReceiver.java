/*
 * Receives the keyboard result that BraroTecSMSScreen.onTouch passes to showSoftInput. For codes 2
 * and 3 (InputMethodManager's RESULT_SHOWN and RESULT_HIDDEN) it asks the screen's handler to
 * scroll the list to its last row 100 ms later.
 */
package com.brarotec.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;

class SMSResultReceiver extends ResultReceiver {
    final BraroTecSMSScreen screen;

    public SMSResultReceiver(final BraroTecSMSScreen smsScreen, final Handler handler) {
        super(handler);
        screen = smsScreen;
    }

    @Override
    protected void onReceiveResult(final int resultCode, final Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        if ((2 == resultCode) || (3 == resultCode)) {
            // delay a bit to allow layout resize
            final Message msg = new Message();
            msg.what = 4;
            msg.arg1 = -1;
            screen.handler.sendMessageDelayed(msg, 100);
        }
    }
}
