package com.brarotec.android;

import android.content.Context;

import com.brarotec.android.voipcall.CallController;

/**
 * Run-time state of the older version that is not saved (BraroTecRMS.dynamicinfo): session,
 * maintenance, the running call's controller, caller-id verification and SMS token flags.
 */
public class DynamicInfo {

    private Context context = null;
    private boolean maintenance = false;
    private boolean sessionActive = false;
    private boolean smsIdle = true;
    private CallController callController = null;
    private boolean callEnded = true;
    private boolean verifyCallerIdRequired = false;
    private boolean pushEnabled = true;
    private boolean canSendTokenSms = true;
    private boolean phoneEntryEnabled = true;
    private boolean forceLogin = false;

    public void init(Context context) {
        this.context = context;
    }

    public void setMaintenance(boolean maintenance) {
        this.maintenance = maintenance;
    }

    /** Marks the engine session as started (login op) or ended (logout op). */
    public void setSessionActive(boolean active) {
        sessionActive = active;
    }

    /** Whether the engine session runs, so network changes are polled. */
    public boolean isSessionActive() {
        return sessionActive;
    }

    /** Whether the engine session runs (the contacts screens' online list). */
    public boolean isEnabled() {
        return sessionActive;
    }

    /** Set false while an SMS op is sent. */
    public void setSmsIdle(boolean idle) {
        smsIdle = idle;
    }

    /** The running call screen's controller; JNIToJavaInterface hands it the call events. */
    public void setCallListener(CallController controller) {
        callController = controller;
        callEnded = (controller == null);
    }

    public CallController getCallController() {
        return callController;
    }

    public void setCallEnded(boolean ended) {
        callEnded = ended;
        if (ended) {
            callController = null;
        }
    }

    public void setVerifyCallerIdRequired(boolean required) {
        verifyCallerIdRequired = required;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public boolean canSendTokenSms() {
        return canSendTokenSms;
    }

    public void setCanSendTokenSms(boolean can) {
        canSendTokenSms = can;
    }

    public boolean isPhoneEntryEnabled() {
        return phoneEntryEnabled;
    }

    public void setPhoneEntryEnabled(boolean enabled) {
        phoneEntryEnabled = enabled;
    }

    public void setForceLogin(boolean force) {
        forceLogin = force;
    }
}
