// Stand-in for Google Play services Smart Lock (a sign-in service, not rebuilt), under the name
// SmartLockHelper uses: the entry point. f is what the client is built with; i takes the
// requests: load a credential, save one, and the hint picker's intent. The credentials are kept
// on this device in the app's SharedPreferences, one per account type.
package b.b.a.b.b.l;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import b.b.a.b.d.u.k;
import b.b.a.b.d.u.n;
import b.b.a.b.d.u.s;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.HintPickerActivity;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.common.api.Status;

public class a_2 {
    public static final a_2 f = new a_2();
    public static final a_2 i = f;

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("smartlock_standin", Context.MODE_PRIVATE);
    }

    public n<b.b.a.b.b.l.f.c> a(k client, b.b.a.b.b.l.f.a_2 request) {
        SharedPreferences prefs = store(client.context);
        for (String type : request.accountTypes) {
            String id = prefs.getString("id:" + type, null);
            if (id != null) {
                return new n<b.b.a.b.b.l.f.c>(new b.b.a.b.b.l.f.c(new Status(true), new Credential(id, type)));
            }
        }
        return new n<b.b.a.b.b.l.f.c>(new b.b.a.b.b.l.f.c(new Status(false), null));
    }

    public n<s> a(k client, Credential credential) {
        store(client.context).edit()
                .putString("id:" + credential.accountType, credential.id)
                .putString("last_id", credential.id)
                .putString("last_type", credential.accountType)
                .apply();
        final Status status = new Status(true);
        return new n<s>(new s() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    public PendingIntent a(k client, HintRequest request) {
        Intent intent = new Intent(client.context, HintPickerActivity.class);
        return PendingIntent.getActivity(client.context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** The last credential saved on this device, or null; what the stand-in hint picker offers. */
    public static Credential lastSaved(Context context) {
        SharedPreferences prefs = store(context);
        String id = prefs.getString("last_id", null);
        return id == null ? null : new Credential(id, prefs.getString("last_type", null));
    }
}
