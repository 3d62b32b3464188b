package com.brarotec.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.brarotec.android.BraroTec;

/**
 * Watches the connectivity for BraroTecServices (its NetworkListener) and holds the call screen's
 * CallEventListener and the caller-id token flags.
 */
public class CallbackRegistry extends BroadcastReceiver {

    private static Context appContext = null;
    private static NetworkListener networkListener = null;
    private static CallEventListener callListener = null;
    private static boolean tokenReceived = false;
    private static boolean tokenVerified = false;

    public CallbackRegistry(BraroTec app) {
        appContext = app;
        app.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        notifyNetwork(context, false);
    }

    /** Stops watching. */
    public void unregister() {
        try {
            appContext.unregisterReceiver(this);
        } catch (Exception e) {
        }
    }

    public static void setNetworkListener(NetworkListener listener) {
        networkListener = listener;
    }

    public static void setListener(CallEventListener listener) {
        callListener = listener;
    }

    /** Tells the network listener the current network; a refresh also asks it to read it again. */
    public static void notifyNetwork(Context context, boolean refresh) {
        NetworkListener listener = networkListener;
        if (listener == null) {
            return;
        }
        int type = getConnectionType();
        String name = "";
        NetworkInfo info = activeNetwork();
        if (info != null && info.getExtraInfo() != null) {
            name = info.getExtraInfo();
        }
        listener.updateNetwork(type >= 0, (short) type, name, "");
        if (refresh) {
            listener.onNetworkRefresh();
        }
    }

    private static NetworkInfo activeNetwork() {
        if (appContext == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm == null) ? null : cm.getActiveNetworkInfo();
    }

    /** 0 on Wi-Fi, the mobile network type (above 0) on mobile data, -1 without a connection. */
    public static int getConnectionType() {
        NetworkInfo info = activeNetwork();
        if (info == null || !info.isConnected()) {
            return -1;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 0;
        }
        int subtype = info.getSubtype();
        return (subtype > 0) ? subtype : TelephonyManager.NETWORK_TYPE_GPRS;
    }

    /** A DHCP address (little-endian int) in dotted form. */
    public static String ipToString(int address) {
        return (address & 0xff) + "." + ((address >> 8) & 0xff) + "." + ((address >> 16) & 0xff) + "."
                + ((address >> 24) & 0xff);
    }

    /** Whether a connection is there. */
    public static boolean isConnected(BraroTec app) {
        return getConnectionType() >= 0;
    }

    public static void setTokenReceived(boolean received) {
        tokenReceived = received;
    }

    public static void setTokenVerified(boolean verified) {
        tokenVerified = verified;
    }
}
