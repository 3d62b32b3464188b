/*
 * Holds the app's settings as public mutable fields with defaults and no behavior, and callers
 * read and assign the fields directly. Strings start empty rather than null and the collections
 * start allocated, so a fresh instance can be used without null checks.
 */
package com.brarotec.android.settings;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * Straight up settings object. No frills.
 */
public class Preferences {

    public String appVersion = "";
    public String CountryCode = "";
    public String CallbackNumber = "";
    public String GCMToken = "";
    public boolean GCMTokenSent = false;
    public boolean firstCall = true;
    public boolean IntegrateNativeCallAndSMS = false;
    public boolean ShowPromotionDialog = true;
    public String  NotificationTone = "";
    public String lastCodeSentTo = "";
    public String lastCodeSentVia = "";
    public long lastCodeSentTime = 0;
    public long LastLAC = 0;
    public long LastCID = 0;
    public int  AudioMode = 0;
    public boolean  AutoStart = true;
    public boolean  AudioModeEnabled = false;
    public String expiredVersion = "";
    public String updatedVersion = "";
    public String outdatedVersion = "";
    public String currentVersion = "";
    public long updateShownTimestamp = 0L;
    public long reviewShownTimestamp = 0L;
    public int reviewRating = 0;
    public String lastUsedEmail = "";
    public boolean showFavorites = false;
    public int longCalls = 0;
    /**
     * Vector with an initial capacity of 32; its methods are synchronized, unlike the HashSet
     * below.
     */
    public Vector<String> SpecificCountryAutoRouting = new Vector<>(32);
    public Vector<String> PromptForCCAutoRouting = new Vector<>(32);
    /**
     * Being a set, it keeps each signature once, so adding a duplicate has no effect.
     */
    public Set<String> crashSignature = new HashSet<>();
    public boolean SlowConnectionDialogShown = true;
    public int LastLoginWifiPort = 0;
    public int LastLogin2GPort = 0;
    public int LastLogin3GPort = 0;

    public boolean RemoteEchoCancellation = true;

    public boolean OpenELESSafeFlag = false;

    public boolean TryingCallOverOpenELES = false;

    public long LastCrashLogUploadTime = 0;

    public boolean HDAudioSetting = false;

    // Per-stream volumes, -1 when not set
    public int mStreamVolume = -1;
    public int mStreamBTVolume = -1;
    public int mStreamHSVolume = -1;
    public int mStreamSpeakerVolume = -1;

}
