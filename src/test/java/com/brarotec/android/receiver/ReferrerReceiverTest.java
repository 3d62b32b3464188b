package com.brarotec.android.receiver;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import app.RecordsTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class ReferrerReceiverTest {

    @Test
    public void installReferrerReachesTheLoginRequest() {
        Application app = RecordsTestSupport.freshProcess();
        Engine.Account friend = Engine.get().createAccount("friend@example.com", "pw", "Friend", null);
        RecordsTestSupport.launch();

        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=invite&utm_content=" + friend.referralCode));
        RecordsTestSupport.idle();
        RecordsTestSupport.logIn("newcomer@example.com", "secret");

        assertEquals("friend@example.com", Engine.get().account("newcomer@example.com").referredBy);
    }
}
