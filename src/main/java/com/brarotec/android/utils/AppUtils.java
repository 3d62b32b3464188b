package com.brarotec.android.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import app.util.DeviceUtils;

import com.brarotec.android.ApiClient;
import com.brarotec.android.AppSettings;
import com.brarotec.android.BraroTec;
import com.brarotec.android.BraroTecRMS;
import com.brarotec.android.BraroTecSMSScreenAlias;
import com.brarotec.android.BraroTecVoIPCallScreenAlias;
import com.brarotec.android.CallActionHelper;
import com.brarotec.android.StateHolder;

/**
 * The older version's utilities: every app.util.AppUtils member, plus the members only the older
 * version (BraroTec, BraroTecRMS, BraroTecServices, its screens) calls. Kept apart so that
 * app.util.AppUtils does not depend on the older version's classes.
 */
public class AppUtils extends app.util.AppUtils {

    /** Splits at each occurrence of the separator, which is taken literally. */
    public static String[] split(String text, String separator) {
        return text.split(java.util.regex.Pattern.quote(separator), -1);
    }

    public static String numberToString(long number) {
        return Long.toString(number);
    }

    /** 1 for a well-formed email address, 0 otherwise; the engine gets it with the credentials. */
    public static short q(String email) {
        return (short) (isValidEmailTrimmed(email) ? 1 : 0);
    }

    /** The key of the current network: the Wi-Fi BSSID, else the mobile operator's name. */
    public static String c() {
        Context context = StateHolder.getAppContext();
        if (context == null) {
            return "";
        }
        try {
            android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            String bssid = (wifi == null || wifi.getConnectionInfo() == null) ? null : wifi.getConnectionInfo().getBSSID();
            if (bssid != null) {
                return bssid;
            }
            String operator = ((android.telephony.TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
            return (operator == null) ? "" : operator;
        } catch (Exception e) {
            return "";
        }
    }

    private static String cpuInfoField(String... names) {
        for (String line : DeviceUtils.readCpuInfo().split("\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                String key = line.substring(0, colon).trim();
                for (String name : names) {
                    if (key.equalsIgnoreCase(name)) {
                        return line.substring(colon + 1).trim();
                    }
                }
            }
        }
        return "";
    }

    /** The CPU vendor id. */
    public static String h() {
        return cpuInfoField("vendor_id", "CPU implementer", "Hardware");
    }

    /** The CPU model name. */
    public static String f() {
        return cpuInfoField("model name", "Processor");
    }

    /** Fills the settings from the older preference keys when no legacy record is there. */
    public static void migrateSettings(android.content.SharedPreferences prefs, AppSettings settings) {
        settings.email = prefs.getString("email", settings.email);
        settings.password = prefs.getString("password", settings.password);
        settings.callbackNumber = prefs.getString("callbackNumber", settings.callbackNumber);
        settings.countryCode = prefs.getString("countryCode", settings.countryCode);
    }

    /** Whether the older version is signed in (it holds a session cookie). */
    public static boolean isActivated(Context context) {
        BraroTecRMS rms = ((BraroTec) context.getApplicationContext()).getRms();
        return rms.getCookie().length() > 0;
    }

    /** Whether the user must type the phone number (the platform no longer hands it out). */
    public static boolean isPhoneNumberRequired(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * Offers the app for the phone's own calls and messages (the alias screens) or withdraws it,
     * and keeps the choice in the older settings.
     */
    public static void setNativeIntegrated(Context context, boolean integrated) {
        ((BraroTec) context.getApplicationContext()).getRms().integrateNativeCallAndSMS(integrated);
        int state = integrated ? android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        android.content.pm.PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(new android.content.ComponentName(context, BraroTecSMSScreenAlias.class), state,
                android.content.pm.PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(new android.content.ComponentName(context, BraroTecVoIPCallScreenAlias.class), state,
                android.content.pm.PackageManager.DONT_KILL_APP);
    }

    /** Buys credits through the store; the credits are then read again from the engine. */
    public static void startPurchase(Activity activity, ApiClient api, BraroTecRMS rms) {
        if (com.android.vending.billing.PurchaseStore.startPurchase(activity, "credits")) {
            api.refreshPurchases(null);
        } else {
            android.widget.Toast.makeText(activity, "Purchases are not available", android.widget.Toast.LENGTH_LONG).show();
        }
    }

    // ---- members the older version's dialler, contacts, messaging, call and rates screens call ----

    /** Whether the text is a dialable number: digits with separators and at most one leading '+'. */
    public static boolean isPhoneNumber(String text) {
        return text != null && text.trim().matches("\\+?[0-9 ()\\-.]*[0-9][0-9 ()\\-.]*");
    }

    /** A list of the comma-separated numbers; picking one calls it. */
    public static android.app.AlertDialog createProfilesDialog(String numbers, final Activity activity) {
        final String[] items = numbers.split(",");
        return new android.app.AlertDialog.Builder(activity).setItems(items, new android.content.DialogInterface.OnClickListener() {
            public void onClick(android.content.DialogInterface dialog, int which) {
                CallActionHelper.call(items[which].trim(), activity);
            }
        }).create();
    }

    /** The leading number of an id text ("123" or "123,..."), 0 when there is none. */
    public static long parseId(String text) {
        if (text == null) {
            return 0;
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\s*(\\d+)").matcher(text);
        try {
            return m.find() ? Long.parseLong(m.group(1)) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A number's digits as a long, 0 when it has none (the older version's user id of a number). */
    public static long toNumberId(String number) {
        String digits = (number == null) ? "" : number.replaceAll("[^0-9]", "");
        try {
            return (digits.length() == 0) ? 0 : Long.parseLong(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static long getUserId(String number) {
        return toNumberId(number);
    }

    /** The key under which a normalized number's interactions are kept. */
    public static long getNumberHash(String normalizedNumber) {
        return toNumberId(normalizedNumber);
    }

    /** A count for display ("1,234"); the short form shows thousands as "1.2k". */
    public static String formatCount(long count, boolean shortForm) {
        if (shortForm && count >= 1000) {
            return String.format(java.util.Locale.US, "%.1fk", count / 1000.0);
        }
        return java.text.NumberFormat.getIntegerInstance().format(Math.max(0, count));
    }

    /** Tab titles are shown next to the icons on wide screens only. */
    public static boolean shouldShowTabText(Context context) {
        return context.getResources().getConfiguration().screenWidthDp >= 480;
    }

    /** Big-endian value of length bytes from offset. */
    public static long bytesToLong(byte[] data, int offset, int length) {
        long value = 0;
        for (int i = 0; i < length; i++) {
            value = (value << 8) | (data[offset + i] & 0xff);
        }
        return value;
    }

    /** A number of 5 to 15 digits, written with phone characters only. */
    public static boolean isValidNumber(String number) {
        if (!isPhoneNumber(number)) {
            return false;
        }
        int digits = number.replaceAll("[^0-9]", "").length();
        return digits >= 5 && digits <= 15;
    }

    /** A past time as the older screens show it: the time today, else the date and time. */
    public static String formatTime(long time, boolean withSeconds) {
        java.util.Calendar then = java.util.Calendar.getInstance();
        then.setTimeInMillis(time);
        java.util.Calendar now = java.util.Calendar.getInstance();
        boolean today = then.get(java.util.Calendar.YEAR) == now.get(java.util.Calendar.YEAR)
                && then.get(java.util.Calendar.DAY_OF_YEAR) == now.get(java.util.Calendar.DAY_OF_YEAR);
        String pattern = (today ? "" : "MMM d, ") + (withSeconds ? "HH:mm:ss" : "HH:mm");
        return new java.text.SimpleDateFormat(pattern, java.util.Locale.getDefault()).format(new java.util.Date(time));
    }

    public static int getScreenOrientation(Activity activity) {
        return DeviceUtils.getPreferredOrientation(activity);
    }

    public static android.app.AlertDialog createAlertDialog(String message, Activity activity) {
        return new android.app.AlertDialog.Builder(activity).setMessage(message).setPositiveButton("OK", null).create();
    }
}
