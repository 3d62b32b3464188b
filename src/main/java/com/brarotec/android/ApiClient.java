package com.brarotec.android;

import android.os.Bundle;
import android.os.Handler;

import com.android.vending.billing.PurchaseStore;
import com.brarotec.android.service.ServiceHelper;

/**
 * The older version's API front (BraroTec.getApiClient(), the screens' "dataStore"): each request
 * becomes an operation of BraroTecServices, sent through ServiceHelper; the engine's answers come
 * back through JNIToJavaInterface.
 */
public class ApiClient {

    public static final int OP_LOGIN = 1;
    public static final int OP_SET_CALLER_ID = 7;
    public static final int OP_VERIFY_CALLER_ID = 8;
    public static final int OP_GET_CREDITS = 10;
    public static final int OP_RESET_PASSWORD = 14;
    public static final int OP_DEL_CONTACTS = 52;
    public static final int OP_SMS_TOKEN = 66;
    public static final int OP_CANCEL = 103;
    public static final int OP_ANSWER = 258;
    public static final int OP_LOGOUT = 260;
    public static final int OP_NETWORK_REFRESH = 261;
    public static final int OP_AUDIO_MODE = 265;
    public static final int OP_MUTE = 266;

    private final BraroTecRMS rms;
    private final BraroTec app;

    public ApiClient(BraroTecRMS rms, BraroTec app) {
        this.rms = rms;
        this.app = app;
    }

    private void send(int op, Bundle params) {
        ServiceHelper helper = StateHolder.getServiceHelper();
        if (helper != null) {
            helper.execute(op, params);
        }
    }

    /** Signs in: the service hands the credentials to the engine (op 1). */
    public void login(String email, String name, String password, boolean newEmail) {
        Bundle params = new Bundle();
        params.putString("email", email);
        params.putString("name", name);
        params.putString("password", password);
        params.putByteArray("cookie", rms.getCookieB());
        params.putInt("uid", rms.getUID());
        params.putShort("enableemailsuggestion", (short) (newEmail ? 1 : 0));
        send(OP_LOGIN, params);
    }

    /** The engine's network came up: the service reads the network again. */
    public void onNetworkUp() {
        send(OP_NETWORK_REFRESH, null);
    }

    /** Hands the engine a caller-id token received by SMS from the given number. */
    public void submitSMSToken(String token, String number) {
        Bundle params = new Bundle();
        params.putString("token", token);
        params.putLong("phone", Long.parseLong(number));
        send(OP_SMS_TOKEN, params);
    }

    /** Asks the engine to send a code to the number that is to become the caller id (op 7). */
    public void setCallerId(long phone) {
        Bundle params = new Bundle();
        params.putLong("phone", phone);
        send(OP_SET_CALLER_ID, params);
    }

    /** Hands the engine the code received for the caller id (op 8). */
    public void verifyCallerId(int code) {
        Bundle params = new Bundle();
        params.putInt("code", code);
        send(OP_VERIFY_CALLER_ID, params);
    }

    /** Answers (1) or rejects (0) the incoming call. */
    public void setCallStatus(short accept) {
        Bundle params = new Bundle();
        params.putShort("accept", accept);
        send(OP_ANSWER, params);
    }

    public void setMute(boolean mute) {
        Bundle params = new Bundle();
        params.putShort("mute", (short) (mute ? 1 : 0));
        send(OP_MUTE, params);
    }

    public void setAudioMode(int mode) {
        Bundle params = new Bundle();
        params.putInt("audiomode", mode);
        send(OP_AUDIO_MODE, params);
    }

    public void removeContacts(long[] phones) {
        Bundle params = new Bundle();
        params.putLongArray("phones", phones);
        params.putInt("count", phones.length);
        send(OP_DEL_CONTACTS, params);
    }

    private Handler purchasesHandler = null;
    private int purchases = 0;

    /**
     * Asks the billing stand-in for the purchases and the engine for the credits; once the engine
     * answers (onCredits), the handler gets message 0 with the number of purchases found.
     */
    public void refreshPurchases(Handler handler) {
        purchases = PurchaseStore.getPurchases(app).size();
        purchasesHandler = handler;
        send(OP_GET_CREDITS, null);
    }

    /** The engine answered the credits request (JNIToJavaInterface). */
    public void onCredits() {
        Handler handler = purchasesHandler;
        purchasesHandler = null;
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(0, purchases, 0));
        }
    }

    /** Cancels the pending engine request of the given op. */
    public void release(short op) {
        Bundle params = new Bundle();
        params.putShort("op", op);
        send(OP_CANCEL, params);
    }

    /** Code 0 asks for a reset code by email; a code above 0 sets the new password. */
    public void resetPassword(int code, String email, String password) {
        Bundle params = new Bundle();
        params.putInt("code", code);
        params.putString("useremail", email);
        params.putString("password", password);
        send(OP_RESET_PASSWORD, params);
    }

    /** Ends the engine session (logout op). */
    public void reset() {
        send(OP_LOGOUT, null);
    }
}
