/*
 * Gives static getters and setters over the preferences and user info objects held as static
 * fields of SettingsStore, and saves them through the SettingsStore instance kept in a static
 * field. Building a SettingsManager installs the context and store for every static method, so it
 * must happen before any method that calls settingsStore. Some setters persist at once through
 * saveSettings; others only change the in-memory objects and rely on a later saveSettings call.
 * The version checks compare stored strings against the value from DeviceUtils.getAppVersion.
 */
package app.session;

import android.content.Context;
import android.text.TextUtils;

import app.gcm.GcmHelper;
import app.util.DeviceUtils;
import app.util.PhoneUtils;
import app.util.TimeUtils;

import com.brarotec.android.MainApplication;

/**
 * Static access to the settings held in {@link SettingsStore}.
 */
public class SettingsManager {
	public static final String rmsTag = "RMS";
	public Object extraState = null;

	// actual settings store and buffer
	public static SettingsStore settingsStore = null;
	/**
	 * Static so the static methods can reach it; getHardwareIdOrInit fills it from MainApplication
	 * when no manager has set it.
	 */
	public static Context appContext = null;
	
	public static boolean sessionFlag = false;
	public static String appVersionName;

	public static final int maxRetries = 16;
	public static final int maxAttempts = 10;

	/**
	 * @param context
	 *            the context wrapping the settings access
	 * @param store
	 *            the settings store containing the actual data
	 */
	public SettingsManager(Context context, SettingsStore store) {
		// Overwrites the shared static context and store, so the most recently built manager
		// serves all static calls. appVersionName becomes null when the package lookup fails.
		appContext = context;
		settingsStore = store;
		appVersionName = AppConstants.getVersionName(appContext);
	}

	/** True unless the account is flagged and has no credit left. */
	public static boolean isCallAllowed() {
		// Calls are blocked only by bit 0x400000 of the flag word together with credits below
		// 0.01; either condition alone does not block. Example: that bit set with 0.005 credits
		// gives false, while the same flag with 2.0 credits gives true.
		return (SettingsStore.userInfo.flag & 0x400000l) <= 0 || !(SettingsStore.userInfo.credits < 0.01);
	}
	
	/**
	 * Each of these two reports whether one bit of the user's flag word is set.
	 */
	public static boolean isFeatureFlag40000Set() { return (SettingsStore.userInfo.flag & 0x40000l) > 0; }
	public static boolean isFeatureFlag80000Set() { return (SettingsStore.userInfo.flag & 0x80000l) > 0; }	

	/** Persist all changes into the settings store. */
	public static void saveSettings() { settingsStore.saveSettings(); }

	public static boolean isDisabledFeature() { return false; }
	   
	public static boolean isLegacyMode() { return false; }

	/**
	 * Without a store, these two report false or do nothing, so they can be called before a
	 * manager is built.
	 */
	public static Boolean				isFirstCall() { return settingsStore == null ? false : settingsStore.isFirstCall(); }
	public static void				markFirstCallDone() { if (settingsStore == null) return; settingsStore.markFirstCallDone(); }
	/**
	 * Stores and saves the DeviceUtils.getAppVersion value when it differs from the recorded one.
	 * It returns true only on such a change, so the first call after the value changes returns
	 * true and later calls return false.
	 */
	public static boolean 			updateVersionIfChanged() {
		String hw = getHardwareIdOrInit();
		if (hw.equals(SettingsStore.preferences.currentVersion)) return false;
		SettingsStore.preferences.currentVersion = hw;
		settingsStore.saveSettings();	return true;
	}
	
	/**
	 * These two are instance methods, yet they act on the shared static preferences.
	 */
	public void						hideShowPromotionDialog() { SettingsStore.preferences.ShowPromotionDialog = false; }
	
	public boolean					isShowPromotionDialog() { return SettingsStore.preferences.ShowPromotionDialog; }
	/**
	 * Codes 1, 2 and 3 each pick one of three stored ports; any other code reads as 0.
	 */
	public static int				getLastLoginPort(short val) {
		switch (val) {
		case 1: return SettingsStore.preferences.LastLoginWifiPort;
		case 2: return SettingsStore.preferences.LastLogin2GPort;
		case 3: return SettingsStore.preferences.LastLogin3GPort;
		default: return 0;
		}
	}
	/**
	 * An unknown code changes no port but still saves all settings.
	 */
	public static void				setLastLoginPort(short val, int port) {
		switch (val) {
		case 1: SettingsStore.preferences.LastLoginWifiPort = port; break;
		case 2: SettingsStore.preferences.LastLogin2GPort = port; break;
		case 3: SettingsStore.preferences.LastLogin3GPort = port; break;
		}
		settingsStore.saveSettings();
	}
	/**
	 * The only getter here that guards against a missing store or user info, returning 0; the
	 * getters below dereference SettingsStore.userInfo directly.
	 */
	public static long				getUid() { return (settingsStore == null || SettingsStore.userInfo == null) ? 0 : SettingsStore.userInfo.uid; }
	public static String			getPhone() { return SettingsStore.userInfo.phone; }
	public static String			getCookie() { return SettingsStore.userInfo.cookie; }
	public static String 			getName() { return SettingsStore.userInfo.name; }
	public static String			getEmail() { return SettingsStore.userInfo.email; }
	public static String 			getPassword() { return SettingsStore.userInfo.password; }
	public static String			getLastUsedEmail() { return SettingsStore.preferences.lastUsedEmail; }
	public static void				setLastUsedEmail(String val) { SettingsStore.preferences.lastUsedEmail = val; }	
	public static boolean			isAudioModeEnabled() { return SettingsStore.preferences.AudioModeEnabled; }
	public static void				setAudioModeEnabled(boolean mode) { SettingsStore.preferences.AudioModeEnabled = mode; }

	public static int				getAudioMode() { return SettingsStore.preferences.AudioMode; }
	public static void 				setAudioMode(int audioMode) { SettingsStore.preferences.AudioMode = audioMode; }

	/**
	 * Records the destination, the channel and the current TimeUtils.now() time together; none of
	 * it is saved until the next saveSettings.
	 */
	public static void				setLastCodeSent(String no, String via) { SettingsStore.preferences.lastCodeSentTo = no; SettingsStore.preferences.lastCodeSentVia = via; SettingsStore.preferences.lastCodeSentTime = TimeUtils.now(); }
	public static long 				getLastCodeSentTime() { return SettingsStore.preferences.lastCodeSentTime; }
	public static String 			getLastCodeSentTo() { return SettingsStore.preferences.lastCodeSentTo; }
	public static String 			getLastCodeSentVia() { return SettingsStore.preferences.lastCodeSentVia; }
	public static String			getImsi() { return settingsStore.imsi; }
	public static String 			getImei() { return settingsStore.imei; }
	public static String			getHardwareId() { return DeviceUtils.getAppVersion(appContext); }
	public static String			getHelpUrl() { return SettingsStore.userInfo.helpurl; }	
	/**
	 * Falls back to the application context when no manager has set appContext, so the version
	 * checks work before construction.
	 */
	public static String			getHardwareIdOrInit(){	    	if(appContext==null)	    		appContext = MainApplication.getAppContext();  	return DeviceUtils.getAppVersion(appContext); }
	
	public static Boolean			isNewInstall() { return settingsStore.isNewInstall(); }
	/**
	 * PhoneUtils cleans the number first, so formatting characters do not stop a match on the
	 * test-call prefix.
	 */
	public static boolean 			isTestCallNumber(String testCallDest) { return (PhoneUtils.cleanNumber(testCallDest, true, true)).startsWith(AppConstants.testCallPrefix); }
	public static void 				setCountry(String name, String code) { setCountryCode(code); }
	/**
	 * An empty or null stored code falls back to PhoneUtils' default country code.
	 */
	public static String 			getCountryCode() { return !TextUtils.isEmpty(SettingsStore.preferences.CountryCode) ? SettingsStore.preferences.CountryCode : PhoneUtils.getDefaultCountryCode(); }
	/**
	 * Also selects the country in PhoneUtils and saves at once.
	 */
	public static void 				setCountryCode(String code) { SettingsStore.preferences.CountryCode = code; PhoneUtils.selectCountry(code); settingsStore.saveSettings(); }
	public static boolean 			isNotPromptForCc(String code) { return !SettingsStore.preferences.PromptForCCAutoRouting.contains(code); }
	/**
	 * Adds the code only when it is absent, keeping the list free of duplicates.
	 */
	public static void 				addPromptForCcRouting(String code) { if (!SettingsStore.preferences.PromptForCCAutoRouting.contains(code)) 
																			SettingsStore.preferences.PromptForCCAutoRouting.add(code); }
	public static boolean 			isSpecificCountryAutoRouting(String code) { return SettingsStore.preferences.SpecificCountryAutoRouting.contains(code) ? true : false; }
	/**
	 * A false mode neither adds nor removes the code.
	 */
	public static void 				addSpecificCountryAutoRouting(String code, boolean mode) { if (mode && !SettingsStore.preferences.SpecificCountryAutoRouting.contains(code)) SettingsStore.preferences.SpecificCountryAutoRouting.add(code); }
	/**
	 * The cast drops the fraction, so 12.75 credits read as 12.
	 */
	public static short 			getCredits() { return (short) SettingsStore.userInfo.credits; }
	/**
	 * Timestamps here and in the update and review checks are seconds since the epoch.
	 */
	public static void 				setReviewRating(int rating) { SettingsStore.preferences.reviewShownTimestamp = System.currentTimeMillis() / 1000; SettingsStore.preferences.reviewRating = rating; }
	public static boolean 			isAutoStart() { return SettingsStore.preferences.AutoStart; }
	public static void 				setAutoStart(boolean autoStart) { SettingsStore.preferences.AutoStart = autoStart; settingsStore.saveSettings(); }
	public static boolean 			isIntegrateNativeCallAndSms() { return SettingsStore.preferences.IntegrateNativeCallAndSMS; }
	public static void 				setIntegrateNativeCallAndSms(boolean integrate) { SettingsStore.preferences.IntegrateNativeCallAndSMS = integrate; }
	public static boolean 			isHdAudioEnabled() { return SettingsStore.preferences.HDAudioSetting; }
	public static boolean 			isLoggedIn() {	return !TextUtils.isEmpty(SettingsStore.userInfo.cookie);	}
	public static void 				setGcmTokenSent(boolean sent) { SettingsStore.preferences.GCMTokenSent = sent; }
	public static long 				getLastCrashLogUploadTime() { return SettingsStore.preferences.LastCrashLogUploadTime; }
	public static void 				updateLastCrashLogUploadTime() { SettingsStore.preferences.LastCrashLogUploadTime = TimeUtils.now(); }
	public static boolean 			isRemoteEchoCancellation() { return SettingsStore.preferences.RemoteEchoCancellation; }
	public static void 				setRemoteEchoCancellation(boolean isRemoteEchoCancellation) { SettingsStore.preferences.RemoteEchoCancellation = isRemoteEchoCancellation; }	
	public static boolean 			isSlowConnectionDialogShown() { return SettingsStore.preferences.SlowConnectionDialogShown; }
	public static void 				clearSlowConnectionDialog() { SettingsStore.preferences.SlowConnectionDialogShown = false; }
	public static boolean 			isOpenElesSafe() { return SettingsStore.preferences.OpenELESSafeFlag; }
	public static void 				setOpenElesSafeFlag(boolean isOpenElesSafe) { SettingsStore.preferences.OpenELESSafeFlag = isOpenElesSafe; settingsStore.saveSettings(); }
	public static boolean 			isTryingCallOverOpenEles() { return SettingsStore.preferences.TryingCallOverOpenELES; }
	public static void 				setTryingCallOverOpenEles(boolean isTryingCallOverOpenEles) { SettingsStore.preferences.TryingCallOverOpenELES = isTryingCallOverOpenEles; settingsStore.saveSettings();	}
	/**
	 * True when the stored expired version equals the current DeviceUtils value;
	 * markVersionExpired stores that value and saves.
	 */
	public static boolean 			isVersionExpired() { String hw = getHardwareIdOrInit(); if (hw.equals(SettingsStore.preferences.expiredVersion)) return true; return false; }
	public static void 				markVersionExpired() { SettingsStore.preferences.expiredVersion = getHardwareIdOrInit(); settingsStore.saveSettings(); }
	public static boolean 			isUpdateRecent(String newVersion) {
		// 1209600 seconds is 14 days. The same version shown 10 days ago counts as recent; one
		// shown 15 days ago, or any different version, does not.
		long now = System.currentTimeMillis() / 1000; if (SettingsStore.preferences.updatedVersion.equals(newVersion) && (now - SettingsStore.preferences.updateShownTimestamp) < 1209600) return true;
		else return false;
	}
	/**
	 * Also records the current value as outdatedVersion and restarts the 14-day window that
	 * isUpdateRecent reads.
	 */
	public static void 				setUpdatedVersion(String newVersion) { SettingsStore.preferences.outdatedVersion = getHardwareIdOrInit(); SettingsStore.preferences.updatedVersion = newVersion; SettingsStore.preferences.updateShownTimestamp = System.currentTimeMillis() / 1000; }

	/**
	 * Returns false after a rating of 4 or more. Otherwise it returns true only when the long-call
	 * count is a multiple of 3, for example 6 but not 7. A true result stamps the time in memory
	 * without saving.
	 */
	public static boolean 			shouldShowReview() { long now = System.currentTimeMillis() / 1000; if (SettingsStore.preferences.reviewRating >= 4) return false; if (SettingsStore.preferences.longCalls % 3 > 0) return false;
																						SettingsStore.preferences.reviewShownTimestamp = now; return true; }
	public static void 				incrementLongCalls() { SettingsStore.preferences.longCalls++; }

	public static boolean 			isShowFavorites() { return SettingsStore.preferences.showFavorites; }
	public static void 				setShowFavorites(boolean showFavorites) { SettingsStore.preferences.showFavorites = showFavorites; }

	/**
	 * Returns true when there is no store. Otherwise it returns true and saves only when the
	 * signature is new, and returns false for a duplicate.
	 */
	public static boolean 			addCrashSignature(String signature) { if (settingsStore == null) return true; if (SettingsStore.preferences.crashSignature.add(signature)) { settingsStore.saveSettings(); return true; } else return false; }
	/**
	 * While no token has been sent, or the stored token is empty, the new token is stored and
	 * announced. Otherwise a case-insensitive match with the stored token is ignored, and any
	 * other value replaces it and is announced. Nothing is saved here.
	 */
	public static void 				setGcmToken(String token, boolean notify) {
		if (!SettingsStore.preferences.GCMTokenSent) {
			SettingsStore.preferences.GCMToken = token;
			notifyTokenChanged(token, notify);
			return;
		}
		if (TextUtils.isEmpty(SettingsStore.preferences.GCMToken)) {
			SettingsStore.preferences.GCMToken = token;
			notifyTokenChanged(token, notify);
			return;
		}
		if (SettingsStore.preferences.GCMToken.equalsIgnoreCase(token)) return;
		SettingsStore.preferences.GCMToken = token; notifyTokenChanged(token, notify);
	}

	/**
	 * With notify false, the token change stays local.
	 */
	public static void notifyTokenChanged(String token, boolean notify) { if (notify) GcmHelper.sendTokenRequest(); }
	
	/**
	 * Prefers the stored callback number and falls back to the user's phone; a null or non-numeric
	 * value makes parsing throw, which yields 0.
	 */
	public static long						getCallbackNumber() { 
			
		try
		{
			if (TextUtils.isEmpty(SettingsStore.preferences.CallbackNumber))
				return Long.parseLong(getPhone());
			 
			return Long.parseLong(SettingsStore.preferences.CallbackNumber); 
		}
		catch (Exception e)
		{
			return 0;
		}	
	}
	
	/**
	 * The flag lives only in memory and is not persisted.
	 */
	public static void setSessionFlag(boolean f) { SettingsManager.sessionFlag = f; }	
}
