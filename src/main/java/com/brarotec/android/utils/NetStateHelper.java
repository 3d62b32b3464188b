package com.brarotec.android.utils;

/**
 * Holds the connection type seen when BraroTecServices started.
 */
public class NetStateHelper {

    public final int startConnectionType;

    public NetStateHelper() {
        startConnectionType = CallbackRegistry.getConnectionType();
    }
}
