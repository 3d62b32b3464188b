/*
 * Keeps the user info and preferences in static fields, serializes both to JSON with Gson under
 * two keys in a private SharedPreferences file, and tells the BackupManager after each save. The
 * constructor sets the start-up order. It detects a new install by the missing preferences key and
 * migrates the legacy IMEI and IMSI, then loads the JSON and fills a missing IMEI. It clears user
 * data when the subscriber id changes, and resets crash and version data after an app version
 * change. The typed put and get methods read and write single keys in the same file, each under a
 * lock on the preferences object.
 */
package app.session;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import app.util.Logger;
import app.util.CrashLogger;
import app.util.DeviceUtils;
import app.util.PhoneUtils;

import com.brarotec.android.MainApplication;
import com.brarotec.android.settings.Preferences;
import com.brarotec.android.brarotec.BraroTecAPI;

import java.util.HashSet;

/**
 * Holds the user info and preferences and persists them as JSON in
 * SharedPreferences.
 */
public class SettingsStore {

	/** The context that is saving the information. */
	public Context context;

	// classes that hold the actual objects
	public static BraroTecAPI.Response	userInfo	= new BraroTecAPI.Response();
	/**
	 * Static, so a new SettingsStore or a loadSettings call replaces the object every reader sees;
	 * readers must not keep it across a load.
	 */
	public static Preferences preferences = new Preferences();
	
	/**
	 * Set by each constructor; notifyBackupChanged uses it, so saving needs a store to have been
	 * built first.
	 */
	public static BackupManager backupManager = null;
	
	/** keys for persistence */
	public static final String settingsPrefsName= "com.brarotec.android.SETTINGS";
	public static final String appSettingsName = "AppSettings";
	public static final String ccPrefsName = "com.brarotec.android.CC";
    public static final String systemPrefKey = "SystemPref";
	public static final String userInfoKey = "UserInfo";

	/**
	 * Set only by setUserInfo for registered users; the IMSI and IMEI are kept both here and under
	 * their own keys.
	 */
	public String cookie = "";
	public String imsi = "";
	public String imei= "";
	
	public SharedPreferences prefs;
	public SharedPreferences ccPrefs;
	
	public boolean newInstall = false;
	private void notifyBackupChanged() { backupManager.dataChanged(); }	
	
	/**
	 * Prefers the device IMEI when it is longer than 6 characters, then the current field when it
	 * is longer than 2. Otherwise it puts a serial or random id in the field and saves the JSON
	 * settings. The constructor then writes the result under the IMEI key.
	 */
	private String resolveImei() {
		String	out	= DeviceUtils.getImeiOrEmpty(context);
		if (out != null && out.length() > 6)
			return out;
		if (imei != null && imei.length() > 2)
			return imei;
		imei = DeviceUtils.getSerialOrRandomId();
		saveSettings();
		return imei;
	}

	public void migrateLegacyPrefs(Context initalContext)
	{
		// Mode 0 is MODE_PRIVATE; absent legacy keys keep the current field values.
		SharedPreferences appSettings= initalContext.getSharedPreferences("NEWSETTINGS_PERSISTENCE", 0);
		
    	imei = appSettings.getString("IMEI", imei);
    	imsi = appSettings.getString("IMSI", imsi);
    	
    	// Copies both ids into the new file only when a legacy IMEI existed; the IMSI is copied
    	// even when it is empty.
    	if (!imei.equals(""))
    	{
    		putString("IMEI", imei);
    		putString("IMSI", imsi);
    	}
	}
	
	public Boolean isFirstCall() { return preferences == null ? false : preferences.firstCall; }
	public void markFirstCallDone() { if (preferences == null) return; preferences.firstCall = false; saveSettings(); }
	/** Create our settings store.
	 * 
	 * @param initalContext the context that creates our settings store.
	 */
	public SettingsStore(Context initalContext) {
		this.context = initalContext;
		
		backupManager = new BackupManager(context);
		
		prefs = initalContext.getSharedPreferences(settingsPrefsName, android.content.Context.MODE_PRIVATE);
		ccPrefs = initalContext.getSharedPreferences(ccPrefsName, android.content.Context.MODE_PRIVATE);
		
		newInstall = false;		
    	// A missing preferences key marks a first run; the legacy ids are moved before the keys
    	// are read below.
    	if (!prefs.contains(systemPrefKey))
    	{
    		newInstall = true;
    		migrateLegacyPrefs(initalContext);    		
    	}
    	
    	// Loaded first, so that the saves below (new IMEI, changed IMSI) keep the stored preferences.
    	loadSettings();
    	
    	imei = getString("IMEI", "");
		imsi = getString("IMSI", "");
		
		// resolveImei runs only when the IMEI key is absent or empty, and its result is stored
		// under that key.
		if (imei.equals(""))
		{
			imei = resolveImei();
			putString("IMEI",imei);
			
		}
		String newIMSI ="";
		// Any failure reading the subscriber id keeps the stored one, so no reset follows.
		try {
			newIMSI = PhoneUtils.getSubscriberId(context);
		} catch (Exception e) {
			// fall back to the stored IMSI
			newIMSI = imsi;
		}
		// A changed subscriber id clears the user data; the other preferences stay.
		if(!imsi.equals(newIMSI)){
			
			imsi = newIMSI;
			putString("IMSI", imsi);
			resetUserData();
		}
		
    	String verCur = MainApplication.getAppVersion();
    	boolean needSave = false;
    	// An app version change clears the crash signatures and version markers; one save then
    	// covers both this and a new install.
    	if (!preferences.appVersion.equals(verCur)) { resetCrashAndVersion(); preferences.appVersion = verCur; needSave = true; } 
		if (newInstall || needSave) saveSettings();		
	}

	/** Return whether this is the first use of this application. */
	public Boolean isNewInstall()	{ return newInstall; }

	/** Reset all user-specific settings. */
	public void resetUserData()	{
		// Clears the crash logger's user id and swaps in empty user info, then saves and notifies
		// backup before resetting the default country.
		CrashLogger.setUserId(0L);
		userInfo = new BraroTecAPI.Response();
		preferences.CountryCode = ""; preferences.lastCodeSentTo = "";
		saveSettings();
		notifyBackupChanged();
		PhoneUtils.initDefaultCountry();
	}

	/** Reset some of the crash settings. */
	public void resetCrashAndVersion() { preferences.crashSignature = new HashSet<String>(); preferences.expiredVersion = ""; preferences.updatedVersion = ""; }

	/** Persist current preferences to the settings store.
	 * 
	 * @return true if settings was persisted to the settings storage correctly.
	 */
	public boolean saveSettings() {
		// Returns true when serializing and committing throw no exception; errors are logged and
		// give false.
		boolean result = false;
		try {
			// Locking prefs keeps this write from interleaving with the typed put and get methods.
			synchronized (prefs) {
				SharedPreferences.Editor pe = prefs.edit();
				writeAll(pe);
				
				notifyBackupChanged();
			}
			
			result = true;
		} catch (Exception ex) {
			Logger.logError(ex, Logger.begin("Unable to updateRMS(): "));
		}
		
		return result;
	}

	
	private void writeAll(SharedPreferences.Editor pe) {
		Gson gson	= new Gson();
		// Both objects go into one commit, so the two keys are written together.
		pe.putString(systemPrefKey, gson.toJson(preferences));
		pe.putString(userInfoKey, gson.toJson(userInfo));
		pe.commit();
	}

	
	/** Fetch the current preferences from the settings store. */
	public void loadSettings() {
		Gson gson	= new Gson();
		// When a key is missing or parses to null, a fresh default object takes its place, so
		// preferences and userInfo are never null after a load.
		preferences	= gson.fromJson(prefs.getString(systemPrefKey, ""), Preferences.class);
		if (preferences == null)
			preferences	= new Preferences();
		userInfo	= gson.fromJson(prefs.getString(userInfoKey, ""), BraroTecAPI.Response.class);
		if (userInfo == null)
			userInfo	= new BraroTecAPI.Response();
	}

	/** Update or add a <tt>boolean</tt> value to the persistence store. */
	public boolean putBoolean(String name, Boolean value) {
		// Each put commits at once and returns false only when an exception is caught and logged.
		boolean returnValue = true;
		try {
		    synchronized (prefs) {
				SharedPreferences.Editor pe = prefs.edit();
				pe.putBoolean(name, value); pe.commit();
			}
		} catch (Exception ex) { returnValue = false; Logger.logError(ex, Logger.begin("Unable to set long value in RMS:")); }
		
		return returnValue;
	}

	/** Update or add a <tt>long</tt> value to the persistence store. */
	public boolean putLong(String name, long value) {
		boolean returnValue = true;
		try {
		    synchronized (prefs) {
				SharedPreferences.Editor pe = prefs.edit();
				pe.putLong(name, value); pe.commit();
			}
		} catch (Exception ex) { returnValue = false; Logger.logError(ex, Logger.begin("Unable to set long value in RMS:")); }
		
		return returnValue;
	}

	/** Update or add an <tt>int</tt> value to the persistence store. */
	public boolean putInt(String name, int value) {
		boolean returnValue = true;
		try {
		    synchronized (prefs) {
				SharedPreferences.Editor pe = prefs.edit();
				pe.putInt(name, value); pe.commit();
			}
		} catch (Exception ex) { returnValue = false; Logger.logError(ex, Logger.begin("Unable to set int value in RMS:")); }
		
		return returnValue;
	}

	/** Update or add a <tt>String</tt> value to the persistence store. */
	public boolean putString(String name, String value) {
		boolean returnValue = true;
		try {
			synchronized (prefs) {
				SharedPreferences.Editor pe = prefs.edit();
				pe.putString(name, value);
				pe.commit();
			}
		} catch (Exception ex) { returnValue = false; Logger.logError(ex, Logger.begin("Unable to set long value in RMS:")); }
		
		return returnValue;
	}

	/**
	 * Each getter returns the default when the key is absent or reading it throws, for example
	 * when the stored value has another type.
	 */
	public Boolean getBoolean(String name, Boolean defaultValue) {
		Boolean returnValue;
		try {
			
			synchronized (prefs) {
				if (prefs.contains(name))
					returnValue = prefs.getBoolean(name, defaultValue);
				else
					returnValue = defaultValue;
			}
		} catch (Exception ex) { returnValue = defaultValue; Logger.logError(ex, Logger.begin("Unable to fet long value in RMS:")); }
		
		return returnValue;
	}

	public long getLong(String name, long defaultValue) {
		long returnValue;
		try {
			
			synchronized (prefs) {
				if (prefs.contains(name))
					returnValue = prefs.getLong(name, defaultValue);
				else
					returnValue = defaultValue;
			}
		} catch (Exception ex) { returnValue = defaultValue; Logger.logError(ex, Logger.begin("Unable to fet long value in RMS:")); }
		
		return returnValue;
	}

	public int getInt(String name, int defaultValue) {
		int returnValue;
		try {
			
			synchronized (prefs) {
				if (prefs.contains(name))
					returnValue = prefs.getInt(name, defaultValue);
				else
					returnValue = defaultValue;
			}
		} catch (Exception ex) { returnValue = defaultValue; Logger.logError(ex, Logger.begin("Unable to get int value in RMS:")); }
		
		return returnValue;
	}

	public String getString(String name, String defaultValue) {
		String returnValue;
		try {
			
			synchronized (prefs) {
				if (prefs.contains(name))
					returnValue = prefs.getString(name, defaultValue);
				else
					returnValue = defaultValue;
			}
		} catch (Exception ex) { returnValue = defaultValue; Logger.logError(ex, Logger.begin("Unable to fet long value in RMS:")); }
		
		return returnValue;
	}
	
	/**
	 * The response always replaces the in-memory user info; only for a registered user is the
	 * cookie copied into the field and everything saved.
	 */
	public void setUserInfo(BraroTecAPI.Response response, boolean isRegistered)
	{
		userInfo = response;
		if (isRegistered)
		{
			this.cookie = userInfo.cookie;
			saveSettings();
			notifyBackupChanged();
		}
	}
	
}
