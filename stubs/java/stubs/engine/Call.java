// Stand-in for the calling side of the native engine (simulated calls); see the class comment.
package stubs.engine;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the calling side of the native engine: one simulated call at a time, whose
 * progress goes back through the app's static callbacks (jni.JNICallbacks for JNIAPI.call,
 * service.JNIToJavaInterface for JNIAPIGlue.call), looked up by name as native code does.
 * Events run on one background thread with fixed delays: ACK at once, RINGING after ringMs,
 * ANSWER after answerMs; the end (hangup, cancel, or credits used up) reports duration and charge
 * (code 64, data1 = seconds | cost in 1/10000 dollar << 16): each started minute costs the rate (in
 * cents), taken from the account's credits (in dollars). Refusals (no session 96, unknown number 70,
 * no credits 81) come after ringMs.
 */
public class Call {

    public static final int ACK = 1, RINGING = 3, ANSWER = 5, CALL_ENDED = 64, CANCELED = 65,
            INVALID_NUMBER = 70, NO_CREDITS = 81, ERROR = 96;
    /** Delays of the simulated call, in milliseconds from the call request. */
    public static long ringMs = 50, answerMs = 150;

    public long number, startedAt, answeredAt;
    public boolean active, connected, muted, oldApi;
    public final StringBuilder dtmf = new StringBuilder();
    public Engine.Account account;
    public Engine.Rate rate;
    /** Every status reported, in order (for tests). */
    public final java.util.List<Integer> events = new java.util.ArrayList<Integer>();

    private final Engine engine;
    private ScheduledFuture<?> pending;
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "engine-call");
            t.setDaemon(true);
            return t;
        }
    });

    Call(Engine engine) {
        this.engine = engine;
    }

    /** Returns the call id (1), or -1 when a call is already up. */
    public int start(final long dialled, boolean old) {
        synchronized (Engine.class) {
            if (active)
                return -1;
            active = true;
            connected = false;
            muted = false;
            oldApi = old;
            dtmf.setLength(0);
            events.clear();
            number = dialled;
            startedAt = Engine.now();
            answeredAt = 0;
            account = engine.session;
            rate = engine.rateOf(dialled);
            final int refusal = account == null ? ERROR
                    : (rate == null || dialled < 10000) ? INVALID_NUMBER
                    : (rate.rate > 0 && account.credits <= 0) ? NO_CREDITS : 0;
            events.add(ACK);
            // All reports run on the engine thread, in order, outside the engine's lock (so the
            // app may call into the engine from a callback).
            worker.execute(new Runnable() {
                public void run() {
                    report(ACK, 0);
                }
            });
            if (refusal != 0) {
                schedule(new Runnable() {
                    public void run() {
                        end(refusal, false);
                    }
                }, ringMs);
            } else {
                schedule(new Runnable() {
                    public void run() {
                        boolean ringing;
                        synchronized (Engine.class) {
                            ringing = active && !connected;
                            if (ringing)
                                events.add(RINGING);
                        }
                        if (ringing)
                            report(RINGING, 0);
                    }
                }, ringMs);
                schedule(new Runnable() {
                    public void run() {
                        answer();
                    }
                }, answerMs);
            }
        }
        return 1;
    }

    /**
     * An incoming call of the old API that the app answered: it is up at once (ANSWER) and free
     * for the callee; it ends as an outgoing call does.
     */
    public int startIncoming(long caller) {
        synchronized (Engine.class) {
            if (active)
                return -1;
            active = true;
            connected = true;
            muted = false;
            oldApi = true;
            dtmf.setLength(0);
            events.clear();
            number = caller;
            startedAt = answeredAt = Engine.now();
            account = engine.session;
            rate = new Engine.Rate("", "Incoming", 0);
            events.add(ANSWER);
        }
        worker.execute(new Runnable() {
            public void run() {
                report(ANSWER, 0);
                audio(true);
            }
        });
        return 1;
    }

    private void schedule(Runnable r, long ms) {
        pending = worker.schedule(r, ms, TimeUnit.MILLISECONDS);
    }

    private void answer() {
        synchronized (Engine.class) {
            if (!active || connected)
                return;
            connected = true;
            answeredAt = Engine.now();
            events.add(ANSWER);
            // The call ends by itself when the credits are used up.
            if (rate.rate > 0) {
                long seconds = (long) Math.floor(account.credits * 100 / rate.rate * 60);
                schedule(new Runnable() {
                    public void run() {
                        end(CALL_ENDED, false);
                    }
                }, Math.max(1, seconds) * 1000);
            }
        }
        report(ANSWER, 0);
        audio(true);
    }

    /** hangup(0) ends the call (1 if one was up, 0 if none); hangup(n) only asks whether one is up. */
    public int hangup(int callId) {
        synchronized (Engine.class) {
            if (!active)
                return 0;
            if (callId == 0)
                endLater(connected ? CALL_ENDED : CANCELED);
            return 1;
        }
    }

    /** Ends a call that has not been answered yet. */
    public int cancel() {
        synchronized (Engine.class) {
            if (!active || connected)
                return 0;
            endLater(CANCELED);
            return 1;
        }
    }

    public void dtmf(int key) {
        synchronized (Engine.class) {
            if (active && connected)
                dtmf.append(key == 10 ? '*' : key == 11 ? '#' : (char) ('0' + key));
        }
    }

    public void mute(boolean on) {
        synchronized (Engine.class) {
            if (active)
                muted = on;
        }
    }

    private void endLater(final int code) {
        if (pending != null)
            pending.cancel(false);
        worker.execute(new Runnable() {
            public void run() {
                end(code, false);
            }
        });
    }

    /** Ends the call, books it and reports the end; quiet skips the report. */
    void end(int code, boolean quiet) {
        long seconds = 0, cost = 0;
        double credits;
        boolean wasConnected;
        synchronized (Engine.class) {
            if (!active)
                return;
            active = false;
            if (pending != null)
                pending.cancel(false);
            wasConnected = connected;
            if (connected) {
                seconds = Math.max(1, (Engine.now() - answeredAt + 999) / 1000);
                double charge = Math.ceil(seconds / 60.0) * rate.rate / 100;
                charge = Math.min(charge, Math.max(0, account.credits));
                cost = Math.round(charge * 10000);
                account.credits -= cost / 10000.0;
                Engine.CallRecord r = new Engine.CallRecord();
                r.id = engine.nextId++;
                r.number = number;
                r.start = answeredAt;
                r.seconds = seconds;
                r.type = 1;
                r.rate = rate.rate;
                r.charge = cost / 10000.0;
                r.endCode = code;
                account.calls.add(r);
            } else if (code != CANCELED) {
                engine.lastBlocked = String.valueOf(code);
            }
            credits = account == null ? 0 : account.credits;
            if (!quiet)
                events.add(code);
        }
        if (wasConnected)
            audio(false);
        if (quiet)
            return;
        report(code, wasConnected ? (cost << 16) | seconds : 0);
        if (oldApi && wasConnected)
            Callbacks.oldEvent(OldApi.SUCCESS, OldApi.SUCCESS, 256, OldApi.cents(credits), (seconds + "," + (cost / 10000.0)).getBytes());
        else if (oldApi && (code == NO_CREDITS || code == INVALID_NUMBER))
            Callbacks.oldEvent(OldApi.FAILED, code == NO_CREDITS ? OldApi.INSUFFCREDITS : OldApi.INVALIDDEST, 256,
                    OldApi.cents(credits), null);
    }

    private void report(int status, long data1) {
        if (oldApi)
            Callbacks.oldCallStatus((byte) status, 0, 3);
        else
            Callbacks.callStatus(0, status, data1, 0, 0);
    }

    private void audio(boolean start) {
        if (oldApi)
            Callbacks.oldAudio(start);
        else
            Callbacks.audio(start);
    }
}
