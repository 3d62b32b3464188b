/*
 * Static helpers that read device facts from Android system services, build properties, shell
 * commands and reflection. Covered facts include app and OS versions, serial or random ids,
 * hardware features, SIM and carrier state, CPU info, Bluetooth audio pairing and display
 * orientation. Shell output from getprop and /proc/cpuinfo is reused: getSystemProperty backs the
 * serial and baseband lookups, and readCpuInfo backs getBogoMips. Feature checks all go through
 * hasSystemFeature, which lazily fills the shared cachedPackageManager from MainApplication on
 * first use.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.Surface;

import app.util.Logger;
import app.session.SettingsManager;

import com.brarotec.android.MainApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class DeviceUtils {
	
	public static final String TAG = "DeviceUtils";
	
	public static final String BASEBAND_PROPERTY = "gsm.version.baseband";
	/**
	 * Filled on the first hasSystemFeature call and reused afterwards; there is no synchronization
	 * around the fill.
	 */
	public static PackageManager cachedPackageManager;
	
	public static int getSdkVersion() {
		return android.os.Build.VERSION.SDK_INT;
	}
	
	
	
	/**
	 * Returns "" for a null context and "Unknown" if the package lookup throws. Otherwise it
	 * returns versionName with " (d)" appended for a debuggable build and " (t)" for a
	 * factory-test build, for example "2.1 (d)".
	 */
	public static String getAppVersion(Context context) {
		if(context == null) {
			return "";
		}
		
		String version = "Unknown";
		
		PackageManager pm = context.getPackageManager();
		try {
			
			PackageInfo packageInfo = pm.getPackageInfo(context.getApplicationContext().getPackageName(), 0);
			if(packageInfo != null) {
				version = packageInfo.versionName;
				if(packageInfo.applicationInfo != null ) {
					if(ApplicationInfo.FLAG_DEBUGGABLE == (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
						version += " (d)";
					}
					if(ApplicationInfo.FLAG_FACTORY_TEST == (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_FACTORY_TEST)) {
						version += " (t)";
					}
				}
			}
		} catch(Exception e) {
		}
		
		return version;
		
	}


	/**
	 * Commas become spaces, and text longer than 31 chars is cut to 31 with a '\0' appended,
	 * giving 32 chars. A null input throws, so callers check for null first.
	 */
	public static String trimForField(String in) {
		String out = in.replace(",", " ");
		if (out.length() > 31) {
			out = out.substring(0, 31) + '\0';
		}
		return out;
	}

	public static String getKernelVersion() {
		String version = System.getProperty("os.version");
		if (version == null)
			return "";
		String version2 = trimForField(version);
		Logger.log("Kernelversion:", version2);
		return version2;
	}
	
	public static String getAndroidVersion() {
		return Build.VERSION.RELEASE;
	}
	
	public static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	/**
	 * Always returns 15 chars: "999" followed by the first 12 chars of either the cleaned serial
	 * or a random id. For example, a cleaned serial "R58M12ABCDEF3" gives "999R58M12ABCDEF".
	 */
	public static String getSerialOrRandomId() {
		String deviceIdString = "";

		try {
			if (AppUtils.supportsAudioSession()) {
				deviceIdString = Build.SERIAL;
			}
			if (deviceIdString == null || deviceIdString.length() < 2) {
				try {
					// SystemProperties is reached through reflection. Its default "unknown" is 7
					// chars, so the getprop fallback below only runs if this call throws or yields
					// a string shorter than 2 chars.
					Class<?> c = Class.forName("android.os.SystemProperties");
					Method get = c.getMethod("get", String.class, String.class);
					deviceIdString = (String) (get.invoke(c, "ro.serialno", "unknown"));
				} catch (Exception e) {
				}
			}
			if (deviceIdString == null || deviceIdString.length() < 2)	deviceIdString = getSystemProperty("ro.serialno");
			deviceIdString = PhoneUtils.cleanNumber(deviceIdString, false, true);
		} catch (Exception e) {
		}
		// fall back to a random id if the serial is too short
		if(deviceIdString.length() < 12) {
			// The time-seeded long may carry a '-' sign. The cleaned UUID and the padding loop
			// guarantee at least 12 chars, so the substring below cannot go out of range.
			Random random = new Random(System.currentTimeMillis());
			deviceIdString = Long.toString(random.nextLong());
			deviceIdString += PhoneUtils.cleanNumber(UUID.randomUUID().toString(), false, true);
			while(deviceIdString.length() < 12) {
				deviceIdString += Long.toString(random.nextLong());
			}
		}
		deviceIdString = ("999" + deviceIdString).substring(0, 15);
		
		return deviceIdString;
	}
	
	
	/**
	 * Derives an int from a hash of the Wi-Fi MAC. When no MAC, WifiInfo or WifiManager is
	 * available, it returns a time-seeded random int, so repeated calls can differ.
	 */
	public static int getWifiDeviceId(Context context)  {
		WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if(wm != null) {
			WifiInfo wifi = wm.getConnectionInfo();
			if(wifi != null) {
				String mac = wifi.getMacAddress();
				if(mac != null) {
					return ByteStrings.toInt(HashUtils.hash(mac), 4, 4);
				}
			}
		}
        return new Random(System.currentTimeMillis()).nextInt();
	}
	
	/**
	 * Both the GPS check and the network check also require the general FEATURE_LOCATION flag.
	 */
	public static final boolean hasLocationFeature() {
    	return hasGpsFeature() || hasNetworkLocation();
	}
	
	public static final boolean hasGpsFeature() {
		return hasSystemFeature( PackageManager.FEATURE_LOCATION) && hasSystemFeature( PackageManager.FEATURE_LOCATION_GPS);
	}
	
	public static final boolean hasNetworkLocation() {
		return hasSystemFeature( PackageManager.FEATURE_LOCATION) && hasSystemFeature( PackageManager.FEATURE_LOCATION_NETWORK);
	}
	
	/**
	 * Returns true only with a telephony feature, a phone type other than NONE and a SIM in
	 * SIM_STATE_READY. Because READY is required, the other state comparisons add nothing. Any
	 * exception yields false.
	 */
	public static boolean hasSim(Context context) {
		if(!hasTelephony()) {
			return false;
		}
		boolean hasSim = false;
		try {
	   		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	   		if(tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
	   			int simState = tm.getSimState();
	   			if(simState != TelephonyManager.SIM_STATE_ABSENT &&
					simState != TelephonyManager.SIM_STATE_NETWORK_LOCKED &&
					simState != TelephonyManager.SIM_STATE_PIN_REQUIRED &&
					simState != TelephonyManager.SIM_STATE_PUK_REQUIRED &&
					simState == TelephonyManager.SIM_STATE_READY) {
	   			
	   				hasSim = true;
	   			}
	   		}
		} catch(Exception e) {
		}
   		return hasSim;
	}
	
	public static final boolean hasTelephony() {
		return hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}
	
	/**
	 * Runs cat on /proc/cpuinfo and appends the output in 1024-byte chunks, also echoing each
	 * chunk to stdout. An IOException leaves whatever was read so far, possibly "".
	 */
	public static String readCpuInfo() {
		String result = "";
		InputStream in = null;
		try {
			Process process = null;
			String[] CommandLine = new String[2];
			CommandLine[0] = "/system/bin/cat";
			CommandLine[1] = "/proc/cpuinfo";
			ProcessBuilder builder = new ProcessBuilder(CommandLine);
			process = builder.start();
			in = process.getInputStream();
			byte[] re = new byte[1024];
			int count;
			while ((count = in.read(re)) != -1) {
				System.out.println(new String(re, 0, count));
				result = result + new String(re, 0, count);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	
	/**
	 * Returns the first line of "getprop <name>" output, or "" on IOException. When the process
	 * prints nothing, readLine gives null, which is why getBasebandVersion checks for null.
	 */
	public static String getSystemProperty(String propName) {
		String line;
		BufferedReader input = null;
		try {
			Process p = Runtime.getRuntime().exec("getprop " + propName);
			input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
			line = input.readLine();
			input.close();
		} catch (IOException ex) {
			return "";
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {}
			}
		}
		return line;
	}
	
	/**
	 * Prefers a hash of the telephony device id. It falls back to getWifiDeviceId, which may be
	 * random, when that id is null or empty.
	 */
	public static int getUniqueId(Context context) {
		TelephonyManager telephonyManager
		= (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = telephonyManager.getDeviceId();
		if(imei != null && imei.length() > 0) {
			return ByteStrings.toInt(HashUtils.hash(imei), 4, 4);
		}
		return getWifiDeviceId(context);
	}
	
	/**
	 * Splitting on ':' makes the element after the one containing "BogoMIPS" the text up to the
	 * next colon; it is returned trimmed. The result is null when the key is absent or reading
	 * failed.
	 */
	public static String getBogoMips() {
		String infos = readCpuInfo();
		String[] words = infos.split(":");

		String bogomipsstr = null;

		for (int i = 0; i < words.length; ++i) {
			if (words[i].contains("BogoMIPS")) {
				bogomipsstr = words[++i];
				break;
			}
		}
		if (bogomipsstr != null)
			bogomipsstr = bogomipsstr.trim();
		
		return bogomipsstr;
	}
	
	
	/**
	 * BluetoothManager is used only on Jelly Bean MR2 or later, where it exists; older releases
	 * use the static default adapter.
	 */
	@SuppressLint("NewApi")
	public static BluetoothAdapter getBluetoothAdapter(Context context) {
	    if (AppUtils.isJellyBeanMr2OrLater()) {
	        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
	        return manager.getAdapter();
	    } else {
	        return BluetoothAdapter.getDefaultAdapter();
	    }
	}
	
	/**
	 * An empty Criteria with enabledOnly=false may select a disabled provider, and
	 * getLastKnownLocation can return null.
	 */
	public static Location getLastLocation(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm.getLastKnownLocation(lm.getBestProvider(new Criteria(), false));
	}

	public static boolean isKeyguardLocked(Context context) {
		KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		return km.inKeyguardRestrictedInputMode();
	}

	/**
	 * Tries the network operator name, then the SIM operator name, then "Cellular Provider" for
	 * CDMA or GSM phones. For any other phone type with both names empty it returns "".
	 */
	public static String getCarrierName(Context context) {
		TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
	      // Try to get the network name first
	      String carrierName = telephonyManager.getNetworkOperatorName();
	      if (carrierName.length() == 0)
	      {
	        // fall back to the operator name from the sim
	        carrierName = telephonyManager.getSimOperatorName();
	        if (carrierName.length() == 0)
	        {
	          // fall back to a generic name for CDMA and GSM phones
	          int phoneType = telephonyManager.getPhoneType();
	          if ((phoneType == TelephonyManager.PHONE_TYPE_CDMA) || (phoneType == TelephonyManager.PHONE_TYPE_GSM)) {
	        	  carrierName = "Cellular Provider";
	          }
	        }
	      }
	      return carrierName;
	}
	
	/**
	 * The result passes through trimForField, so commas become spaces and long names are cut to 31
	 * chars plus '\0'.
	 */
	public static String getDeviceModel() {
		String manufacturer = trimForField(Build.MANUFACTURER + " " + Build.MODEL);
		if(manufacturer.length() == 0) {
			manufacturer = trimForField(Build.PRODUCT);
		}
		if (manufacturer.length() == 0) {
			manufacturer = "TUnknown OEM";
		}
		return manufacturer;
	}

	/**
	 * Lists the states treated as unusable; MEDIA_MOUNTED and any state not listed here yield
	 * false.
	 */
	public static boolean isExternalStorageUnavailable() {
		String state = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) || Environment.MEDIA_UNMOUNTED.equals(state) || Environment.MEDIA_REMOVED.equals(state) || 
				Environment.MEDIA_SHARED.equals(state) || Environment.MEDIA_BAD_REMOVAL.equals(state) || 
				Environment.MEDIA_UNMOUNTABLE.equals(state) || Environment.MEDIA_NOFS.equals(state));
	}

	/**
	 * In a 0 or 180 degree rotation, a nonzero Display.getOrientation() value wins, and otherwise
	 * the Configuration orientation constant is returned as is. For example, rotation 0,
	 * getOrientation 0 and a portrait configuration return Configuration.ORIENTATION_PORTRAIT.
	 */
	public static int getPreferredOrientation(Activity activity) {
		int preferredOrientation = 2;

		Display disp = activity.getWindowManager().getDefaultDisplay();
		Configuration cfg = activity.getResources().getConfiguration();
		
		Logger.builder("Display rotation: ").append(disp.getRotation()).toString();
		String configMsg = "Config orientation: " + cfg.orientation;

		// rotated by 90 or 270 degrees: 1 for a landscape configuration, else 2
		if (disp.getRotation() != Surface.ROTATION_0 && disp.getRotation() != Surface.ROTATION_180) {
			if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				preferredOrientation = 1;
			}
		}
		else if (disp.getOrientation() != 0) {
			preferredOrientation = disp.getOrientation();
		}
		else {
			preferredOrientation = cfg.orientation;
		}

		Logger.log("preferredOrientation: ", preferredOrientation);

		return preferredOrientation;
	}
	
	/**
	 * The checks run in order and the first match wins; the default is 2, and the "blade" branch
	 * sets that same value.
	 */
	public static int getDisplayType() {
		int screenType = 2;
		if (!AppUtils.supportsFragments() && Build.DEVICE.toUpperCase().startsWith("GT-I9100")) {
			screenType = 0;
		}
		else if (Build.BRAND.equalsIgnoreCase("sdg") || AppUtils.supportsWebViewBridge()) {
			screenType = 3;
		}
		else if (Build.DEVICE.equalsIgnoreCase("blade")) {
			screenType = 2;
		}
		else if (SettingsManager.isRemoteEchoCancellation()) {
			screenType = 0;	
		}
		return screenType;
	}
	
	public static String getBasebandVersion() {
		String baseband = getSystemProperty(BASEBAND_PROPERTY);

		if (baseband == null)
			return "";
		baseband = trimForField(baseband);
		Logger.log("Baseband:", baseband);
		return baseband;
	} 
	
	/**
	 * Never returns null: a null device id from TelephonyManager becomes "".
	 */
	public static String getImeiOrEmpty(Context context) {
		TelephonyManager telephonyManager
		= (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = telephonyManager.getDeviceId();
		
		if(imei == null) {
			imei = "";
		}
		
		return imei;
	}
	
	/**
	 * Every feature check in this class ends here and depends on MainApplication.getPackageMgr()
	 * being available on the first call.
	 */
	public static final boolean hasSystemFeature(final String feature) {
		
		if(DeviceUtils.cachedPackageManager == null) {
			DeviceUtils.cachedPackageManager = MainApplication.getPackageMgr();
		}
		return DeviceUtils.cachedPackageManager.hasSystemFeature( feature);
	}
	
	/**
	 * The lock is only created, not acquired; the caller owns acquire and release.
	 */
	public static PowerManager.WakeLock createWakeLock(Context c) {
		PowerManager powerMgr = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
		return powerMgr.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
	}

	/**
	 * Returns true as soon as one bonded device has the audio/video major class and a handsfree,
	 * wearable headset, car audio or headphones class. It returns false when the adapter is
	 * missing, disabled or not STATE_ON, or when no device qualifies. Bond state is checked, not a
	 * live audio connection.
	 */
	public static boolean hasBluetoothAudioConnected(Context context) {
		BluetoothAdapter bondedBTAdapter = DeviceUtils.getBluetoothAdapter(context);
		if (bondedBTAdapter == null) {
			return false;
		}

		if (bondedBTAdapter.isEnabled() == false) {
			return false;
		}

		String msg = "Device has Bluetooth Support/Feature: " + true;

		int btState = bondedBTAdapter.getState();
		boolean _isBluetoothOn = (BluetoothAdapter.STATE_ON == btState);

		if (_isBluetoothOn == false) {
			return false;
		}

		Set<BluetoothDevice> pairedDevices = bondedBTAdapter.getBondedDevices();

		if (pairedDevices == null) {
			return false;
		}

		Iterator<BluetoothDevice> devIterator = pairedDevices.iterator();

		int deviceIndex = 0;

		while (devIterator.hasNext()) {
			BluetoothDevice remoteDevice = devIterator.next();

			// The set is of bonded devices, so this check only skips entries whose bond state has
			// since changed.
			if (BluetoothDevice.BOND_BONDED != remoteDevice.getBondState()) {
				continue;
			}

			BluetoothClass btClass = remoteDevice.getBluetoothClass();

			msg = "BluetoothDevice[" + deviceIndex + "]: "
					+ remoteDevice.getName()
					+ ", " + remoteDevice.getBondState() + ", "
					+ remoteDevice.getAddress() + ", "
					+ remoteDevice.describeContents();

			String msg2;
			if (btClass != null) {
				int deviceClass = btClass.getDeviceClass();
				int majorClass = btClass.getMajorDeviceClass();
				msg2 = "BluetoothDevice[" + deviceIndex + "]: BTMajorClass->"
						+ majorClass + ", BTClass->" + deviceClass;
				if (BluetoothClass.Device.Major.AUDIO_VIDEO == majorClass) {
					// only these audio/video device classes count as usable audio devices
					if (BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE == deviceClass
							|| BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET == deviceClass
							|| BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO == deviceClass
							|| BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES == deviceClass) {
						return true;
					}
				}
			} else {
				msg2 = "BluetoothDevice[" + deviceIndex + "]: is not connected.";
			}

			deviceIndex++;
		}

		return false;
	}
	
	/**
	 * The brand and device match takes priority over useViewPager.
	 */
	public static int getOrientationFlag(boolean useViewPager) {
		if (Build.BRAND.equalsIgnoreCase("archos") && Build.DEVICE.equalsIgnoreCase("g7a")) {
			return 3;
		}
		if (useViewPager) {
			return 6;
		}
		return 0;
	}
}
