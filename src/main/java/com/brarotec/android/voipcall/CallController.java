package com.brarotec.android.voipcall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import app.audio.CallStatusCodes;

import com.brarotec.android.ApiClient;
import com.brarotec.android.StateHolder;
import com.brarotec.android.service.ServiceHelper;

/**
 * Runs the call of the call screen against BraroTecServices; JNIToJavaInterface hands it the
 * engine's call events through DynamicInfo.getCallController().
 */
public class CallController {

    private final ApiClient api;
    private final Activity screen;
    public byte callStatus = 0;
    public int quality = 0;

    public CallController(ApiClient api, Activity screen) {
        this.api = api;
        this.screen = screen;
    }

    /**
     * The engine refused the call (no credits, invalid destination): hang it up. The screen closes
     * on the refusal's call status, which shows the reason (updateCallStatus).
     */
    public void abortCall() {
        ServiceHelper helper = StateHolder.getServiceHelper();
        if (helper != null) {
            helper.execute(257, new Bundle());
        }
    }

    public void showCallError(final String message) {
        screen.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(screen, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Places the call through the service (op 256); the engine's statuses come to updateCallStatus. */
    public void startCall(long number, String name, boolean paid) {
        Bundle params = new Bundle();
        params.putLong("phone", number);
        params.putByte("paid", (byte) (paid ? 1 : 0));
        send(256, params);
        showStatus(STATUS_ACK);
    }

    /** The incoming call was answered; the service tells the engine (setCallStatus). */
    public void answerCall(CallInfo info) {
        incoming = info;
        showStatus(STATUS_ACK);
    }

    /** The user ended the call: the service hangs it up (op 257); a call the engine ended needs nothing. */
    public void endCall(boolean remote) {
        if (!remote && !ended) {
            send(257, new Bundle());
        }
        ended = true;
    }

    public static final byte STATUS_ACK = 1, STATUS_RINGING = 3, STATUS_ANSWER = 5, STATUS_ENDED = 64;

    /**
     * The engine's call status: 1 connecting, 3 ringing, 5 connected; 64 and above end the call
     * (64 ended after talking, 65 cancelled), which closes the screen. A refusal or failure (no
     * credits, invalid number, error, busy...) is handed to the screen with its reason, which it
     * shows until it closes 10 s later.
     */
    public void updateCallStatus(byte status, int callerId, int quality) {
        this.callStatus = status;
        this.quality = quality;
        int code = status & 0xff;
        if (code >= STATUS_ENDED) {
            ended = true;
            String reason = (code > CallStatusCodes.CANCELED) ? CallStatusCodes.describeStatus(code) : null;
            if (reason != null) {
                screen.startActivity(new Intent(screen, screen.getClass())
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        .putExtra(BraroTecVoIPCallScreen.STATUS_MESSAGE_EXTRA, reason)
                        .putExtra(BraroTecVoIPCallScreen.ERROR_CODE_EXTRA, code));
            }
            android.os.Handler handler = BraroTecVoIPCallScreen.callHandler;
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(0, 1, (reason != null) ? 1 : 0));
            }
        } else {
            showStatus(code);
        }
    }

    private void showStatus(final int code) {
        if (!(screen instanceof BraroTecVoIPCallScreen)) {
            return;
        }
        final BraroTecVoIPCallScreen callScreen = (BraroTecVoIPCallScreen) screen;
        if (code == STATUS_ANSWER && callScreen.callStartTime == 0) {
            callScreen.callStartTime = System.currentTimeMillis();
            callScreen.refreshDisplay();
        }
        callScreen.updateCallState(code);
    }

    private void send(int op, Bundle params) {
        ServiceHelper helper = StateHolder.getServiceHelper();
        if (helper != null) {
            helper.execute(op, params);
        }
    }

    CallInfo incoming = null;
    boolean ended = false;
}
