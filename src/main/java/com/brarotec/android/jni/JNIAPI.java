/*
 * Java side of the native library. The constructor tries to load the library and, if that worked,
 * calls native Init with the crash log directory, ignoring any Exception it throws. loadLibrary
 * does its work only on its first call, because loadAttempted starts true and is cleared there.
 * Later calls return false without retrying, even after a successful load, so callers should read
 * isLibraryLoaded for the real state. The remaining native methods cover login, contacts, calls,
 * audio buffers, rates, payments and location. Each of them needs the library loaded before it is
 * called.
 */
package com.brarotec.android.jni;

import app.session.SettingsStore;
import app.util.CrashLogger;

import java.nio.ByteBuffer;

public class JNIAPI {

    public static final String LIBRARY_NAME = "JNIMain";
    public static boolean initialized = false;
    /**
     * True means a load may still be attempted; loadLibrary sets it to false before trying.
     */
    public static boolean loadAttempted = true;
    /**
     * Set only by loadLibrary. It stays false if System.loadLibrary threw UnsatisfiedLinkError.
     */
    public static boolean libraryLoaded = false;

    public JNIAPI(SettingsStore settings) {
        loadLibrary();
        // Skipping Init when the load failed avoids the UnsatisfiedLinkError raised by calling a
        // native method with no library bound.
        if (!isLibraryLoaded())	{
            return;
        }
        try {
            Init(CrashLogger.getLogDirectory());
        } catch (final Exception jexc) {
            // Native initialization failures are ignored
        }
    }

    public static boolean isLibraryLoaded() {
        return libraryLoaded;
    }

    public static boolean loadLibrary() {
        // Every call after the first returns false whatever happened the first time. For example,
        // after a successful load a repeat call still returns false.
        if (!loadAttempted) return false;
        loadAttempted = false;

        // The library loaded is "brarotec", not LIBRARY_NAME.
        libraryLoaded = tryLoadLibrary("brarotec");
        if (!libraryLoaded) return false;

        return libraryLoaded;
    }

    /**
     * Only UnsatisfiedLinkError is caught; any other throwable from System.loadLibrary reaches the
     * caller.
     */
    public static boolean tryLoadLibrary(String name) {
        try {
            System.loadLibrary(name);
        } catch (final UnsatisfiedLinkError uexc) {
            return false;
        }
        return true;
    }

    public native boolean Init(String location);
    public native void testReg();
    public native void setServer(String address, int port);
    public native void setCookie(long userId, String cookie);
    public native void InitializeBraroTec(String platform, String branding, String product, String version, String locale, int userId, String[] country_code, String[] cookie);
    public native void setNetwork(String address, int port, String address2, String port2, int type);
    public native String support(long id, long ts, String subject, String merchant_msg, int category, String cdr_email);
    public native String sendGCMToken(String token, int flags);

    public native String login(String type, String value, String name, int apiId, String code);
    public native String login_thirdparty(String token, String x, int id, String name);
    public native String login_oldcookie(String otp);
    public native String login(int type);
    public native String onSMS(String sender, String message);
    public native String setProfile(String email, String genderString);
    public native String invite(String email_ids, long contact_id);
    public native String redeemVoucher(String string);
    public native String review(int ratings_stars, String merchant_msg);
    public native void setAudioProcessing(int flags);
    public native void setJavaRecorderCodecs(int is_android_ver_lollipop);
    public native void setJavaAudioBuffer(ByteBuffer playback, int playback_frames, int playback_rate,
                                          ByteBuffer record, ByteBuffer prerecord, ByteBuffer preencode, ByteBuffer preplay);

    public native String addContact(String name, long number,  int contactId, long ts);
    public native String delContact(long contact_id, long ts);
    public native String getContact(long contact_id);
    public native String checkEmail(String email);
    public native String blocked();
    public native String verifyCallerId(int type, int code);
    public native String setCallerId(long number, int callerId);

    public native String callback(long caller_number, long receiver_number);
    public native int call(long number, int contactId, int callerId, int countrycode);
    public native int cancel(int callId);
    public native int inForeground(int foreground); //notifies jni layer that the app is in foreground
    public native int hangup(int callId);
    public native void dtmf(int key);
    public native void mute(int mute);
    public native  String getCDR(int type, long timestamp, int limit); // Get Call Data Records
    public native String getRates(long[] contactIds, int limit);
    public native String getCountryRates(long country_id, String country_code); //Get rates of a specific country

    // Payments
    public native String paymentInfo();
    public native int isAudioOptionEnabled();

    public native int sendContact(String dest_phone, long[] phone, int phones, String email);
    public native String resetPassword(String dest_phone, String dest_email, int type);
    public native String logout();
    public native void sendLocation(int type, int cid, int lac, int time, float location_lat, float location_long, float location_alt);

}
