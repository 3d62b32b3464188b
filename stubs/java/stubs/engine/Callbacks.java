// Part of the native engine stand-in: the calls native code makes into the app; see the class comment.
package stubs.engine;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Part of the native engine stand-in: calls the app's static callbacks by class name, method
 * name and signature, as native code does (jni.JNICallbacks for the main API,
 * service.JNIToJavaInterface for the old one). A callback class the build does not hold is
 * skipped.
 */
public class Callbacks {

    static final String MAIN = "com.brarotec.android.jni.JNICallbacks";
    static final String OLD = "com.brarotec.android.service.JNIToJavaInterface";

    /** Audio sizes the engine asks for: 20 ms frames of 16 kHz mono 16-bit PCM. */
    static final int RATE = 16000, FRAME = 640;

    static Object invoke(String cls, String name, Class<?>[] types, Object... args) {
        try {
            Class<?> c = Class.forName(cls, true, Callbacks.class.getClassLoader());
            Method m = c.getMethod(name, types);
            return m.invoke(null, args);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            return null;
        } catch (Throwable t) {
            // A callback that throws goes to the thread's uncaught-exception handler, as on a device.
            Thread thread = Thread.currentThread();
            thread.getUncaughtExceptionHandler().uncaughtException(thread, t instanceof InvocationTargetException ? t.getCause() : t);
            return null;
        }
    }

    static void callStatus(int type, int status, long data1, long data2, long data3) {
        invoke(MAIN, "CallStatus", new Class<?>[] {int.class, int.class, long.class, long.class, long.class},
                type, status, data1, data2, data3);
    }

    static void audio(boolean start) {
        if (start) {
            invoke(MAIN, "InitializeAudioDevice", new Class<?>[] {int.class, int.class}, FRAME * 6, FRAME * 2);
            invoke(MAIN, "StartPlayer", new Class<?>[] {int.class, int.class}, RATE, FRAME);
            invoke(MAIN, "StartRecorder", new Class<?>[] {int.class, int.class, int.class}, 0, RATE, FRAME / 2);
        } else {
            invoke(MAIN, "StopAudioDevice", new Class<?>[] {});
        }
    }

    static void oldCallStatus(byte status, int callerId, int quality) {
        invoke(OLD, "HandleCallStatus", new Class<?>[] {byte.class, int.class, int.class}, status, callerId, quality);
    }

    static void oldAudio(boolean start) {
        if (start) {
            invoke(OLD, "InitializeAudioDevice", new Class<?>[] {});
            invoke(OLD, "StartPlayer", new Class<?>[] {});
            invoke(OLD, "StartRecorder", new Class<?>[] {int.class}, RATE);
        } else {
            invoke(OLD, "StopAudioDevice", new Class<?>[] {});
        }
    }

    static void oldEvent(int result, int subresult, int op, short credits, byte[] data) {
        invoke(OLD, "HandleEvent", new Class<?>[] {int.class, int.class, int.class, short.class, byte[].class, int.class},
                result, subresult, op, credits, data, data == null ? 0 : data.length);
    }

    static void oldStatus(int status) {
        invoke(OLD, "HandleStatus", new Class<?>[] {int.class}, status);
    }

    static void oldLogin(byte[] cookie, int uid, long phone, short credits, short country, short flags, short update) {
        invoke(OLD, "HandleLoginSuccess", new Class<?>[] {byte[].class, int.class, long.class, short.class, short.class,
                short.class, short.class}, cookie, uid, phone, credits, country, flags, update);
    }
}
