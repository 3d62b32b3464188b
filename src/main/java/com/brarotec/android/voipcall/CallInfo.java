package com.brarotec.android.voipcall;

import java.io.Serializable;

/**
 * An incoming call as set up by BraroTecServices (op 262), handed to the call screen in the
 * "callstruct" extra.
 */
public class CallInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public final int callId;
    public final short rxCodec;
    public final short txCodec;
    public final String callerId;
    public final String callerName;

    public CallInfo(int callId, short rxCodec, short txCodec, String callerId, String callerName) {
        this.callId = callId;
        this.rxCodec = rxCodec;
        this.txCodec = txCodec;
        this.callerId = callerId;
        this.callerName = callerName;
    }
}
