// Stand-in for Google Play services Smart Lock (a sign-in service, not rebuilt), under the name
// SmartLockHelper uses: a request status. m() = success, j() = can be resolved by the
// user, a(Activity, int) starts that resolution. The stand-in store never needs one.
package com.google.android.gms.common.api;

import android.app.Activity;

public class Status {
    private final boolean success;

    public Status(boolean success) {
        this.success = success;
    }

    public boolean m() {
        return success;
    }

    public boolean j() {
        return false;
    }

    public void a(Activity activity, int requestCode) {
    }
}
