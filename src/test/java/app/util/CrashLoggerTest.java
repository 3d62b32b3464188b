package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import app.RecordsTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class CrashLoggerTest {

    private static Map<String, String> crashUpload() {
        synchronized (Engine.class) {
            for (Map<String, String> upload : Engine.get().uploads) {
                if ("crashlogs".equals(upload.get("op")))
                    return upload;
            }
        }
        return null;
    }

    @Test
    public void crashIsLoggedAndUploadedOnTheNextStart() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RecordsTestSupport.startSignedIn("crash@example.com");

        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("boom in test"));
        final File log = new File(CrashLogger.getLogDirectory(), CrashLogger.LOG_FILE_NAME);
        assertTrue(log.exists());

        RecordsTestSupport.newProcess();
        RecordsTestSupport.launch();
        RecordsTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return crashUpload() != null && !log.exists();
            }
        });
        Map<String, String> upload = crashUpload();
        assertEquals(CrashLogger.LOG_FILE_NAME, upload.get("crashlog.filename"));
        assertTrue(upload.get("crashlog").contains("boom in test"));
    }
}
