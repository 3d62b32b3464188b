package app.sms;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.provider.Telephony;

import app.RecordsTestSupport;
import app.session.SettingsManager;

import com.brarotec.android.brarotec.BraroTecAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class IncomingSmsReceiverTest {

    /** A GSM SMS-DELIVER PDU from an international number, 7-bit text (letters, digits, spaces). */
    private static byte[] pdu(String from, String text) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0x00);                  // no service centre
        o.write(0x04);                  // SMS-DELIVER
        o.write(from.length());
        o.write(0x91);
        for (int i = 0; i < from.length(); i += 2)
            o.write((i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF) << 4 | (from.charAt(i) - '0'));
        o.write(0x00);                  // protocol id
        o.write(0x00);                  // 7-bit alphabet
        o.write(new byte[] {0x62, 0x21, 0x61, 0x01, 0x00, 0x00, 0x00}, 0, 7);
        o.write(text.length());
        int acc = 0, bits = 0;
        for (char c : text.toCharArray()) {
            acc |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                o.write(acc & 0xff);
                acc >>>= 8;
                bits -= 8;
            }
        }
        if (bits > 0)
            o.write(acc & 0xff);
        return o.toByteArray();
    }

    /** One SMS, in as many parts as texts are given. */
    private static void receive(Application app, String from, String... texts) {
        Object[] pdus = new Object[texts.length];
        for (int i = 0; i < texts.length; i++)
            pdus[i] = pdu(from, texts[i]);
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", pdus).putExtra("format", "3gpp"));
        RecordsTestSupport.idle();
    }

    @Test
    public void onlyTheVerificationSmsReachesOnSms() throws Exception {
        Application app = RecordsTestSupport.startSignedIn("sms@example.com");
        final Engine.Account account = Engine.get().account("sms@example.com");
        BraroTecAPI.getInstance().set_callerid("447700900123", 0, null);
        RecordsTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return account.pendingCode != 0;
            }
        });

        receive(app, "447700900999", "Your code is " + account.pendingCode);
        Thread.sleep(300);
        RecordsTestSupport.idle();
        assertEquals("", account.phone);
        assertEquals("447700900123", SettingsManager.getLastCodeSentTo());

        receive(app, "447700900999", "BraroTec code " + account.pendingCode);
        RecordsTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "".equals(SettingsManager.getLastCodeSentTo());
            }
        });
        assertEquals("447700900123", account.phone);
    }

    @Test
    public void verificationSmsToAProcessStartedForItVerifiesThePhone() {
        // An earlier run asked for the code; the SMS comes after that process has ended.
        RecordsTestSupport.startSignedIn("cold@example.com");
        final Engine.Account account = Engine.get().account("cold@example.com");
        BraroTecAPI.getInstance().set_callerid("447700900123", 0, null);
        RecordsTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return account.pendingCode != 0;
            }
        });

        receive(RecordsTestSupport.coldProcess(), "447700900999", "BraroTec code " + account.pendingCode);
        RecordsTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "447700900123".equals(account.phone);
            }
        });
    }

    @Test
    public void codeInTheSecondPartOfALongSmsVerifiesThePhone() {
        Application app = RecordsTestSupport.startSignedIn("long@example.com");
        final Engine.Account account = Engine.get().account("long@example.com");
        BraroTecAPI.getInstance().set_callerid("447700900123", 0, null);
        RecordsTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return account.pendingCode != 0;
            }
        });

        receive(app, "447700900999", "Your BraroTec code is ", "" + account.pendingCode);
        RecordsTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "447700900123".equals(account.phone);
            }
        });
    }
}
