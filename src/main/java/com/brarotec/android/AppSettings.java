package com.brarotec.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;
import java.util.Vector;

/**
 * The older version's settings record, kept by BraroTecRMS in the "NEWSETTINGS_PERSISTENCE"
 * preferences. IMEI and IMSI are stored under "IMEI" / "IMSI", where the main version's
 * SettingsStore.migrateLegacyPrefs reads them.
 */
public class AppSettings {

    private static final String LIST_SEPARATOR = "\n";

    public long uid = 0;
    public String email = "";
    public String userName = "";
    public String password = "";
    public String cookie = "";
    public byte[] cookieBytes = new byte[16];
    public long credits = 0;
    public String countryCode = "";
    public int countryCodeIndex = 0;
    public String callbackNumber = "";
    public String callerId = "";
    public String didList = "";
    public String did = "";
    public boolean didAvailable = false;
    public boolean autoStartup = true;
    public boolean autoPorts = true;
    public int regPort = 0;
    public int callPort = 0;
    public boolean randomCallsEnabled = false;
    public int audioMode = 0;
    public boolean audioModeEnabled = false;
    public int deviceId;
    public String imei = "";
    public String imsi = "";
    public String gcmToken = "";
    public boolean gcmTokenSent = false;
    public String updateUrl = "";
    public short updateMandatory = 0;
    public boolean updateAvailable = false;
    public boolean updateAlreadyShown = false;
    public boolean passwordChangeInitiated = false;
    public short jrCodecsSupported = -1;
    public boolean applicationNotificationEnabled = true;
    public boolean showNotificationIcon = false;
    public boolean nativeCallAndSmsIntegrated = false;
    public int smsOffset = 0;
    public int maxDrawableHeightPortrait = 0;
    public int maxDrawableHeightLandscape = 0;
    public int recentViewedActivity = -1;
    public boolean recentViewedEnabled = false;
    public boolean showSlowConnectionDialog = true;
    public Vector<String> recentEmails = new Vector<String>();
    public int recentEmailCount = 0;
    public Vector<String> monitoredSmsTokens = new Vector<String>();
    public Vector<String> smsTokenNumbers = new Vector<String>();
    public Vector<String> autoRoutingCcs = new Vector<String>();
    public Vector<String> promptNotNeededCcs = new Vector<String>();

    public AppSettings(Context context) {
        deviceId = new Random().nextInt(Integer.MAX_VALUE);
    }

    /** A random 15-digit id for devices without an IMEI. */
    public static String generateDeviceId() {
        Random random = new Random();
        StringBuilder id = new StringBuilder();
        id.append(1 + random.nextInt(9));
        while (id.length() < 15) {
            id.append(random.nextInt(10));
        }
        return id.toString();
    }

    public void load(SharedPreferences prefs) {
        uid = prefs.getLong("uid", uid);
        email = prefs.getString("email", email);
        userName = prefs.getString("userName", userName);
        password = prefs.getString("password", password);
        cookieBytes = hexToBytes(prefs.getString("cookieBytes", ""), cookieBytes);
        cookie = prefs.getString("cookie", cookie);
        credits = prefs.getLong("credits", credits);
        countryCode = prefs.getString("countryCode", countryCode);
        countryCodeIndex = prefs.getInt("countryCodeIndex", countryCodeIndex);
        callbackNumber = prefs.getString("callbackNumber", callbackNumber);
        callerId = prefs.getString("callerId", callerId);
        didList = prefs.getString("didList", didList);
        did = prefs.getString("did", did);
        didAvailable = prefs.getBoolean("didAvailable", didAvailable);
        autoStartup = prefs.getBoolean("autoStartup", autoStartup);
        autoPorts = prefs.getBoolean("autoPorts", autoPorts);
        regPort = prefs.getInt("regPort", regPort);
        callPort = prefs.getInt("callPort", callPort);
        randomCallsEnabled = prefs.getBoolean("randomCallsEnabled", randomCallsEnabled);
        audioMode = prefs.getInt("audioMode", audioMode);
        audioModeEnabled = prefs.getBoolean("audioModeEnabled", audioModeEnabled);
        deviceId = prefs.getInt("deviceId", deviceId);
        imei = prefs.getString("IMEI", imei);
        imsi = prefs.getString("IMSI", imsi);
        gcmToken = prefs.getString("gcmToken", gcmToken);
        gcmTokenSent = prefs.getBoolean("gcmTokenSent", gcmTokenSent);
        updateUrl = prefs.getString("updateUrl", updateUrl);
        updateMandatory = (short) prefs.getInt("updateMandatory", updateMandatory);
        updateAvailable = prefs.getBoolean("updateAvailable", updateAvailable);
        updateAlreadyShown = prefs.getBoolean("updateAlreadyShown", updateAlreadyShown);
        passwordChangeInitiated = prefs.getBoolean("passwordChangeInitiated", passwordChangeInitiated);
        jrCodecsSupported = (short) prefs.getInt("jrCodecsSupported", jrCodecsSupported);
        applicationNotificationEnabled = prefs.getBoolean("applicationNotificationEnabled", applicationNotificationEnabled);
        showNotificationIcon = prefs.getBoolean("showNotificationIcon", showNotificationIcon);
        nativeCallAndSmsIntegrated = prefs.getBoolean("nativeCallAndSmsIntegrated", nativeCallAndSmsIntegrated);
        smsOffset = prefs.getInt("smsOffset", smsOffset);
        maxDrawableHeightPortrait = prefs.getInt("maxDrawableHeightPortrait", maxDrawableHeightPortrait);
        maxDrawableHeightLandscape = prefs.getInt("maxDrawableHeightLandscape", maxDrawableHeightLandscape);
        recentViewedActivity = prefs.getInt("recentViewedActivity", recentViewedActivity);
        recentViewedEnabled = prefs.getBoolean("recentViewedEnabled", recentViewedEnabled);
        showSlowConnectionDialog = prefs.getBoolean("showSlowConnectionDialog", showSlowConnectionDialog);
        recentEmails = readList(prefs, "recentEmails");
        recentEmailCount = prefs.getInt("recentEmailCount", recentEmailCount);
        monitoredSmsTokens = readList(prefs, "monitoredSmsTokens");
        smsTokenNumbers = readList(prefs, "smsTokenNumbers");
        autoRoutingCcs = readList(prefs, "autoRoutingCcs");
        promptNotNeededCcs = readList(prefs, "promptNotNeededCcs");
    }

    /** Writes every field and commits, as BraroTecRMS.updateRMS does not commit. */
    public void save(SharedPreferences.Editor editor) {
        editor.putLong("uid", uid);
        editor.putString("email", email);
        editor.putString("userName", userName);
        editor.putString("password", password);
        editor.putString("cookieBytes", bytesToHex(cookieBytes));
        editor.putString("cookie", cookie);
        editor.putLong("credits", credits);
        editor.putString("countryCode", countryCode);
        editor.putInt("countryCodeIndex", countryCodeIndex);
        editor.putString("callbackNumber", callbackNumber);
        editor.putString("callerId", callerId);
        editor.putString("didList", didList);
        editor.putString("did", did);
        editor.putBoolean("didAvailable", didAvailable);
        editor.putBoolean("autoStartup", autoStartup);
        editor.putBoolean("autoPorts", autoPorts);
        editor.putInt("regPort", regPort);
        editor.putInt("callPort", callPort);
        editor.putBoolean("randomCallsEnabled", randomCallsEnabled);
        editor.putInt("audioMode", audioMode);
        editor.putBoolean("audioModeEnabled", audioModeEnabled);
        editor.putInt("deviceId", deviceId);
        editor.putString("IMEI", imei);
        editor.putString("IMSI", imsi);
        editor.putString("gcmToken", gcmToken);
        editor.putBoolean("gcmTokenSent", gcmTokenSent);
        editor.putString("updateUrl", updateUrl);
        editor.putInt("updateMandatory", updateMandatory);
        editor.putBoolean("updateAvailable", updateAvailable);
        editor.putBoolean("updateAlreadyShown", updateAlreadyShown);
        editor.putBoolean("passwordChangeInitiated", passwordChangeInitiated);
        editor.putInt("jrCodecsSupported", jrCodecsSupported);
        editor.putBoolean("applicationNotificationEnabled", applicationNotificationEnabled);
        editor.putBoolean("showNotificationIcon", showNotificationIcon);
        editor.putBoolean("nativeCallAndSmsIntegrated", nativeCallAndSmsIntegrated);
        editor.putInt("smsOffset", smsOffset);
        editor.putInt("maxDrawableHeightPortrait", maxDrawableHeightPortrait);
        editor.putInt("maxDrawableHeightLandscape", maxDrawableHeightLandscape);
        editor.putInt("recentViewedActivity", recentViewedActivity);
        editor.putBoolean("recentViewedEnabled", recentViewedEnabled);
        editor.putBoolean("showSlowConnectionDialog", showSlowConnectionDialog);
        editor.putString("recentEmails", joinList(recentEmails));
        editor.putInt("recentEmailCount", recentEmailCount);
        editor.putString("monitoredSmsTokens", joinList(monitoredSmsTokens));
        editor.putString("smsTokenNumbers", joinList(smsTokenNumbers));
        editor.putString("autoRoutingCcs", joinList(autoRoutingCcs));
        editor.putString("promptNotNeededCcs", joinList(promptNotNeededCcs));
        editor.commit();
    }

    private static Vector<String> readList(SharedPreferences prefs, String key) {
        Vector<String> list = new Vector<String>();
        String joined = prefs.getString(key, "");
        if (joined.length() > 0) {
            for (String item : joined.split(LIST_SEPARATOR)) {
                list.add(item);
            }
        }
        return list;
    }

    private static String joinList(Vector<String> list) {
        StringBuilder joined = new StringBuilder();
        for (String item : list) {
            if (joined.length() > 0) {
                joined.append(LIST_SEPARATOR);
            }
            joined.append(item);
        }
        return joined.toString();
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                hex.append(String.format("%02x", b & 0xff));
            }
        }
        return hex.toString();
    }

    private static byte[] hexToBytes(String hex, byte[] fallback) {
        if (hex.length() == 0 || (hex.length() % 2) != 0) {
            return fallback;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
