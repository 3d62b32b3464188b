package com.brarotec.android.utils;

/**
 * Told by CallbackRegistry about network and location changes (BraroTecServices).
 */
public interface NetworkListener {
    void updateNetwork(boolean networkAvailable, short type, String name, String gateway);

    void onLocationUpdate(short status, short isKnownLocation, short latitude, short longitude,
            float latitudeReference, float longitudeReference, float dAreaCodeRef);

    void onNetworkRefresh();

    void onGcmRefresh(boolean connectionPresent, boolean isLockScreen);
}
