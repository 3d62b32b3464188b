package com.brarotec.android;

import android.os.Bundle;

import com.brarotec.android.service.ServiceHelper;

/**
 * Static front of the older screens for account and call settings; each call goes to the
 * engine through the application's ApiClient or, for random calls, straight to BraroTecServices.
 */
public class CallSettingsHelper {

    private static ApiClient api() {
        return ((BraroTec) StateHolder.getAppContext()).getApiClient();
    }

    /**
     * Signs in with the email and password (an empty password asks the engine whether the
     * account exists); a new address lets the engine suggest a corrected one.
     */
    public static void login(String email, String name, String password, boolean interactive, boolean newEmail) {
        api().login(email, name, password, newEmail);
    }

    public static void resetPassword(int code, String email, String password) {
        api().resetPassword(code, email, password);
    }

    public static void setAudioMode(int mode) {
        api().setAudioMode(mode);
    }

    /** Random calls are the engine's "chit chat" option. */
    public static void setRandomCallsEnabled(boolean enabled) {
        Bundle params = new Bundle();
        params.putShort("enable", (short) (enabled ? 1 : 0));
        ServiceHelper helper = StateHolder.getServiceHelper();
        if (helper != null) {
            helper.execute(259, params);
        }
    }

    /** Ends the engine session after a logout. */
    public static void reset() {
        api().reset();
    }

    private static android.os.Handler ratesHandler = null;

    /** Asks the engine for the rates of the numbers (op 17); the handler gets the answer. */
    public static void getRates(long[] numbers, android.os.Handler handler) {
        ratesHandler = handler;
        Bundle params = new Bundle();
        params.putLongArray("phones", numbers);
        params.putInt("count", numbers.length);
        ServiceHelper helper = StateHolder.getServiceHelper();
        if (helper != null) {
            helper.execute(17, params);
        }
    }

    /** Cancels the pending request of the op (the rates screen closes). */
    public static void release(short op) {
        ratesHandler = null;
        api().release(op);
    }

    /** The engine answered the rates request (JNIToJavaInterface): message what = result, obj = rates. */
    public static void onRates(int result, byte[] rates) {
        android.os.Handler handler = ratesHandler;
        if (handler != null) {
            handler.obtainMessage(result, rates).sendToTarget();
        }
    }
}
