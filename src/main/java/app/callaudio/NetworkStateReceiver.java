/*
 * Keeps static connected and roaming flags in step with connectivity broadcasts and reports
 * changes to one listener. startListening registers a receiver once, installs the listener and
 * forces an immediate report; broadcasts then call updateNetworkState unforced. It reports only
 * when the network type or connected state differs from the last report. Wi-Fi reports carry the
 * BSSID and DHCP addresses, and mobile reports carry the operator name and subtype.
 */
package app.callaudio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import app.util.NetworkUtils;

import com.brarotec.android.MainApplication;

/**
 * Broadcast receiver which stores the last network connection state
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    public static final String TAG = "NetworkStateReceiver";

    static public boolean connected = false;
    static public boolean roaming = false;
    /**
     * Only one listener is held; each startListening call replaces it.
     */
    static public NetworkChangeListener listener;
    public static TelephonyManager telephonyManager = (TelephonyManager) MainApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
    /**
     * Starts at -1, which differs from the -2 used for no active network, so the first report is
     * never skipped.
     */
    public static int lastType = -1;
    public static boolean lastConnected;

    public static boolean isConnected() {
        return connected;
    }

    public static boolean isRoaming () {
        return roaming;
    }

    /**
     * Also set by the constructor, so once any instance exists, including one created by the
     * system, registerReceiver does not register another.
     */
    static public boolean registered = false;

    /**
     * Marks the receiver as registered
     */
    public NetworkStateReceiver () {
        super ();
        registered = true;
    }

    public static interface NetworkChangeListener {
        /**
         * apn carries the technology code: 0 for Wi-Fi, the mobile subtype for mobile data, -1
         * when disconnected.
         */
        public void onNetworkChanged (boolean connected, boolean wifi, boolean reporting,
                                      int apn, String networkId, String ipAddress, String gateway);
    }

    @Override
    public void onReceive (Context context, Intent intent) {
        // Broadcasts without extras or with any action other than a connectivity change are
        // ignored; the rest update unforced.
        if (intent == null || intent.getExtras () == null) {
            return;
        }
        String action = intent.getAction ();
        if (!action.equals (ConnectivityManager.CONNECTIVITY_ACTION)) {
            return;
        }
        updateNetworkState (context, false);
    }

    private void reset () {
    }

    /**
     * Updates connected and roaming even with no listener. When changeListener is true the
     * listener is notified even if nothing changed.
     */
    public static void updateNetworkState (Context context, boolean changeListener) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected ()) {
            connected = true;
        }
        else {
            connected = false;
        }

        roaming = telephonyManager.isNetworkRoaming();

        if (listener == null) {
            return;
        }

        int type = activeNetwork != null ? activeNetwork.getType () : -2;
        // For example, two broadcasts in a row for connected Wi-Fi: the second matches lastType
        // and lastConnected and is dropped.
        if ((!changeListener) && (lastType == type) && (lastConnected == connected)) {
            return;
        }


        // Stored before the details are gathered, so the next call compares against this type and
        // state.
        lastType = type;
        lastConnected = connected;

        if (!connected) {
            listener.onNetworkChanged (connected, false, false, -1, "", null, null);
            return;
        }

        boolean wifi = false;
        boolean supported = false;
        String networkId = "";
        // Stays -1 for network types that are neither Wi-Fi nor mobile.
        short technologyCode = -1;
        String ipAddressString = null;
        String gatewayIpAddressString = "";

        if (type == ConnectivityManager.TYPE_WIFI) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            WifiInfo wifiInfo = wifiManager.getConnectionInfo ();
            networkId = wifiInfo.getBSSID ();
            wifi = true;
            technologyCode = 0;

            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo ();
            if (dhcpInfo != null) {
                // DHCP addresses arrive as packed ints and NetworkUtils turns them into strings.
                int ipString = dhcpInfo.gateway;
                gatewayIpAddressString = NetworkUtils.intToIpAddress (ipString);

                ipString = dhcpInfo.ipAddress;
                ipAddressString = NetworkUtils.intToIpAddress (ipString);

                String dhcpString = "Complete DHCP info:" + dhcpInfo.toString ();
            }
            else {
                // Without DHCP info the gateway is null and the IP address stays null.
                gatewayIpAddressString = null;
            }
        }
        else if (type == ConnectivityManager.TYPE_MOBILE) {
            networkId = telephonyManager.getNetworkOperatorName ();
            // The mobile subtype is narrowed to short and passed on as the technology code.
            technologyCode = (short)activeNetwork.getSubtype ();
        }
        else {
            // Only Wi-Fi and mobile are reported as connected; any other type is reported as a
            // disconnect.
            connected = false;
        }

        // Whether the type and technology code are supported is sent as the listener's reporting
        // flag.
        supported = NetworkUtils.isNetworkSupported (type, technologyCode);

        if (connected) {
            listener.onNetworkChanged (connected, wifi, supported, technologyCode, networkId, ipAddressString, gatewayIpAddressString);
        }
        else {
            listener.onNetworkChanged(connected, false, false, -1, "", null, null);
        }
    }

    public static void registerReceiver (Context context) {
        if (registered) {
            return;
        }
        NetworkStateReceiver myreceiver = new NetworkStateReceiver ();
        IntentFilter intfilter = new IntentFilter (ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver (myreceiver, intfilter);

        registered = true;
    }

    /**
     * Registers the receiver if needed, installs the listener and forces a report, so the listener
     * starts with the current state.
     */
    public static void startListening (NetworkChangeListener info) {

        Context context = MainApplication.getAppContext ();
        registerReceiver (context);

        listener = info;
        updateNetworkState (context, true);
    }
}
