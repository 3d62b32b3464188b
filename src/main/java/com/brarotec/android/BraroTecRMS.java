/*
 * Keeps the app's persistent user settings in one AppSettings object backed by SharedPreferences,
 * next to a per-session DynamicInfo. The constructor reads a stored schema number. When it equals
 * AppInfo.schemaVersion, it loads the settings and folds any legacy "AppSettings" record into
 * them. Otherwise it writes the current schema number and starts from fresh settings. Most setters
 * change only the in-memory appsettings. Those that call updateRMS also hand the settings to an
 * editor of the NEWSETTINGS_PERSISTENCE store, so the other changes are written only when a later
 * updateRMS or Close runs.
 */
package com.brarotec.android;

import app.util.CrashLogger;
import app.util.ByteStrings;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import app.util.AppUtils;
import app.util.DeviceUtils;
import app.util.PhoneUtils;

import java.util.Arrays;
import java.util.Map;

public class BraroTecRMS {

    /**
     * Used to open the three preference stores, to initialise dynamicinfo and to look up the IMSI
     * and IMEI.
     */
    private Context appContext;
    /**
     * Working copy of all settings; the constructor replaces it with a fresh AppSettings whenever
     * loading does not finish cleanly.
     */
    public AppSettings appsettings = null;

    /** The rec schema version. */
    private int recSchemaVersion = AppInfo.schemaVersion;

    /** The settings prefs. */
    private SharedPreferences settingsPrefs;

    /** The new settings prefs. */

    private SharedPreferences newSettingsPrefs;

    /** The po app version. */
    private SharedPreferences poAppVersion;

    /** The rec version. */
    private String recVersion = null;

    /** The schema prefs. */
    private SharedPreferences schemaVersionPrefs;

    //dynamic info
    public DynamicInfo dynamicinfo = new DynamicInfo();

    //first run
    private boolean isFirstRun = false;

    /**
     * Holds the last positive country code passed to updateLoginRecord; it stays 0 until then.
     */
    private short serverDetectedCountryCode = 0;

    /**
     * Instantiates a new BraroTec RMS.
     *
     * @param context
     *            the context
     */
    public BraroTecRMS(Context context) {
        appContext = context;
        recVersion = AppInfo.getVersion(appContext);
        // Starts true, so every path that does not reach a complete load (schema mismatch, no
        // stored records, any exception) ends with fresh settings being written.
        boolean needsReset = true;
        Integer schemaVer = null;
        try {
            appsettings = new AppSettings(context);
            schemaVersionPrefs = appContext.getSharedPreferences("SCHEMA_PERSISTENCE", Activity.MODE_PRIVATE);
            synchronized (schemaVersionPrefs) {
                try {
                    // A missing key yields 0, which the mismatch branch treats as a first run; if
                    // the read throws, the first-run flag is set here and schemaVer stays null.
                    schemaVer = schemaVersionPrefs.getInt("schemaVer", 0);
                } catch (Exception e) {
                    isFirstRun = true;
                }
            }

            settingsPrefs = appContext.getSharedPreferences("SETTINGS_PERSISTENCE", Activity.MODE_PRIVATE);
            // schemaVer is null only when getInt threw; that case is treated like schema 0.
            int schemaVersion = (schemaVer != null) ? schemaVer : 0;
            newSettingsPrefs = appContext.getSharedPreferences("NEWSETTINGS_PERSISTENCE", Activity.MODE_PRIVATE);
            if (schemaVersion == recSchemaVersion) {
                Map<String, ?> recs, newrecs;
                synchronized (settingsPrefs) {
                    recs = settingsPrefs.getAll();
                }
                synchronized (newSettingsPrefs) {
                    newrecs = newSettingsPrefs.getAll();
                }

                if (recs != null || newrecs != null) {
                    try {
                        // The new-format store is loaded first, so any legacy record found
                        // afterwards can overwrite its login fields.
                        appsettings.load(newSettingsPrefs);
                        LegacySettings legacysettings = LegacySettings.read(settingsPrefs, appContext);
                        // The legacy key is migrated at most once, because it is removed below. A
                        // uid of 0 means the legacy record holds no login, so
                        // AppUtils.migrateSettings handles it; otherwise its login fields are
                        // copied over directly.
                        if (settingsPrefs.contains("AppSettings")) {
                            if (legacysettings.uid == 0) {
                                AppUtils.migrateSettings(settingsPrefs, appsettings);
                            } else {
                                appsettings.uid = legacysettings.uid;
                                appsettings.email = legacysettings.email;
                                // Copies exactly 16 bytes, so legacysettings.cookie and
                                // appsettings.cookieBytes must both hold at least 16, or arraycopy
                                // throws and the catch below forces a reset.
                                System.arraycopy(legacysettings.cookie, 0, appsettings.cookieBytes, 0, 16);
                                // new String(byte[], int, int) decodes with the platform default
                                // charset, so this string is only a text form of the 16 bytes.
                                appsettings.cookie = new String(appsettings.cookieBytes, 0, 16);
                                appsettings.password = legacysettings.password;
                                // The legacy email is appended and the count advanced, so
                                // getLastUsedEmailAddress can return it as the last used address.
                                appsettings.recentEmails.add(legacysettings.email);
                                appsettings.recentEmailCount++;
                            }
                            // Removing the key with a synchronous commit keeps the next launch
                            // from migrating the legacy record again.
                            SharedPreferences.Editor prefedit = settingsPrefs.edit();
                            prefedit.remove("AppSettings");
                            prefedit.commit();
                        }
                        // Reached only after load and migration finished without throwing, which
                        // is the one way the constructor keeps the loaded settings.
                        needsReset = false;
                    } catch (Exception ex) {
                        needsReset = true;
                    }
                }
            } else {
                // A stored 0 means no schema was ever recorded, so this is a first install. Any
                // other mismatching number is an upgrade and also discards old settings, because
                // needsReset stays true.
                if (schemaVersion == 0) {
                    isFirstRun = true;
                }

                try {
                    synchronized (schemaVersionPrefs) {
                        SharedPreferences.Editor schemaVersionPrefsEditor = schemaVersionPrefs.edit();
                        // Records the current schema so that the next launch takes the load
                        // branch.
                        schemaVersionPrefsEditor.putInt("schemaVer", recSchemaVersion);
                        schemaVersionPrefsEditor.commit();
                    }
                } catch (Exception e) {

                }
            }
        } catch (Exception ex) {
            needsReset = true;
        }

        // Fresh defaults are written at once, so the store always matches recSchemaVersion
        // afterwards.
        if (needsReset) {
            appsettings = new AppSettings(context);
            updateRMS();
        }
        // Runs on every path, including after a reset.
        dynamicinfo.init(appContext);
    }

    /**
     * Passes an editor of the new settings store to appsettings.save. Returns true when neither
     * getting the editor nor saving throws. After Close nulls newSettingsPrefs, the synchronized
     * block throws NullPointerException, which is caught, so the call returns false.
     */
    public boolean updateRMS() {
        boolean changesUpdated = false;

        try {
            synchronized (newSettingsPrefs) {
                SharedPreferences.Editor settingsPrefsEditor = newSettingsPrefs.edit();
                appsettings.save(settingsPrefsEditor);
                changesUpdated = true;
            }
        } catch (Exception ex) {
            changesUpdated = false;
        }

        return changesUpdated;
    }

    public void setMaintenance(boolean maintenance) {
        dynamicinfo.setMaintenance(maintenance);
    }

    /**
     * Saves before dropping the preference references; from then on every updateRMS call returns
     * false.
     */
    public void Close() {
        updateRMS();
        newSettingsPrefs = null;
        settingsPrefs = null;
    }

    public boolean isFirstApplicationRun() {
        return isFirstRun;
    }

    /**
     * Clearing the cookie and uid leaves only the new credentials, so a fresh login is needed
     * before getCookie returns anything but "".
     */
    public void updateLoginInfo(String email, String password) {
        appsettings.email = email;
        appsettings.password = password;
        Arrays.fill(appsettings.cookieBytes, (byte) 0);
        appsettings.cookie = "";
        appsettings.uid = 0;
        updateRMS();
    }

    /**
     * Only updates memory; the value is written by the next updateRMS.
     */
    public void updateIMSI(String imsiNumber) {
        appsettings.imsi = imsiNumber;
    }

    public String getIMSI() {
        return appsettings.imsi;
    }

    /**
     * Gets the device id.
     *
     * @return the device id
     */
    public int getDeviceId() {
        return appsettings.deviceId;

    }

    public boolean isDIDAvailable() {
        return appsettings.didAvailable;
    }

    /**
     * Returns null, not an empty array, when didList is empty. Each piece split from didList on
     * "," that lacks a leading plus gains one, e.g. "4930" becomes "+4930".
     */
    public String[] getAvailableDIDs() {
        String[] availableDids = null;
        if (!appsettings.didList.equals("")) {
            availableDids = AppUtils.split(appsettings.didList, ",");
            for (int i = 0; i < availableDids.length; i++) {
                if (!availableDids[i].startsWith("+"))
                    availableDids[i] = "+" + availableDids[i];
            }
        }
        return availableDids;
    }

    public String getDID() {
        return appsettings.did;
    }

    public String getCallerID() {
        return appsettings.callerId;
    }

    public String getUpdateURL() {
        return appsettings.updateUrl;
    }

    public void setUserName(String userName) {
        appsettings.userName = userName;
    }

    public String getUserName() {
        return appsettings.userName;
    }

    public short getUpdateMandatoryCondition() {
        return appsettings.updateMandatory;
    }

    /**
     * Resets account and session fields and saves. Notifications are switched back on, and a new
     * DynamicInfo replaces the old one. Fields this method does not touch, such as recentEmails,
     * imsi, imei, deviceId, the ports, autoStartup and the SMS token lists, survive logout.
     */
    public void updateLogout() {
        appsettings.uid = 0;
        CrashLogger.setUserId(0);
        Arrays.fill(appsettings.cookieBytes, (byte) 0);
        appsettings.cookie = "";
        appsettings.credits = 0;

        appsettings.countryCodeIndex = 0;

        appsettings.email = "";
        appsettings.userName = "";
        appsettings.password = "";

        appsettings.countryCode = "";
        appsettings.callbackNumber = "";
        appsettings.callerId = "";
        appsettings.didList = "";
        appsettings.did = "";
        appsettings.gcmToken = "";

        appsettings.didAvailable = false;
        appsettings.randomCallsEnabled = false;
        appsettings.gcmTokenSent = false;
        appsettings.passwordChangeInitiated = false;
        appsettings.applicationNotificationEnabled = true;
        appsettings.showNotificationIcon = false;
        appsettings.nativeCallAndSmsIntegrated = false;

        appsettings.smsOffset = 0;

        appsettings.maxDrawableHeightPortrait = 0;
        appsettings.maxDrawableHeightLandscape = 0;

        //dynamic info
        dynamicinfo = new DynamicInfo();
        dynamicinfo.init(appContext);

        updateRMS();
    }

    public boolean updateLoginRecord(byte[] cookie, String callerId, int UID, short detectedCountryCode) {
        // The caller's array is stored by reference, and it must hold at least 16 bytes or the
        // next line throws IndexOutOfBoundsException.
        appsettings.cookieBytes = cookie;
        appsettings.cookie = new String(cookie, 0, 16);
        appsettings.callerId = callerId;
        appsettings.uid = UID;
        // Only positive codes replace the stored one, e.g. 44 becomes countryCode "44"; 0 keeps
        // whatever was there.
        if (detectedCountryCode > 0) {
            serverDetectedCountryCode = detectedCountryCode;
            appsettings.countryCode = "" + detectedCountryCode;
        }

        CrashLogger.setUserId(UID);

        return updateRMS();
    }

    /**
     * Applies only the keys present in cont and then saves. A "cc" of "+49" is stored as "49".
     */
    public boolean updateSettingsRecord(ContentValues cont) {

        if (cont.containsKey("cc")) {
            String cc = cont.getAsString("cc");
            String code = cc;
            if (cc.startsWith("+")) {
                code = cc.substring(1);
            }
            appsettings.countryCode = code;
        }

        if (cont.containsKey("ccIndex")) {
            appsettings.countryCodeIndex = (cont.getAsInteger("ccIndex"));
        }

        if (cont.containsKey("callbackNumber")) {
            appsettings.callbackNumber = (cont.getAsString("callbackNumber"));
        }

        if (cont.containsKey("autoStart")) {
            appsettings.autoStartup = (cont.getAsBoolean("autoStart"));
        }

        if (cont.containsKey("autoPorts")) {
            appsettings.autoPorts = (cont.getAsBoolean("autoPorts"));
        }

        if (cont.containsKey("regPort")) {
            appsettings.regPort = (cont.getAsInteger("regPort"));
        }

        if (cont.containsKey("callPort")) {
            appsettings.callPort = (cont.getAsInteger("callPort"));
        }

        if (cont.containsKey("enableRandomCalls")) {
            appsettings.randomCallsEnabled = (cont.getAsBoolean("enableRandomCalls"));
        }

        if (cont.containsKey("audioMode")) {
            appsettings.audioMode = (cont.getAsInteger("audioMode"));
        }

        // Cleared on every call before "did" is checked. A call without "did" therefore marks the
        // DID unavailable while keeping the old did value.
        appsettings.didAvailable = false;
        if (cont.containsKey("did")) {
            String did = cont.getAsString("did");
            if (did.length() > 0) {
                if (did.charAt(0) == '+') {
                    did = did.substring(1);
                }
                appsettings.did = did;

                // The leading plus is already stripped here. "+12345" becomes "12345", whose
                // length of 5 marks it available. "+123" is stored as "123" but stays unavailable.
                if (did.length() > 3) {
                    appsettings.didAvailable = true;
                }
            }
        }

        return updateRMS();
    }

    /**
     * Builds a snapshot for the UI. The "callerid", "isDIDAvailable", "uid" and "email" keys are
     * not read by updateSettingsRecord, so passing this back there applies only the editable keys.
     */
    public ContentValues getSettings() {
        ContentValues vals = new ContentValues();
        vals.put("uid", appsettings.uid);
        vals.put("email", appsettings.email);
        vals.put("callerid", appsettings.callerId);
        vals.put("cc", appsettings.countryCode);
        vals.put("ccIndex", appsettings.countryCodeIndex);
        vals.put("callbackNumber", appsettings.callbackNumber);
        vals.put("autoStart", appsettings.autoStartup);
        vals.put("autoPorts", appsettings.autoPorts);
        vals.put("regPort", appsettings.regPort);
        vals.put("callPort", appsettings.callPort);
        vals.put("enableRandomCalls", appsettings.randomCallsEnabled);
        vals.put("isDIDAvailable", appsettings.didAvailable);
        vals.put("did", appsettings.did);
        vals.put("audioMode", appsettings.audioMode);
        return vals;
    }

    public boolean updatePhoneSettingsRecord(int countryCode, int countryCodeIndex, String callbackNumber) {

        // A country code of 0 or below leaves both the code and its index unchanged, while the
        // callback number is always replaced.
        if (countryCode > 0) {
            appsettings.countryCode = "" + countryCode;
            appsettings.countryCodeIndex = countryCodeIndex;
        }
        appsettings.callbackNumber = callbackNumber;

        return updateRMS();
    }

    /**
     * Gets the cookie.
     *
     * @return the cookie
     */
    public byte[] getCookieB() {
        // Returns the stored array itself, so writes by the caller change the cookie in
        // appsettings.
        return appsettings.cookieBytes;
    }

    public String getCookie() {
        String cBytes = "";
        if (appsettings.cookieBytes == null) {
            cBytes = "";
        } else {
            cBytes = ByteStrings.toHex(appsettings.cookieBytes, 0, appsettings.cookieBytes.length);
            // A result starting with eight zero digits counts as no cookie, which covers the
            // zero-filled array that updateLoginInfo and updateLogout leave behind.
            if (cBytes.startsWith("00000000", 0))
                cBytes = "";
        }
        return cBytes;
    }

    public int getUID() {
        return (int) appsettings.uid;
    }

    public short getCredits() {
        return (short) appsettings.credits;
    }

    /**
     * Gets the email.
     *
     * @return the email
     */
    public String getEmail() {
        return appsettings.email;
    }

    public String getPassword() {
        return appsettings.password;
    }

    /**
     * Gets the phone.
     *
     * @return the phone
     */
    public String getPhone() {
        return appsettings.callbackNumber;
    }

    /**
     * Gets the country code.
     *
     * @return the country code
     */
    public String getCountryCode() {
        return appsettings.countryCode;
    }

    public int getCountryCodeIndex() {
        return appsettings.countryCodeIndex;
    }

    /**
     * Gets the auto startup.
     *
     * @return the auto startup
     */
    public boolean getAutoStartup() {
        return appsettings.autoStartup;
    }

    /**
     * Gets the auto ports.
     *
     * @return the auto ports
     */
    public boolean getAutoPorts() {
        return appsettings.autoPorts;
    }

    /**
     * Gets the reg port.
     *
     * @return the reg port
     */
    public int getRegPort() {
        return appsettings.regPort;
    }

    /**
     * Gets the call port.
     *
     * @return the call port
     */
    public int getCallPort() {
        return appsettings.callPort;
    }

    public boolean isRandomCallEnabled() {
        return appsettings.randomCallsEnabled;
    }

    public void enableRandomCalls(boolean enabled) {
        appsettings.randomCallsEnabled = enabled;
    }

    public void setAutoStartup(boolean autoStartup) {
        appsettings.autoStartup = autoStartup;
        updateRMS();
    }

    /**
     * Returns false when the lookup throws or gives an empty IMSI. If none is stored yet, the
     * current one is adopted in memory only and false is returned. True is returned only when both
     * are non-empty and differ.
     */
    public boolean hasIMSIChanged() {
        boolean hasIMSIChanged = false;
        String imsi;
        try {
            imsi = PhoneUtils.getSubscriberId(appContext);
        } catch (Exception pitemExc) {
            return hasIMSIChanged;
        }

        if (imsi.compareTo("") != 0) {
            if (getIMSI().compareTo("") == 0) {
                updateIMSI(imsi);
                hasIMSIChanged = false;
            } else {
                if (getIMSI().compareTo(imsi) == 0) {
                    hasIMSIChanged = false;
                } else {
                    hasIMSIChanged = true;
                }
            }
        }
        return hasIMSIChanged;
    }

    public void setUpdateURL(String url) {
        appsettings.updateUrl = url;
    }

    public boolean isUpdateMandatory() {
        // Any positive updateMandatory counts as mandatory; setUpdateStatus stores only 1 or 0.
        if (appsettings.updateMandatory > 0)
            return true;
        else
            return false;
    }

    public void setUpdateStatus(boolean available, boolean mandatory) {
        appsettings.updateAvailable = available;
        appsettings.updateMandatory = (mandatory) ? (short) 1 : (short) 0;
    }

    public boolean isUpdateAvailable() {
        return appsettings.updateAvailable;
    }

    public boolean isUpdateAlreadyShown() {
        return appsettings.updateAlreadyShown;
    }

    public void setUpdateAlreadyShown(boolean shown) {
        appsettings.updateAlreadyShown = shown;
    }


    public void setCallerID(String callerId) {

        // Null, empty or unchanged caller IDs return early, so nothing is saved for them.
        if (callerId == null || callerId.length() == 0) return;

        if (appsettings.callerId.compareTo(callerId) == 0)
            return;

        appsettings.callerId = callerId;
        // A blank callback number is filled from the new caller ID, so an existing callback number
        // is never overwritten here.
        if (AppUtils.isBlank(appsettings.callbackNumber)) {
            appsettings.callbackNumber = appsettings.callerId;
        }

        updateRMS();
    }

    public void updateCredits(short credits) {
        // Saves only when the value actually changes.
        if (appsettings.credits == credits)
            return;

        appsettings.credits = credits;
        updateRMS();

        return;
    }

    public void resetPasswordChangeInitiated(boolean initiated) {
        appsettings.passwordChangeInitiated = initiated;
    }

    public short isJRCodecsSupported() {
        return appsettings.jrCodecsSupported;
    }

    public void updateJRCodecsSupported(short enabled) {
        appsettings.jrCodecsSupported = enabled;
    }

    public void setGCMTokenSent(boolean sent) {
        appsettings.gcmTokenSent = sent;
    }

    /**
     * Returns false only when a token was already sent and the stored token equals the new one
     * ignoring case. For example, stored "AbC" with "abc" gives false. Every other case stores the
     * new token and returns true. Nothing is saved here.
     */
    public boolean isGCMTokenChanged(String token) {
        boolean gcm_changed = true;
        if (!appsettings.gcmTokenSent) {
            appsettings.gcmToken = token;
            gcm_changed = true;
        } else if (appsettings.gcmToken == null) {
            appsettings.gcmToken = token;
            gcm_changed = true;
        } else if (appsettings.gcmToken.length() == 0) {
            appsettings.gcmToken = token;
            gcm_changed = true;
        } else if (appsettings.gcmToken.compareToIgnoreCase(token) == 0) {
            gcm_changed = false;
        } else {
            appsettings.gcmToken = token;
            gcm_changed = true;
        }
        return gcm_changed;
    }

    /**
     * recentEmails works with recentEmailCount as an insertion cursor. Starting empty, "a" goes in
     * at 0 and the count becomes 1; "b" goes in at 1 and the count becomes 2. Using "a" again
     * removes it, steps the count back to 1 and reinserts it at 1, giving [b, a] with count 2.
     * Changes are not saved here.
     */
    public boolean isEmailAddressUsedRecently(String email) {
        boolean address_used = false;
        if (appsettings.recentEmails.contains(email)) {
            appsettings.recentEmails.remove(email);
            address_used = true;
            if (appsettings.recentEmailCount > 0)
                appsettings.recentEmailCount--;
            try {
                // insertElementAt throws when the cursor is past the list size. The catch then
                // resets the cursor to the size and puts the address at the front.
                appsettings.recentEmails.insertElementAt(email, appsettings.recentEmailCount);
            } catch (Exception exc) {
                appsettings.recentEmailCount = appsettings.recentEmails.size();
                appsettings.recentEmails.insertElementAt(email, 0);
            }

            appsettings.recentEmailCount++;
        } else {
            address_used = false;
            try {
                appsettings.recentEmails.insertElementAt(email, appsettings.recentEmailCount);
            } catch (Exception exc) {
                appsettings.recentEmailCount = appsettings.recentEmails.size();
                appsettings.recentEmails.insertElementAt(email, 0);
            }

            appsettings.recentEmailCount++;
            // Only new addresses wrap the cursor: once it reaches 7 it restarts at 0, so the next
            // new address goes in at the front. This method never removes any address except the
            // repeated one.
            if (appsettings.recentEmailCount >= 7)
                appsettings.recentEmailCount = 0;
        }
        return address_used;
    }


    public void removeRecentlyUsedEmail(String email) {
        if (appsettings.recentEmails.contains(email)) {
            appsettings.recentEmails.remove(email);
            // The cursor drops by one but never goes below 0. Nothing is saved here.
            appsettings.recentEmailCount--;
            if (appsettings.recentEmailCount < 0)
                appsettings.recentEmailCount = 0;
        }
    }

    public String getLastUsedEmailAddress() {
        // Returns the empty string if no more used-email address is present
        String last_used_email = "";

        if (appsettings.recentEmails.size() == 0)
            return last_used_email;

        if (appsettings.recentEmailCount == 0)
            return last_used_email;

        // Returns the entry just before the cursor. If the cursor is out of range, it is reset to
        // the list size as a side effect and the last entry is returned instead; "" is returned if
        // that also fails.
        try {
            last_used_email = appsettings.recentEmails.elementAt(appsettings.recentEmailCount - 1);
        } catch (Exception exc) {
            try {
                appsettings.recentEmailCount = appsettings.recentEmails.size();
                last_used_email = appsettings.recentEmails.elementAt(appsettings.recentEmailCount - 1);
            } catch (Exception exc1) {
                last_used_email = "";
            }
        }
        return last_used_email;
    }

    public void enableApplicationNotification(boolean e) {
        appsettings.applicationNotificationEnabled = e;
    }

    public boolean isApplicationNotificationEnabled() {
        return appsettings.applicationNotificationEnabled;
    }

    public boolean isApplicationNotificationShow() {
        return appsettings.showNotificationIcon;
    }

    public void setShowNotificationIcon(boolean state) {
        appsettings.showNotificationIcon = state;
    }

    public void integrateNativeCallAndSMS(boolean e) {
        appsettings.nativeCallAndSmsIntegrated = e;
    }

    public boolean isNativeCallAndSMSIntegrated() {
        return appsettings.nativeCallAndSmsIntegrated;
    }

    public int getAudioMode() {
        return appsettings.audioMode;
    }

    public boolean isAudioModeEnabled() {
        return appsettings.audioModeEnabled;
    }

    public void setAudioModeEnabled(boolean val) {
        appsettings.audioModeEnabled = val;
    }

    public void setSMSOffset(int offset) {
        appsettings.smsOffset = offset;
    }

    public int getSMSOffset() {
        return appsettings.smsOffset;
    }

    public boolean isMonitoredSMSToken(String tkn) {
        return appsettings.monitoredSmsTokens.contains(tkn);
    }

    /**
     * Duplicates are ignored, and a save happens only when a token is actually added.
     */
    public void addSMSTokenToMonitor(String token) {
        if (appsettings.monitoredSmsTokens.contains(token)) {

        } else {
            appsettings.monitoredSmsTokens.add(token);
            updateRMS();
        }
    }

    public void removeSMSTokenNumberAndMonitor(String token, String number) {
        // Pairs are stored as one string, token + ",," + number, e.g. "T1" and "555" become
        // "T1,,555". Removal matches that exact string.
        String tkn = token + ",," + number;
        appsettings.smsTokenNumbers.remove(tkn);
        updateRMS();
    }

    public boolean addSMSTokenNumber(String token, String number) {
        String tkn = token + ",," + number;
        // Returns false without saving when the same pair is already queued.
        if (appsettings.smsTokenNumbers.contains(tkn)) {
            return false;
        } else {
            appsettings.smsTokenNumbers.add(tkn);
            updateRMS();
            return true;
        }
    }

    /**
     * Returns the first queued pair in its combined token,,number form, or "" when none are
     * queued.
     */
    public String getNextSMSTokenNumber() {
        if (appsettings.smsTokenNumbers.size() == 0)
            return "";
        else
            return appsettings.smsTokenNumbers.firstElement();
    }

    public int getRecentViewedActivity() {
        return appsettings.recentViewedActivity;
    }

    public void setRecentViewedActivity(int activity) {
        appsettings.recentViewedActivity = activity;
    }

    public boolean isRecentViewedEnabled() {
        return appsettings.recentViewedEnabled;
    }

    /**
     * A device value of at least 2 characters wins and replaces the stored one in memory only.
     * Otherwise a stored value longer than 2 is reused. Failing both, a generated ID is stored and
     * saved.
     */
    public String getIMEI() {
        String i = DeviceUtils.getImeiOrEmpty(appContext);
        if (i == null || i.length() < 2) {
            if (appsettings.imei != null && appsettings.imei.length() > 2) {
                return appsettings.imei;
            }
            i = AppSettings.generateDeviceId();
            appsettings.imei = i;
            updateRMS();
        }
        appsettings.imei = i;
        return appsettings.imei;
    }

    public int getMaxDrawableHeight(boolean portrait) {
        int val = 0;
        if (portrait) {
            val = appsettings.maxDrawableHeightPortrait;
        } else {
            val = appsettings.maxDrawableHeightLandscape;
        }
        return val;
    }

    public void setMaxDrawableHeight(boolean portrait, int height) {
        if (portrait) {
            // Accepts the new height when none is set yet, or when it is at most 50 below the
            // current one. With 1000 stored, 960 is taken (difference 40), 900 is ignored
            // (difference 100), and any increase is taken. Nothing is saved here.
            if (appsettings.maxDrawableHeightPortrait <= 0 || (appsettings.maxDrawableHeightPortrait - height) <= 50) {
                appsettings.maxDrawableHeightPortrait = height;
            }
        } else {
            if (appsettings.maxDrawableHeightLandscape <= 0 || (appsettings.maxDrawableHeightLandscape - height) <= 50) {
                appsettings.maxDrawableHeightLandscape = height;
            }
        }
    }

    public void setAutoRoutingSetForCC(String cc, boolean autoRoute) {
        // Passing false never removes a code that was already added; the list only grows.
        if (autoRoute && !appsettings.autoRoutingCcs.contains(cc))
            appsettings.autoRoutingCcs.add(cc);
    }

    public boolean isAutoRoutingForCC(String cc) {
        return appsettings.autoRoutingCcs.contains(cc);
    }

    public boolean isPromptNeededForCC(String cc) {
        return !appsettings.promptNotNeededCcs.contains(cc);
    }

    /**
     * Adds each code at most once; the list only grows.
     */
    public void setPromptNotNeededForCC(String cc) {
        if (!appsettings.promptNotNeededCcs.contains(cc))
            appsettings.promptNotNeededCcs.add(cc);
    }

    public boolean isShowSlowConnectionDialog() {
        return appsettings.showSlowConnectionDialog;
    }

    /**
     * Takes no argument and can only turn the dialog off.
     */
    public void setShowSlowConnectionDialog() {
        appsettings.showSlowConnectionDialog = false;
    }

    public static final int DEFAULT_MAINTENANCE_TIMEOUT = 600;

    public static final int MIN_CREDITS_FOR_CALL = 10;
    public static final int MAX_PENDING_MESSAGES_ALLOWED = 16;

    /**
     * Static, so one StateHolder is shared by every instance of this class.
     */
    public static StateHolder si = new StateHolder();
}
