// Stand-in for Google Play services Smart Lock (a sign-in service, not rebuilt), under the name
// SmartLockHelper uses: a request status. m() = success, j() = can be resolved by the
// user, a(Activity, int) starts that resolution. A failed request (no credential saved for the
// account type) is resolved through the stand-in picker, which returns RESULT_CANCELED when
// nothing is saved.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.credentials.HintPickerActivity;

public class Status {
    private final boolean success;

    public Status(boolean success) {
        this.success = success;
    }

    public boolean m() {
        return success;
    }

    public boolean j() {
        return !success;
    }

    public void a(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, HintPickerActivity.class), requestCode);
    }
}
