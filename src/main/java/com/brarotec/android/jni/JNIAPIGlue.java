/*
 * Declares the Java side of the native engine's request API; each method is implemented natively
 * and returns an int. Calls work only once a native library that provides them has been loaded,
 * otherwise the JVM throws UnsatisfiedLinkError.
 */
package com.brarotec.android.jni;

public class JNIAPIGlue {
    /**
     * Credits are passed as a short, so the caller must keep them within -32768 to 32767.
     */
    public native int setLastKnownCredits(short credits);
    public native int sendReport(String report, int reportType);
    public native int getCredits();
    public native int getRates(long[] conctact, int subresult);
    public native int delContacts(long[] conctact, int subresult);
    public native int addContacts(long[] conctact, int subresult);
    public native int c2c(long[] numbers, int subresult);
    public native int sms(long[] contacts, int subresult, String s, int n);
    public native int call(long callee, short callerphone);
    public native int answer(short callId);
    public native int ignore();
    public native int cancel(short callId);
    
    public native int callHangup(int N);
    
    /**
     * The key length is passed separately from the key array, and country, type and status are
     * narrowed to short.
     */
    public native int setCredentials(String username, String password, String token, byte []publickey, 
    		int keylength, short country, short type, short status);
    public native int verifyCallerId(int code, int callerId);
    public native int setNetwork(String network, short type, String ssid, String bssid);
    public native int setCallerId(long callerId);
    public native int resetPassword(int method, String username, String token);
    public native int getURLs();

    /**
     * Cell identifiers are passed as shorts, while the location fix is passed as floats.
     */
    public native int sendLocationInfo(short mcc, short mnc, short lac,
			   short id, float latitude, float longitude, float accuracy);
    public native int enableChitChat(short enable);
    public native int setGCMToken(String token, short type);
    public native int inForeground(short fore);
    public native int sendContact(long []member, int subresult, String filename, String data);
    public native int setAudioMode(int N);
    public native int isAudioOptionEnabled();
    public native int muteMicrophone(short state);
    public native int verifyCIDviaSMS(long callerId);
    public native int CIDSMSSendStatus(short result);
    public native int stop(int reason);
    public native int receivedSMSToken(long query, String recipient);
    public native int setupIncomingCall(long handle, long callee, short type, short url);
}
