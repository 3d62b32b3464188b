// Stand-in for Google Play services Smart Lock (a sign-in service, not rebuilt), under the name
// SmartLockHelper uses: the hint picker that b.b.a.b.b.l.a_2.i.a(client, HintRequest)
// opens. It shows nothing: it returns the last credential saved on this device (RESULT_OK, extra
// "com.google.android.gms.credentials.Credential"), or RESULT_CANCELED when there is none.
package com.google.android.gms.auth.api.credentials;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class HintPickerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Credential last = b.b.a.b.b.l.a_2.lastSaved(this);
        if (last == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("com.google.android.gms.credentials.Credential", last));
        }
        finish();
    }
}
