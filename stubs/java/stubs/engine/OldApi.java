// Stand-in for the older native API of the engine library (JNIAPIGlue, JNIMain, cpucheck); see the class comment.
package stubs.engine;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the older native API of the engine library: jni.JNIAPIGlue, jni.JNIMain (libbrarotec.so)
 * and jni.cpucheck (libcpucheck.so) forward here from stubs/c. A JNIAPIGlue request returns its
 * status at once (0 taken, negative refused) and answers later through
 * service.JNIToJavaInterface (HandleLoginSuccess, HandleEvent, HandleStatus), on the same
 * accounts and state as the main API (Engine). Credits travel as hundredths. Below the minimum
 * version (see Engine) sign-in and requests are answered with status 6, below the latest a
 * sign-in is followed by status 5; once the account signed in on another device (Account.device),
 * requests are answered with result 3, subresult 8 (signed in elsewhere).
 */
public class OldApi {

    // Result codes of service.BraroTecAPIResponsePacketData
    static final int SUCCESS = 0, FAILED = 1, AUTHFAILED = 2, USERDENIED = 11, NOSUCHUSER = 13, USEREXIST = 14,
            INSUFFCREDITS = 19, CODESENTSMS = 22, INVALIDDEST = 26, BADREQ = 10;

    private static final ExecutorService answers = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "engine-oldapi");
            t.setDaemon(true);
            return t;
        }
    });

    static void later(Runnable r) {
        answers.execute(r);
    }

    static short cents(double credits) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(credits * 100)));
    }

    static void event(final int result, final int subresult, final int op, final byte[] data) {
        later(new Runnable() {
            public void run() {
                Engine.Account a;
                boolean elsewhere, mandatory;
                synchronized (Engine.class) {
                    a = Engine.get().session;
                    elsewhere = a != null && a.device != 0 && !Integer.valueOf(a.device).equals(Engine.get().settings.get("deviceId"));
                    mandatory = Engine.get().below(Engine.MIN_VERSION);
                }
                if (mandatory)
                    Callbacks.oldStatus(6);
                else if (elsewhere)
                    Callbacks.oldEvent(3, 8, op, (short) 0, null);
                else
                    Callbacks.oldEvent(result, subresult, op, a == null ? 0 : cents(a.credits), data);
            }
        });
    }

    static Engine.Account session() {
        return Engine.get().session;
    }

    // ---- jni.cpucheck / jni.JNIMain ----

    /** No ARM feature bits, so JNIMain loads "brarotec". */
    public static long cpufeatures(Object self) {
        return 0;
    }

    public static boolean Initialize(Object self) {
        ApiServer.get();
        return true;
    }

    public static void DeInitialize(Object self) {
        Engine.get().calls.end(Call.CALL_ENDED, true);
    }

    public static synchronized void setDeviceInfo(Object self, int platform, String make, String model, String version,
                                                  int sdk, String countryCode, String cpuVendor, String cpuModel) {
        Map<String, Object> s = Engine.get().settings;
        s.put("make", make);
        s.put("model", model);
        s.put("androidVersion", version);
        s.put("sdk", sdk);
        s.put("countryCode", countryCode);
        s.put("deviceId", platform);        // the older app sends its device id and version here
        s.put("appVersion", make);
    }

    public static void setJavaAudioInfo(Object self, int rate, short frameSize, ByteBuffer rec, int recFrameSize, int recFrames,
                                        ByteBuffer play, ByteBuffer maker, ByteBuffer appState, ByteBuffer diag) {
        synchronized (Engine.class) {
            Engine.get().settings.put("audioInfo", new int[] {rate, frameSize, recFrameSize, recFrames});
        }
    }

    // ---- jni.JNIAPIGlue ----

    /** Login by the stored cookie, or by email and password (a new email signs up). */
    public static int setCredentials(Object self, final String email, final String name, final String password,
                                     byte[] cookie, final int uid, short randomCalls, short suggest, short type) {
        if (Engine.isEmpty(email) || email.indexOf('@') < 1)
            return -1;
        final String cookieText = cookie == null ? "" : new String(cookie).trim().replace("\0", "");
        later(new Runnable() {
            public void run() {
                Engine.Account a;
                int fail = 0;
                boolean update;
                if (Engine.get().below(Engine.MIN_VERSION)) {
                    Callbacks.oldStatus(6);
                    return;
                }
                synchronized (Engine.class) {
                    Engine e = Engine.get();
                    update = e.below(Engine.LATEST_VERSION);
                    a = e.account(email);
                    Engine.Account byCookie = e.byCookie(cookieText);
                    if (byCookie != null && byCookie == a && a.uid == uid) {
                        // the stored session is still good
                    } else if (a == null) {
                        a = e.createAccount(email, password, name, null);
                    } else if (Engine.isEmpty(password)) {
                        fail = USEREXIST;
                    } else if (!a.password.equals(password)) {
                        fail = USERDENIED;
                    }
                    e.session = fail == 0 ? a : null;
                    if (fail == 0 && e.settings.get("deviceId") != null)
                        a.device = (Integer) e.settings.get("deviceId");
                }
                if (fail != 0) {
                    Callbacks.oldEvent(AUTHFAILED, fail, 1, (short) 0, null);
                    return;
                }
                long phone = a.phone.length() == 0 ? 0 : Long.parseLong(a.phone);
                Callbacks.oldLogin(a.cookie.getBytes(), (int) a.uid, phone, cents(a.credits), countryCode(phone),
                        (short) (phone == 0 ? 0x10 : 0), (short) (update ? 1 : 0));
                if (update)
                    Callbacks.oldStatus(5);
            }
        });
        return 0;
    }

    /** The calling code of the phone's country (44 for a UK number), 0 without a valid phone. */
    static short countryCode(long phone) {
        try {
            return (short) PhoneNumberUtil.getInstance().parse("+" + phone, null).getCountryCode();
        } catch (NumberParseException e) {
            return 0;
        }
    }

    public static int setLastKnownCredits(Object self, short credits) {
        synchronized (Engine.class) {
            Engine.get().settings.put("lastKnownCredits", credits);
        }
        return 0;
    }

    public static int sendReport(Object self, String report, int reportType) {
        synchronized (Engine.class) {
            Engine.get().settings.put("report" + reportType, report);
        }
        return 0;
    }

    public static int getCredits(Object self) {
        if (session() == null)
            return -1;
        event(SUCCESS, SUCCESS, 10, null);
        return 0;
    }

    /**
     * Answers one 8-byte block per number, in the request's order (big-endian): mobile rate and
     * landline rate in hundredths of a cent per minute (65535: no rate), 2 bytes unused, then the
     * destination's calling-code digits (the rate's prefix, low 11 bits); a free number has all zero.
     */
    public static int getRates(Object self, long[] numbers, int count) {
        synchronized (Engine.class) {
            if (session() == null)
                return -1;
            int n = numbers == null ? 0 : Math.min(count, numbers.length);
            ByteBuffer out = ByteBuffer.allocate(n * 8);
            for (int i = 0; i < n; i++) {
                Engine.Rate r = Engine.get().rateOf(numbers[i]);
                Engine.Rate country = countryRate(numbers[i]);
                int mobile = r == null ? 65535 : (int) Math.round(r.rate * 100);
                int landline = country == null ? 65535 : (int) Math.round(country.rate * 100);
                int info = r == null ? 0x7ff : Integer.parseInt(country.prefix) & 0x7ff;
                if (r != null && r.rate == 0)
                    info = 0;
                out.putShort((short) mobile).putShort((short) landline).putShort((short) 0).putShort((short) info);
            }
            if (n == 0)
                event(FAILED, INVALIDDEST, 17, null);
            else
                event(SUCCESS, SUCCESS, 17, out.array());
            return 0;
        }
    }

    /** The rate of the number's shortest known prefix (the country's landline rate). */
    static Engine.Rate countryRate(long number) {
        String digits = Long.toString(number);
        for (int i = 1; i <= digits.length(); i++) {
            Engine.Rate r = Engine.get().rates.get(digits.substring(0, i));
            if (r != null)
                return r;
        }
        return null;
    }

    public static int addContacts(Object self, long[] numbers, int count) {
        return contacts(numbers, count, true);
    }

    public static int delContacts(Object self, long[] numbers, int count) {
        return contacts(numbers, count, false);
    }

    static int contacts(long[] numbers, int count, boolean add) {
        synchronized (Engine.class) {
            Engine.Account a = session();
            if (a == null)
                return -1;
            for (int i = 0; numbers != null && i < Math.min(count, numbers.length); i++) {
                if (add) {
                    Engine.Contact c = new Engine.Contact();
                    c.number = numbers[i];
                    c.name = Long.toString(numbers[i]);
                    a.contacts.put(c.number, c);
                } else {
                    a.contacts.remove(numbers[i]);
                }
            }
            a.synctime = Engine.now();
            // Adding answers the app's users among the numbers (8 bytes each, online now).
            ByteBuffer users = ByteBuffer.allocate(8 * (numbers == null ? 0 : numbers.length));
            for (int i = 0; add && numbers != null && i < Math.min(count, numbers.length); i++) {
                for (Engine.Account other : Engine.get().accounts.values()) {
                    if (other != a && other.phone.equals(Long.toString(numbers[i]))) {
                        users.putLong(numbers[i]);
                        break;
                    }
                }
            }
            byte[] data = users.position() == 0 ? null : java.util.Arrays.copyOf(users.array(), users.position());
            event(SUCCESS, SUCCESS, add ? 51 : 52, data);
            return 0;
        }
    }

    /** Click-to-call: the service rings the account's phone, then the first number. */
    public static int c2c(Object self, long[] numbers, int count) {
        synchronized (Engine.class) {
            Engine.Account a = session();
            if (a == null)
                return -1;
            if (numbers == null || numbers.length == 0 || a.phone.length() == 0) {
                event(FAILED, INVALIDDEST, 3, null);
                return 0;
            }
            String reply = Engine.callback(null, Long.parseLong(a.phone), numbers[0]);
            int sub = reply.contains("NOCREDITS") ? INSUFFCREDITS : reply.contains("\"OK\"") ? SUCCESS : INVALIDDEST;
            event(sub == SUCCESS ? SUCCESS : FAILED, sub, 3, null);
            return 0;
        }
    }

    public static int sms(Object self, long[] contacts, int count, String text, int offset) {
        synchronized (Engine.class) {
            if (session() == null)
                return -1;
            Engine.get().settings.put("lastSms", text);
            // each recipient's status (0 sent) as a call to that number would start; the first failure answers
            int n = contacts == null ? 0 : Math.min(count, contacts.length), failed = n == 0 ? INVALIDDEST : SUCCESS;
            byte[] each = new byte[n];
            for (int i = 0; i < n; i++) {
                Engine.Rate r = Engine.get().rateOf(contacts[i]);
                each[i] = (byte) (r == null || contacts[i] < 10000 ? INVALIDDEST
                        : r.rate > 0 && session().credits <= 0 ? INSUFFCREDITS : SUCCESS);
                failed = failed == SUCCESS ? each[i] : failed;
            }
            event(failed == SUCCESS ? SUCCESS : FAILED, failed, 111, each);
            return 0;
        }
    }

    public static int call(Object self, long callee, short paid) {
        return Engine.get().calls.start(callee, true) > 0 ? 0 : -1;
    }

    /** The caller of the incoming call set up last (setupIncomingCall), if any. */
    static long incomingCaller = 0;

    /** Accepts (1) the incoming call, which is then up; 0 rejects it. */
    public static int answer(Object self, short accept) {
        if (accept != 1)
            return 0;
        return Engine.get().calls.startIncoming(incomingCaller) > 0 ? 0 : -1;
    }

    /** The incoming call is ignored: neither answered nor rejected. */
    public static int ignore(Object self) {
        synchronized (Engine.class) {
            Engine.get().settings.put("ignoredCall", incomingCaller);
        }
        return 0;
    }

    public static int cancel(Object self, short op) {
        if (op == 256)
            Engine.get().calls.cancel();
        return 0;
    }

    public static int callHangup(Object self, int n) {
        Engine.get().calls.hangup(0);
        return 0;
    }

    public static int verifyCallerId(Object self, int code, int callerId) {
        synchronized (Engine.class) {
            Engine.Account a = session();
            if (a == null)
                return -1;
            boolean ok = "OK".equals(Engine.get().verify(a, "verifycid", code).get("result"));
            event(ok ? SUCCESS : FAILED, ok ? SUCCESS : BADREQ, 8, null);
            return 0;
        }
    }

    public static int setCallerId(Object self, long callerId) {
        return sendCode(callerId, 7);
    }

    public static int verifyCIDviaSMS(Object self, long callerId) {
        return sendCode(callerId, 65);
    }

    static int sendCode(long callerId, int op) {
        synchronized (Engine.class) {
            if (session() == null)
                return -1;
            String reply = Engine.setCallerId(null, callerId, 0);
            boolean ok = reply.contains("\"OK\"");
            event(ok ? SUCCESS : FAILED, ok ? CODESENTSMS : BADREQ, op, null);
            return 0;
        }
    }

    public static int CIDSMSSendStatus(Object self, short result) {
        synchronized (Engine.class) {
            Engine.get().settings.put("cidSmsStatus", (int) result);
        }
        return 0;
    }

    /** The verification SMS came in: its code completes the caller id. */
    public static int receivedSMSToken(Object self, long number, String token) {
        synchronized (Engine.class) {
            if (session() == null)
                return -1;
            String reply = Engine.onSMS(null, Long.toString(number), token);
            boolean ok = reply.contains("\"OK\"");
            event(ok ? SUCCESS : FAILED, ok ? SUCCESS : BADREQ, 66, null);
            return 0;
        }
    }

    /** method 0 mails a code; a code (method) given back sets the new password. */
    public static int resetPassword(Object self, int method, String email, String password) {
        synchronized (Engine.class) {
            Engine.Account a = Engine.get().account(email);
            if (a == null)
                return -1;
            if (method == 0) {
                a.resetCode = Engine.get().resetCode();
                return 0;
            }
            if (!Integer.toString(method).equals(a.resetCode) || Engine.isEmpty(password))
                return -1;
            a.password = password;
            a.resetCode = null;
            return 0;
        }
    }

    public static int getURLs(Object self) {
        event(SUCCESS, SUCCESS, 109, Engine.get().apiUrl().getBytes());
        return 0;
    }

    public static int setNetwork(Object self, String network, short type, String ssid, String bssid) {
        synchronized (Engine.class) {
            Engine.get().settings.put("networkName", network);
            Engine.get().settings.put("networkType", (int) type);
        }
        return 0;
    }

    public static int sendLocationInfo(Object self, short mcc, short mnc, short lac, short id, float lat, float lon, float acc) {
        synchronized (Engine.class) {
            Engine.get().settings.put("location", new float[] {mcc, mnc, lac, id, lat, lon, acc});
        }
        return 0;
    }

    /** The random-calls option. */
    public static int enableChitChat(Object self, short enable) {
        synchronized (Engine.class) {
            Engine.get().settings.put("randomCalls", enable != 0);
        }
        return 0;
    }

    public static int setGCMToken(Object self, String token, short type) {
        synchronized (Engine.class) {
            Engine.get().settings.put("gcmToken", token);
        }
        later(new Runnable() {
            public void run() {
                Callbacks.oldStatus(9);     // CAPI_STATUS_TOKENSENT
            }
        });
        return 0;
    }

    public static int inForeground(Object self, short fore) {
        return Engine.inForeground(null, fore);
    }

    public static int sendContact(Object self, long[] members, int count, String name, String data) {
        synchronized (Engine.class) {
            if (session() == null)
                return -1;
            Engine.get().settings.put("sentContact", name);
            event(SUCCESS, SUCCESS, 61, null);
            return 0;
        }
    }

    public static int setAudioMode(Object self, int mode) {
        synchronized (Engine.class) {
            Engine.get().settings.put("audioMode", mode);
        }
        return 0;
    }

    public static int isAudioOptionEnabled(Object self) {
        return 1;
    }

    public static int muteMicrophone(Object self, short state) {
        Engine.get().calls.mute(state != 0);
        return 0;
    }

    /** The service stops: the call ends and the session is dropped. */
    public static int stop(Object self, int reason) {
        synchronized (Engine.class) {
            Engine.get().calls.end(Call.CALL_ENDED, true);
            Engine.get().session = null;
        }
        return 0;
    }

    /** A pushed incoming call (by its call id) is made ready for answer; the service knows its caller. */
    public static int setupIncomingCall(Object self, long handle, long callId, short type, short url) {
        synchronized (Engine.class) {
            Long caller = Engine.get().pushedCalls.remove(callId);
            incomingCaller = caller == null ? 0 : caller;
        }
        return 0;
    }
}
