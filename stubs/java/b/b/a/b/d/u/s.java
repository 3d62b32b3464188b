// Stand-in for Google Play services Smart Lock (a sign-in service, not rebuilt), under the name
// SmartLockHelper uses: a request result that carries a status.
package b.b.a.b.d.u;

import com.google.android.gms.common.api.Status;

public interface s {
    Status getStatus();
}
