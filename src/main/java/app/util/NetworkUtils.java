package app.util;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import app.callaudio.NetworkStateReceiver;
import app.session.SettingsManager;

import com.brarotec.android.MainApplication;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Network state helpers. A null context means the application context.
 */
public class NetworkUtils {

	/** Network receivers registered per context by registerNetworkListener. */
	private static final Map<Context, NetworkStateReceiver> receivers = new HashMap<Context, NetworkStateReceiver>();

	private static Context orApp(Context context) {
		return context != null ? context : MainApplication.getAppContext();
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) orApp(context).getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/** True when there is a connected network. */
	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isConnected(Context context) {
		return isNetworkAvailable(context);
	}

	public static boolean isConnected() {
		return isNetworkAvailable(null);
	}

	/** True when the SIM is present and ready. */
	public static boolean isSimReady(Context context) {
		TelephonyManager tm = (TelephonyManager) orApp(context).getSystemService(Context.TELEPHONY_SERVICE);
		return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	/** 2G mobile technologies, too slow for calls. */
	private static boolean isSlowMobile(int subtype) {
		switch (subtype) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Whether a network of this ConnectivityManager type and technology (mobile subtype; 0 for
	 * Wi-Fi) can carry calls: Wi-Fi always, mobile unless it is 2G.
	 */
	public static boolean isNetworkSupported(int type, short technologyCode) {
		if (type == ConnectivityManager.TYPE_WIFI)
			return true;
		if (type == ConnectivityManager.TYPE_MOBILE)
			return !isSlowMobile(technologyCode);
		return false;
	}

	/** True when connected through a network that can carry calls. */
	public static boolean hasSufficientNetwork(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected() && isNetworkSupported(info.getType(), (short) info.getSubtype());
	}

	/** True when the active network is a 2G mobile network. */
	public static boolean isSlowConnection(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE
				&& isSlowMobile(info.getSubtype());
	}

	/** True after the user chose "Do not prompt again" (SettingsManager.clearSlowConnectionDialog). */
	public static boolean isSlowNetworkPromptDisabled(Context context) {
		return !SettingsManager.isSlowConnectionDialogShown();
	}

	@SuppressWarnings("deprecation")
	public static void setWifiEnabled(boolean enabled) {
		WifiManager wm = (WifiManager) MainApplication.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wm != null)
			wm.setWifiEnabled(enabled);
	}

	/** Switches mobile data through the platform's setMobileDataEnabled, where the system allows it. */
	public static void setMobileDataEnabled(boolean enabled) {
		try {
			ConnectivityManager cm = (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			Method m = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", boolean.class);
			m.setAccessible(true);
			m.invoke(cm, enabled);
		} catch (Exception e) {
			Logger.log(e, Logger.begin("Unable to set mobile data: "));
		}
	}

	/** An IPv4 address stored little-endian in an int (as DhcpInfo holds it) in dotted form. */
	public static String intToIpAddress(int ip) {
		return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >>> 24) & 0xff);
	}

	/** The first non-loopback IPv4 address of this device, or "" when there is none. */
	public static String getLocalIp() {
		try {
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
					if (!addr.isLoopbackAddress() && addr.getAddress().length == 4)
						return addr.getHostAddress();
				}
			}
		} catch (Exception e) {
			Logger.log(e, Logger.begin("Unable to get the local IP: "));
		}
		return "";
	}

	/** Keeps the network state up to date while the context (e.g. a call) runs. */
	public static void registerNetworkListener(Context context) {
		synchronized (receivers) {
			if (receivers.containsKey(context))
				return;
			NetworkStateReceiver receiver = new NetworkStateReceiver();
			context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			receivers.put(context, receiver);
		}
	}

	public static void unregisterNetworkListener(Context context) {
		synchronized (receivers) {
			NetworkStateReceiver receiver = receivers.remove(context);
			if (receiver != null)
				context.unregisterReceiver(receiver);
		}
	}
}
