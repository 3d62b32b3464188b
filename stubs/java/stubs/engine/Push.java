// Part of the engine stand-in: the push messaging service (Google Cloud Messaging) between the app and its server; see the class comment.
package stubs.engine;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the engine stand-in: the push messaging service (Google Cloud Messaging), which can't be
 * had here. It issues a token per app instance (a random id the app keeps) and sender id, computed
 * from both; hands an app's upstream message to the app's server, the engine (Engine.upstream);
 * and delivers a push to a token as the platform does: an intent with the RECEIVE action and the
 * message as extras, to the service the app's manifest declares for it (Play services tokens) or
 * as a broadcast to the app's package (registration ids of the old client library).
 */
public final class Push {

    public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static class Target {
        final Context app;
        final String sender;
        final boolean broadcast;

        Target(Context app, String sender, boolean broadcast) {
            this.app = app; this.sender = sender; this.broadcast = broadcast;
        }
    }

    private static final Map<String, Target> targets = new HashMap<String, Target>();
    private static final Map<String, List<String>> topics = new HashMap<String, List<String>>();

    private Push() {
    }

    /** This app instance's token for the sender: scope "GCM" for Play services, null for the old library's id. */
    public static synchronized String token(Context context, String sender, String scope) {
        SharedPreferences prefs = context.getSharedPreferences("stubs.push", Context.MODE_PRIVATE);
        String instance = prefs.getString("instance", null);
        if (instance == null) {
            instance = Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE, 36);
            prefs.edit().putString("instance", instance).commit();
        }
        String token;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((instance + "/" + sender + "/" + scope).getBytes("UTF-8"));
            token = instance + ":" + new BigInteger(1, hash).toString(36);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        targets.put(token, new Target(context.getApplicationContext(), sender, scope == null));
        return token;
    }

    public static synchronized void subscribe(String token, String topic) {
        if (!topics.containsKey(topic))
            topics.put(topic, new ArrayList<String>());
        if (!topics.get(topic).contains(token))
            topics.get(topic).add(token);
    }

    /** An upstream message from the app instance holding the token "from": it goes to the app's server. */
    public static void upstream(String from, Bundle data) {
        Map<String, String> message = new LinkedHashMap<String, String>();
        for (String key : data.keySet())
            message.put(key, data.getString(key));
        Engine.upstream(from, message);
    }

    /** Sends the message to the app instance holding the token, or to each subscriber of a "/topics/" name. */
    public static synchronized void send(String to, Map<String, String> data) {
        List<String> tokens = topics.containsKey(to) ? topics.get(to) : Collections.singletonList(to);
        for (String token : tokens) {
            Target t = targets.get(token);
            if (t == null)
                continue;
            Intent push = new Intent(RECEIVE).setPackage(t.app.getPackageName()).putExtra("from", t.sender);
            for (Map.Entry<String, String> e : data.entrySet())
                push.putExtra(e.getKey(), e.getValue());
            if (t.broadcast) {
                t.app.sendBroadcast(push);
                continue;
            }
            ResolveInfo service = t.app.getPackageManager().resolveService(push, 0);
            if (service != null)
                t.app.startService(push.setClassName(t.app, service.serviceInfo.name));
        }
    }
}
