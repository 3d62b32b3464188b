// Stand-in for the calling service behind the native engine library (libbrarotec.so); see the class comment.
package stubs.engine;

import com.google.gson.Gson;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the calling service behind the native engine library "brarotec" (libbrarotec.so,
 * built from stubs/c/brarotec.c, forwards every native method of jni.JNIAPI here). It keeps the
 * service's state in memory and answers each request with the JSON reply that
 * BraroTecAPI.parseResponse reads, computed from the request and that state.
 *
 * For tests: get() is the state (accounts by lower-case email, session, rates, vouchers,
 * uploads of the HTTP endpoint, settings the app handed over, calls); reset() starts clean.
 * A new email makes an account with signupCredits (a sign-up without a password gets a made-up
 * one, in Account.password); a caller id is verified with Account.pendingCode; issueVoucher
 * makes a voucher; answerTicket is the support desk's reply. Call timing: see Call.
 * The system properties stubs.engine.minVersion and stubs.engine.latestVersion (unset: neither)
 * are compared with the versionName the app reports: below the minimum every reply is
 * FAIL/MANDUPDATE, below the latest the login reply carries it as "update". Account.noticeTitle
 * and noticeText go into the account's next login reply, once; Account.device is the device of
 * the account's latest older-API sign-in (another one signs the older session out, see OldApi).
 */
public class Engine {

    public static final String OK = "OK", FAIL = "FAIL", AUTHFAIL = "AUTHFAIL";
    static final String MIN_VERSION = "stubs.engine.minVersion", LATEST_VERSION = "stubs.engine.latestVersion";
    /** Credits a new account starts with, and the bonus both sides of a referral get. */
    public static double signupCredits = 1.0;
    public static double referralBonus = 0.5;

    public static class Contact {
        public long number;
        public String name;
        public int type;
    }

    public static class CallRecord {
        public long id, number, start, seconds;
        public int type;            // 1 app call, 2 callback
        public double rate, charge;
        public int endCode;         // status code the call ended with
    }

    public static class TicketThread {
        public String type, from, body;
        public long when;
    }

    public static class Ticket {
        public long id, created, updated;
        public int topic;
        public boolean closed;
        public String subject;
        public List<TicketThread> threads = new ArrayList<TicketThread>();
    }

    public static class Account {
        public long uid;
        public String email, password, name, cookie, phone = "", country = "", referralCode, referredBy;
        public double credits, referbonus;
        public long flag, synctime;
        public long pendingCallerId;
        public int pendingCode;
        public String resetCode;
        public String noticeTitle, noticeText;
        public int device;
        public Map<Long, Contact> contacts = new LinkedHashMap<Long, Contact>();
        public List<CallRecord> calls = new ArrayList<CallRecord>();
        public List<Ticket> tickets = new ArrayList<Ticket>();
        public List<String> reviews = new ArrayList<String>();
        public List<long[]> callbacks = new ArrayList<long[]>();
        public String gcmToken;     // where the account's pushes go (Push.send), from the app's op gcmtoken
    }

    /** One destination of the rate table: a dialling prefix, its name and the price a minute in cents. */
    public static class Rate {
        public String prefix, destination;
        public double rate;
        public Rate(String prefix, String destination, double rate) {
            this.prefix = prefix; this.destination = destination; this.rate = rate;
        }
    }

    // ---- the service's state ----
    public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();   // by email
    public final TreeMap<String, Rate> rates = new TreeMap<String, Rate>();              // by prefix
    public final Map<String, Double> vouchers = new LinkedHashMap<String, Double>();     // unredeemed
    public final Map<String, Long> redeemedVouchers = new LinkedHashMap<String, Long>(); // code -> uid
    public final String[] topics = {"Calls", "Payments", "Account"};
    /** Everything the app sent to the HTTP endpoint (op=crashlogs, op=aktoken, payments). */
    public final List<Map<String, String>> uploads = new ArrayList<Map<String, String>>();
    /** Settings the app handed to the engine (server addresses, network, device, location ...). */
    public final Map<String, Object> settings = new LinkedHashMap<String, Object>();
    /** Incoming calls the service pushed to the app, by call id: the caller's number. */
    public final Map<Long, Long> pushedCalls = new LinkedHashMap<Long, Long>();
    public Account session;             // the account whose cookie the engine holds
    public long nextUid = 100001, nextId = 1;
    public String lastBlocked = "";     // how the last failed call ended
    public final Call calls = new Call(this);

    private static Engine instance;
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();

    public static synchronized Engine get() {
        if (instance == null)
            instance = new Engine();
        return instance;
    }

    /** Drops all accounts, calls and records (the HTTP endpoint keeps running). */
    public static void reset() {
        Engine old;
        synchronized (Engine.class) {
            old = instance;
            instance = null;
        }
        // ends a call still up without holding the lock: its audio hooks call into the app
        if (old != null)
            old.calls.end(Call.CALL_ENDED, true);
    }

    public Engine() {
        addRate("1", "USA & Canada", 1.0);
        addRate("1000555", "Test Call", 0.0);
        addRate("44", "United Kingdom", 2.0);
        addRate("447", "United Kingdom Mobile", 6.0);
        addRate("49", "Germany", 2.5);
        addRate("4915", "Germany Mobile", 8.0);
        addRate("61", "Australia", 3.0);
        addRate("614", "Australia Mobile", 7.0);
        addRate("86", "China", 1.5);
        addRate("91", "India", 1.2);
        addRate("917", "India Mobile", 1.4);
        addRate("918", "India Mobile", 1.4);
        addRate("919", "India Mobile", 1.4);
        addRate("971", "United Arab Emirates", 15.0);
    }

    public void addRate(String prefix, String destination, double rate) {
        rates.put(prefix, new Rate(prefix, destination, rate));
    }

    /** Makes a voucher code redeemable once for the given value. */
    public void issueVoucher(String code, double value) {
        synchronized (Engine.class) {
            vouchers.put(code, value);
        }
    }

    public Account account(String email) {
        return email == null ? null : accounts.get(email.trim().toLowerCase(Locale.US));
    }

    /** Sets the account's verified phone and its country (the shortest matching prefix's name). */
    void setPhone(Account a, String digits) {
        a.phone = digits;
        a.country = "";
        for (int i = 1; i <= digits.length(); i++) {
            Rate r = rates.get(digits.substring(0, i));
            if (r != null) {
                a.country = r.destination;
                break;
            }
        }
    }

    /** Longest prefix of the number in the rate table, or null when none matches. */
    public Rate rateOf(long number) {
        String digits = Long.toString(number);
        for (int i = digits.length(); i > 0; i--) {
            Rate r = rates.get(digits.substring(0, i));
            if (r != null)
                return r;
        }
        return null;
    }

    // ---- helpers ----

    Map<String, Object> reply(String op, String result, String subresult, String error) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("op", op);
        m.put("result", result);
        m.put("subresult", subresult);
        m.put("error", error);
        return m;
    }

    Map<String, Object> ok(String op) {
        return reply(op, OK, "", "");
    }

    String json(Map<String, Object> m) {
        if (below(MIN_VERSION))
            m = reply((String) m.get("op"), FAIL, "MANDUPDATE", "This version is no longer supported");
        return gson.toJson(m);
    }

    /** Whether the app's version is below the one the system property names (false when unset). */
    boolean below(String property) {
        String want = System.getProperty(property);
        Object have = settings.get("appVersion");
        if (isEmpty(want) || have == null)
            return false;
        String[] w = want.trim().split("\\."), h = have.toString().replaceAll("[^0-9.].*", "").split("\\.");
        for (int i = 0; i < Math.max(w.length, h.length); i++) {
            int x = i < w.length ? Integer.parseInt(w[i]) : 0, y = i < h.length && h[i].length() > 0 ? Integer.parseInt(h[i]) : 0;
            if (x != y)
                return x > y;
        }
        return false;
    }

    String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x));
        return sb.toString();
    }

    int code() {
        return 1000 + random.nextInt(9000);
    }

    /** A mailed password-reset code: six digits, the first not 0, whose digit sum is a multiple of 10. */
    String resetCode() {
        int n = 10000 + random.nextInt(90000), sum = 0;
        for (int d = n; d > 0; d /= 10)
            sum += d % 10;
        return Integer.toString(n * 10 + (10 - sum % 10) % 10);
    }

    static long now() {
        return System.currentTimeMillis();
    }

    /** A new account (also for tests that start signed in: put its uid and cookie in the app's settings). */
    public Account createAccount(String email, String password, String name, String referrer) {
        synchronized (Engine.class) {
            return newAccount(email, password, name, referrer);
        }
    }

    private Account newAccount(String email, String password, String name, String referrer) {
        Account a = new Account();
        a.uid = nextUid++;
        a.email = email.trim().toLowerCase(Locale.US);
        // A sign-up without a password gets one made up, as a mailed password would be.
        a.password = isEmpty(password) ? token(4) : password;
        a.name = isEmpty(name) ? a.email.substring(0, Math.max(1, a.email.indexOf('@'))) : name.trim();
        a.cookie = token(16);
        a.credits = signupCredits;
        a.referralCode = Long.toString(a.uid, 36);
        a.synctime = 0;
        Account by = referrerOf(referrer);
        if (by != null) {
            a.referredBy = by.email;
            a.credits += referralBonus;
            by.credits += referralBonus;
            by.referbonus += referralBonus;
        }
        accounts.put(a.email, a);
        return a;
    }

    private Account referrerOf(String referrer) {
        if (isEmpty(referrer))
            return null;
        // the code is one whole value of the referrer (a query string, URL-encoded or not)
        List<String> values = java.util.Arrays.asList(referrer.split("(%[0-9A-Fa-f]{2}|[^0-9A-Za-z])+"));
        for (Account a : accounts.values()) {
            if (values.contains(a.referralCode))
                return a;
        }
        return null;
    }

    static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    Account byCookie(String cookie) {
        if (isEmpty(cookie))
            return null;
        for (Account a : accounts.values()) {
            if (cookie.equals(a.cookie))
                return a;
        }
        return null;
    }

    String apiUrl() {
        return ApiServer.get().url("/webapi2/webapi.php");
    }

    /** The login reply: the account's profile, plus referral and payment data when asked. */
    Map<String, Object> loginReply(Account a, int flags) {
        session = a;
        Map<String, Object> m = ok("login");
        m.put("uid", a.uid);
        m.put("email", a.email);
        m.put("name", a.name);
        m.put("cookie", a.cookie);
        m.put("phone", a.phone);
        m.put("country", a.country);
        m.put("credits", a.credits);
        m.put("referbonus", a.referbonus);
        m.put("flag", a.flag);
        m.put("synctime", a.synctime);
        m.put("apiserver", apiUrl());
        m.put("imageurl", ApiServer.get().url("/images"));
        m.put("helpurl", ApiServer.get().url("/help"));
        if ((flags & 2) != 0)
            m.put("referral", referral(a));
        if ((flags & 1) != 0)
            m.putAll(paymentData(a));
        if (below(LATEST_VERSION))
            m.put("update", System.getProperty(LATEST_VERSION).trim());
        if (a.noticeTitle != null) {
            m.put("notifytitle", a.noticeTitle);
            m.put("notifytext", a.noticeText);
            a.noticeTitle = a.noticeText = null;
        }
        return m;
    }

    Map<String, Object> referral(Account a) {
        String url = ApiServer.get().url("/r/" + a.referralCode);
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        r.put("url", url);
        r.put("title", "Refer & earn");
        r.put("desc", String.format(Locale.US, "You and each friend who joins get $%.2f", referralBonus));
        r.put("terms", "The bonus is credited once the friend signs up with your link.");
        r.put("subject", a.name + " invites you");
        r.put("text", "Call me for less: " + url);
        r.put("ts", now());
        return r;
    }

    Map<String, Object> paymentData(Account a) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        String pay = ApiServer.get().url("/payment/");
        m.put("payurl", pay);
        m.put("ccurl", pay + "cc.php");
        m.put("nburl", pay + "netbanking.php");
        m.put("ppurl", pay + "paypal.php");
        m.put("ccamounts", new long[] {5, 10, 20, 50});
        m.put("ppamounts", new long[] {10, 20, 50});
        List<Map<String, Object>> banks = new ArrayList<Map<String, Object>>();
        if (a.phone.startsWith("91")) {
            String[] names = {"State Bank", "City Bank", "Union Bank"};
            for (int i = 0; i < names.length; i++) {
                Map<String, Object> b = new LinkedHashMap<String, Object>();
                b.put("id", i + 1);
                b.put("bank", names[i]);
                banks.add(b);
            }
        }
        m.put("banks", banks);
        m.put("bankscount", banks.size());
        m.put("servicetax", 0.0);
        m.put("paypalfee", 4.75);
        m.put("bonuspercent", 20.0);
        m.put("firstccpayment", 2);
        m.put("flag", a.flag);
        return m;
    }

    Map<String, Object> contactJson(Contact c, boolean removed) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        p.put("phone", Long.toString(c.number));
        p.put("type", c.type);
        m.put("id", c.number);
        m.put("name", removed ? "" : c.name);
        m.put("type", c.type);
        m.put("phone", Long.toString(c.number));
        m.put("c", new Object[] {p});
        return m;
    }

    Map<String, Object> rateJson(long number, Rate r) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("id", number);
        m.put("phone", Long.toString(number));
        m.put("destination", r == null ? "Unknown destination" : r.destination);
        m.put("rate", r == null ? 0.0 : r.rate);
        m.put("tag", r == null ? "" : r.prefix);
        return m;
    }

    Map<String, Object> ticketItem(Ticket t) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("id", t.id);
        m.put("isanswered", answered(t) ? 1 : 0);
        m.put("status", t.closed ? 0 : 1);
        m.put("topic", t.topic);
        m.put("created", t.created);
        m.put("updated", t.updated);
        m.put("subject", t.subject);
        return m;
    }

    static boolean answered(Ticket t) {
        return !t.threads.isEmpty() && "R".equals(t.threads.get(t.threads.size() - 1).type);
    }

    Map<String, Object> ticketDetail(Ticket t) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("id", t.id);
        m.put("status", t.closed ? 0 : 1);
        m.put("reopenable", t.closed);
        m.put("closed", t.closed);
        m.put("topic", t.topic);
        m.put("when", t.created);
        m.put("created", date(t.created));
        m.put("subject", t.subject);
        List<Map<String, Object>> threads = new ArrayList<Map<String, Object>>();
        for (TicketThread th : t.threads) {
            Map<String, Object> x = new LinkedHashMap<String, Object>();
            x.put("type", th.type);
            x.put("from", th.from);
            x.put("body", th.body);
            x.put("created", date(th.when));
            x.put("when", th.when);
            threads.add(x);
        }
        m.put("threads", threads);
        return m;
    }

    static String date(long ms) {
        return new java.text.SimpleDateFormat("MMM dd, yyyy hh:mma", Locale.US).format(new java.util.Date(ms));
    }

    Ticket ticket(Account a, long id) {
        for (Ticket t : a.tickets) {
            if (t.id == id)
                return t;
        }
        return null;
    }

    /** A staff answer to a ticket (the support desk's side); reopens a closed ticket. */
    public boolean answerTicket(long id, String body) {
        synchronized (Engine.class) {
            for (Account a : accounts.values()) {
                Ticket t = ticket(a, id);
                if (t != null) {
                    addThread(t, "R", "Support", body);
                    t.closed = false;
                    return true;
                }
            }
            return false;
        }
    }

    void addThread(Ticket t, String type, String from, String body) {
        TicketThread th = new TicketThread();
        th.type = type;
        th.from = from;
        th.body = body;
        th.when = now();
        t.threads.add(th);
        t.updated = th.when;
    }

    // ---- requests of jni.JNIAPI (the C layer calls these with the native's arguments) ----

    public static synchronized boolean Init(Object self, String location) {
        get().settings.put("logdir", location);
        ApiServer.get();
        return true;
    }

    public static synchronized void setServer(Object self, String address, int port) {
        get().settings.put("server" + port, address);
    }

    public static synchronized void setCookie(Object self, long userId, String cookie) {
        Engine e = get();
        Account a = e.byCookie(cookie);
        e.session = (a != null && a.uid == userId) ? a : null;
    }

    public static synchronized void InitializeBraroTec(Object self, String imei, String imsi, String model, String hwid,
                                                       String androidVersion, int sdk, String[] accounts, String[] types) {
        Map<String, Object> s = get().settings;
        s.put("imei", imei);
        s.put("imsi", imsi);
        s.put("model", model);
        s.put("hwid", hwid);
        s.put("appVersion", hwid);          // the app sends its versionName as hwid
        s.put("androidVersion", androidVersion);
        s.put("sdk", sdk);
        s.put("deviceAccounts", accounts);
    }

    public static synchronized void setNetwork(Object self, String name, int type, String ip, String gateway, int flags) {
        Map<String, Object> s = get().settings;
        s.put("networkName", name);
        s.put("networkType", type);
        s.put("ip", ip);
        s.put("gateway", gateway);
    }

    public static synchronized void sendLocation(Object self, int mcc, int mnc, int lac, int cellid, float lat, float lon, float acc) {
        get().settings.put("location", new float[] {mcc, mnc, lac, cellid, lat, lon, acc});
    }

    public static synchronized void setAudioProcessing(Object self, int flags) {
        get().settings.put("audioProcessing", flags);
    }

    public static synchronized void setJavaRecorderCodecs(Object self, int lollipop) {
        get().settings.put("recorderCodecs", lollipop);
    }

    public static synchronized void setJavaAudioBuffer(Object self, ByteBuffer playback, int playbackFrames, int playbackRate,
                                                       ByteBuffer record, ByteBuffer prerecord, ByteBuffer preencode, ByteBuffer preplay) {
        get().settings.put("audioBuffers", new int[] {playbackFrames, playbackRate});
    }

    public static void testReg(Object self) {
    }

    public static synchronized int inForeground(Object self, int foreground) {
        get().settings.put("foreground", foreground);
        return 0;
    }

    public static int isAudioOptionEnabled(Object self) {
        return 1;
    }

    /** New email: a new account. Known email: its password must match (an empty one is a sign-up). */
    public static synchronized String login(Object self, String name, String email, String password, int apiId, String referrer) {
        Engine e = get();
        if (isEmpty(email) || email.indexOf('@') < 1)
            return e.json(e.reply("login", FAIL, "INVALIDEMAIL", "Invalid email"));
        Account a = e.account(email);
        if (a == null)
            a = e.createAccount(email, password, name, referrer);
        else if (isEmpty(password))
            return e.json(e.reply("login", AUTHFAIL, "USEREXIST", "Account exists"));
        else if (!a.password.equals(password))
            return e.json(e.reply("login", AUTHFAIL, "BADPASSWORD", "Incorrect password"));
        return e.json(e.loginReply(a, 3));
    }

    /** Google (type 1) or Facebook (type 2) login: any non-empty token vouches for the email. */
    public static synchronized String login_thirdparty(Object self, String email, String token, int type, String referrer) {
        Engine e = get();
        if (isEmpty(email) || isEmpty(token) || (type != 1 && type != 2))
            return e.json(e.reply("login", AUTHFAIL, "BADTOKEN", "Sign-in refused"));
        Account a = e.account(email);
        if (a == null)
            a = e.createAccount(email, null, null, referrer);
        return e.json(e.loginReply(a, 3));
    }

    public static synchronized String login_oldcookie(Object self, String cookie) {
        Engine e = get();
        Account a = e.byCookie(cookie);
        if (a == null)
            return e.json(e.reply("login", AUTHFAIL, "BADCOOKIE", "Session expired"));
        return e.json(e.loginReply(a, 3));
    }

    /** Login with the cookie the engine holds (setCookie). */
    public static synchronized String login(Object self, int flags) {
        Engine e = get();
        if (e.session == null)
            return e.json(e.reply("login", AUTHFAIL, "NOSESSION", "Not logged in"));
        return e.json(e.loginReply(e.session, flags));
    }

    public static synchronized String logout(Object self) {
        Engine e = get();
        e.calls.end(Call.CALL_ENDED, true);
        if (e.session != null)
            e.session.cookie = e.token(16);    // the old cookie no longer logs in
        e.session = null;
        return e.json(e.ok("logout"));
    }

    /** Answers a likely intended address when the domain is one edit or two from a common one. */
    public static synchronized String checkEmail(Object self, String email) {
        if (isEmpty(email) || email.indexOf('@') < 1)
            return "";
        String user = email.substring(0, email.lastIndexOf('@'));
        String domain = email.substring(email.lastIndexOf('@') + 1).toLowerCase(Locale.US);
        for (String d : new String[] {"gmail.com", "yahoo.com", "hotmail.com", "outlook.com"}) {
            int dist = distance(domain, d);
            if (dist > 0 && dist <= 2)
                return user + "@" + d;
        }
        return "";
    }

    static int distance(String a, String b) {
        int[] prev = new int[b.length() + 1], cur = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++)
            prev[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            cur[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int sub = prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
                cur[j] = Math.min(sub, Math.min(prev[j] + 1, cur[j - 1] + 1));
            }
            int[] t = prev; prev = cur; cur = t;
        }
        return prev[b.length()];
    }

    Account need() {
        return session;
    }

    String noSession(String op) {
        return json(reply(op, AUTHFAIL, "NOSESSION", "Not logged in"));
    }

    /** setProfile(field, value): "name" or "email" of the account. */
    public static synchronized String setProfile(Object self, String field, String value) {
        Engine e = get();
        Account a = e.need();
        if (a == null)
            return e.noSession("setprofile");
        if ("email".equals(field)) {
            if (isEmpty(value) || value.indexOf('@') < 1 || e.account(value) != null)
                return e.json(e.reply("setprofile", FAIL, "INVALIDEMAIL", "Email not available"));
            e.accounts.remove(a.email);
            a.email = value.trim().toLowerCase(Locale.US);
            e.accounts.put(a.email, a);
        } else {
            if (isEmpty(value))
                return e.json(e.reply("setprofile", FAIL, "INVALIDNAME", "Name is empty"));
            a.name = value.trim();
        }
        Map<String, Object> m = e.ok("setprofile");
        m.put("name", a.name);
        m.put("email", a.email);
        return e.json(m);
    }

    /** type 0 mails a reset code; a code given back sets it as the new password. */
    public static synchronized String resetPassword(Object self, String email, String code, int type) {
        Engine e = get();
        Account a = e.account(email);
        if (a == null)
            return e.json(e.reply("resetpassword", FAIL, "NOSUCHUSER", "No account with this email"));
        if (isEmpty(code)) {
            a.resetCode = e.resetCode();
            return e.json(e.reply("resetpassword", OK, "CODESENT", ""));
        }
        if (!code.equals(a.resetCode))
            return e.json(e.reply("resetpassword", FAIL, "BADCODE", "Invalid code"));
        a.password = code;
        a.resetCode = null;
        return e.json(e.ok("resetpassword"));
    }

    /** Starts caller-id verification: a code goes by SMS (type 0) or call to the number. */
    public static synchronized String setCallerId(Object self, long number, int type) {
        Engine e = get();
        Account a = e.need();
        if (a == null)
            return e.noSession("setcallerid");
        if (number < 10000)
            return e.json(e.reply("setcallerid", FAIL, "INVALIDNUMBER", "Invalid number"));
        a.pendingCallerId = number;
        a.pendingCode = e.code();
        return e.json(e.reply("setcallerid", OK, type == 0 ? "CODESENTSMS" : "CODESENTCALL", ""));
    }

    public static synchronized String verifyCallerId(Object self, int type, int code) {
        Engine e = get();
        Account a = e.need();
        if (a == null)
            return e.noSession("verifycid");
        return e.json(e.verify(a, "verifycid", code));
    }

    Map<String, Object> verify(Account a, String op, int code) {
        if (a.pendingCallerId == 0 || code != a.pendingCode)
            return reply(op, FAIL, "BADCODE", "Invalid code");
        setPhone(a, Long.toString(a.pendingCallerId));
        a.pendingCallerId = 0;
        Map<String, Object> m = ok(op);
        m.put("phone", a.phone);
        m.put("country", a.country);
        return m;
    }

    /** An SMS the app received: a verification code sent to the pending number completes it. */
    public static synchronized String onSMS(Object self, String sender, String message) {
        Engine e = get();
        Account a = e.need();
        if (a == null)
            return e.noSession("onsms");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\b(\\d{4})\\b").matcher(message == null ? "" : message);
        if (!m.find())
            return e.json(e.reply("onsms", FAIL, "NOCODE", "No code in message"));
        return e.json(e.verify(a, "onsms", Integer.parseInt(m.group(1))));
    }

    public static synchronized String invite(Object self, String to, long contactId) {
        Engine e = get();
        Account a = e.need();
        if (a == null)
            return e.noSession("invite");
        String dest = isEmpty(to) ? (contactId > 0 ? Long.toString(contactId) : "") : to.trim();
        if (dest.length() == 0)
            return e.json(e.reply("invite", FAIL, "NODEST", "Nobody to invite"));
        Map<String, Object> m = e.ok("invite");
        m.put("text1", dest);
        m.put("text2", e.referral(a).get("text"));
        return e.json(m);
    }

    public static synchronized String redeemVoucher(Object self, String code) {
        Engine e = get();
        Account a = e.need();
        if (a == null)
            return e.noSession("voucher");
        String c = code == null ? "" : code.trim();
        Double value = e.vouchers.remove(c);
        if (value == null)
            return e.json(e.reply("voucher", FAIL, e.redeemedVouchers.containsKey(c) ? "USED" : "INVALID", "Invalid voucher"));
        e.redeemedVouchers.put(c, a.uid);
        a.credits += value;
        Map<String, Object> m = e.ok("voucher");
        m.put("vouchervalue", value);
        m.put("credits", a.credits);
        return e.json(m);
    }

    public static synchronized String review(Object self, int stars, String message) {
        Engine e = get();
        Account a = e.need();
        if (a == null)
            return e.noSession("review");
        if (stars < 1 || stars > 5)
            return e.json(e.reply("review", FAIL, "BADRATING", "Rating out of range"));
        a.reviews.add(stars + ":" + (message == null ? "" : message));
        return e.json(e.ok("review"));
    }

    public static synchronized String sendGCMToken(Object self, String token, int flags) {
        Engine e = get();
        e.settings.put("gcmToken", token);
        return e.json(e.ok("gcmtoken"));
    }

    /** An upstream message from the app through the push service (Push): op gcmtoken keeps the sender's token. */
    public static synchronized void upstream(String from, Map<String, String> data) {
        Account a = get().byCookie(data.get("cookie"));
        if ("gcmtoken".equals(data.get("op")) && a != null)
            a.gcmToken = from;
    }

    // ---- favourites ----

    public static synchronized String addContact(Object self, String name, long number, int type, long lastsync) {
        Engine e = get();
        Account a = e.need();
        if (a == null)
            return e.noSession("addcontact");
        if (isEmpty(name) || number < 10000)
            return e.json(e.reply("addcontact", FAIL, "INVALIDCONTACT", "Invalid contact"));
        Contact c = new Contact();
        c.number = number;
        c.name = name.trim();
        c.type = type;
        a.contacts.put(number, c);
        return e.json(e.contactChange(a, "addcontact", c, false, lastsync));
    }

    public static synchronized String delContact(Object self, long number, long lastsync) {
        Engine e = get();
        Account a = e.need();
        if (a == null)
            return e.noSession("delcontact");
        Contact c = a.contacts.remove(number);
        if (c == null)
            return e.json(e.reply("delcontact", FAIL, "NOSUCHCONTACT", "Not a favourite"));
        return e.json(e.contactChange(a, "delcontact", c, true, lastsync));
    }

    /**
     * The change itself (an empty name removes). A client that was behind keeps its older
     * lastsynctime, so the newer synctime makes it fetch the whole list.
     */
    Map<String, Object> contactChange(Account a, String op, Contact c, boolean removed, long lastsync) {
        boolean current = lastsync == a.synctime;
        a.synctime = Math.max(now(), a.synctime + 1);
        Map<String, Object> m = ok(op);
        m.put("synctime", a.synctime);
        if (current)
            m.put("lastsynctime", a.synctime);
        m.put("contactid", c.number);
        m.put("syncedfrom", lastsync == 0 ? 1 : lastsync);
        m.put("contactcount", 1);
        m.put("contacts", new Object[] {contactJson(c, removed)});
        return m;
    }

    /** The whole favourites list (syncedfrom 0: the app replaces its copy). */
    public static synchronized String getContact(Object self, long lastsync) {
        Engine e = get();
        Account a = e.need();
        if (a == null)
            return e.noSession("getcontacts");
        List<Object> list = new ArrayList<Object>();
        for (Contact c : a.contacts.values())
            list.add(e.contactJson(c, false));
        Map<String, Object> m = e.ok("getcontacts");
        m.put("synctime", a.synctime);
        m.put("lastsynctime", a.synctime);
        m.put("syncedfrom", 0);
        m.put("contactcount", list.size());
        m.put("contacts", list);
        return e.json(m);
    }

    // ---- rates, calls, records ----

    public static synchronized String getRates(Object self, long[] numbers, int type) {
        Engine e = get();
        Account a = e.need();
        if (a == null)
            return e.noSession("getrate");
        List<Object> records = new ArrayList<Object>();
        if (numbers != null) {
            for (long n : numbers) {
                Rate r = e.rateOf(n);
                if (r != null)
                    records.add(e.rateJson(n, r));
            }
        }
        if (records.isEmpty())
            return e.json(e.reply("getrate", FAIL, "INVALIDDEST", "No rate for these numbers"));
        Map<String, Object> m = e.ok("getrate");
        m.put("reccount", records.size());
        m.put("records", records);
        return e.json(m);
    }

    /** All destinations under the country's dialling code (an empty list when it has none). */
    public static synchronized String getCountryRates(Object self, long countryCode, String countryName) {
        Engine e = get();
        Account a = e.need();
        if (a == null)
            return e.noSession("getcountryrates");
        String prefix = Long.toString(countryCode);
        List<Object> records = new ArrayList<Object>();
        for (Rate r : e.rates.values()) {
            if (r.prefix.startsWith(prefix) && !r.prefix.equals("1000555"))
                records.add(e.rateJson(Long.parseLong(r.prefix), r));
        }
        Map<String, Object> m = e.ok("getcountryrates");
        m.put("reccount", records.size());
        m.put("records", records);
        return e.json(m);
    }

    /** Call records of the account, newest first; type 0 all, else only that type. */
    public static synchronized String getCDR(Object self, int type, long since, int limit) {
        Engine e = get();
        Account a = e.need();
        if (a == null)
            return e.noSession("getcdr");
        List<Object> list = new ArrayList<Object>();
        long now = now(), last = 0;
        for (int i = a.calls.size() - 1; i >= 0 && (limit <= 0 || list.size() < limit); i--) {
            CallRecord c = a.calls.get(i);
            last = Math.max(last, c.start / 1000);
            if ((type != 0 && c.type != type) || c.start / 1000 < since)
                continue;
            Rate r = e.rateOf(c.number);
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("id", c.id);
            m.put("dur", c.seconds);
            m.put("calltime", (now - c.start) / 1000);
            m.put("type", c.type);
            m.put("destination", r == null ? "" : r.destination);
            m.put("phone", Long.toString(c.number));
            m.put("rate", c.rate);
            m.put("charge", c.charge);
            list.add(m);
        }
        Map<String, Object> m = e.ok("getcdr");
        m.put("cdrcount", list.size());
        m.put("cdr", list);
        m.put("lastcdrtime", last);
        m.put("credits", a.credits);
        return e.json(m);
    }

    /** Asks the service to ring the caller's phone and then the destination. */
    public static synchronized String callback(Object self, long caller, long destination) {
        Engine e = get();
        Account a = e.need();
        if (a == null)
            return e.noSession("callback");
        Rate r = e.rateOf(destination);
        if (r == null || caller < 10000)
            return e.json(e.reply("callback", FAIL, "INVALIDDEST", "Invalid number"));
        if (r.rate > 0 && a.credits <= 0)
            return e.json(e.reply("callback", FAIL, "NOCREDITS", "Not enough credits"));
        a.callbacks.add(new long[] {caller, destination});
        return e.json(e.ok("callback"));
    }

    public static synchronized String blocked(Object self) {
        Engine e = get();
        Map<String, Object> m = e.ok("blocked");
        m.put("subresult", e.lastBlocked);
        return e.json(m);
    }

    public static int call(Object self, long number, int contactId, int audioMode, int countryCode) {
        return get().calls.start(number, false);
    }

    public static int hangup(Object self, int callId) {
        return get().calls.hangup(callId);
    }

    public static int cancel(Object self, int callId) {
        return get().calls.cancel();
    }

    public static void dtmf(Object self, int key) {
        get().calls.dtmf(key);
    }

    public static void mute(Object self, int mute) {
        get().calls.mute(mute != 0);
    }

    public static synchronized int sendContact(Object self, String destPhone, long[] phones, int count, String email) {
        Engine e = get();
        e.settings.put("sentContact", destPhone);
        return e.need() == null ? -1 : 0;
    }

    public static synchronized String paymentInfo(Object self) {
        Engine e = get();
        Account a = e.need();
        if (a == null)
            return e.noSession("paymentinfo");
        Map<String, Object> m = e.ok("paymentinfo");
        m.putAll(e.paymentData(a));
        m.put("credits", a.credits);
        return e.json(m);
    }

    // ---- support tickets ----

    /**
     * support(id, topic, subject, message, type, tag): tag "faq" lists the help topics; id 0
     * and type 0 lists the tickets; id 0 and type 1 opens a ticket in a topic; an id with
     * type 0 shows that ticket, with type 1 adds the message (or reopens), with type 2 closes.
     */
    public static synchronized String support(Object self, long id, long topic, String subject, String message, int type, String tag) {
        Engine e = get();
        Account a = e.need();
        if (a == null)
            return e.noSession("support");
        Map<String, Object> m = e.ok("support");
        if ("faq".equals(tag)) {
            List<Object> kb = new ArrayList<Object>();
            for (int i = 0; i < e.topics.length; i++) {
                if (id == 0 || id == i + 1) {
                    Map<String, Object> k = new LinkedHashMap<String, Object>();
                    k.put("a", i + 1);
                    k.put("b", e.topics[i]);
                    k.put("c", e.topicCount(a, i + 1));
                    kb.add(k);
                }
            }
            Map<String, Object> list = new LinkedHashMap<String, Object>();
            list.put("a", kb);
            m.put("support_type", "kb");
            m.put("support_kb", list);
            return e.json(m);
        }
        if (id == 0 && type == 1) {
            if (isEmpty(subject) || isEmpty(message) || topic < 1 || topic > e.topics.length)
                return e.json(e.reply("support", FAIL, "INVALIDTICKET", "Subject, message and topic are needed"));
            Ticket t = new Ticket();
            t.id = e.nextId++;
            t.topic = (int) topic;
            t.subject = subject.trim();
            t.created = now();
            e.addThread(t, "M", a.name, message.trim());
            a.tickets.add(t);
            id = t.id;
            type = 0;
        }
        if (id == 0) {
            List<Object> items = new ArrayList<Object>();
            for (int i = a.tickets.size() - 1; i >= 0; i--)
                items.add(e.ticketItem(a.tickets.get(i)));
            List<Object> topics = new ArrayList<Object>();
            for (int i = 0; i < e.topics.length; i++) {
                Map<String, Object> t = new LinkedHashMap<String, Object>();
                t.put("id", i + 1);
                t.put("topic", e.topics[i]);
                topics.add(t);
            }
            Map<String, Object> list = new LinkedHashMap<String, Object>();
            list.put("maxopen", 5);
            list.put("tickets", items);
            list.put("topics", topics);
            list.put("datatype", "tickets");
            list.put("result", OK);
            m.put("support_type", "tlist");
            m.put("support_tlist", list);
            return e.json(m);
        }
        Ticket t = e.ticket(a, id);
        if (t == null)
            return e.json(e.reply("support", FAIL, "NOSUCHTICKET", "No such ticket"));
        if (type == 1) {
            if (!isEmpty(message))
                e.addThread(t, "M", a.name, message.trim());
            t.closed = false;
        } else if (type == 2) {
            t.closed = true;
            t.updated = now();
        }
        m.put("support_type", "tdetail");
        m.put("support_tdetail", e.ticketDetail(t));
        return e.json(m);
    }

    int topicCount(Account a, int topic) {
        int n = 0;
        for (Ticket t : a.tickets) {
            if (t.topic == topic)
                n++;
        }
        return n;
    }
}
