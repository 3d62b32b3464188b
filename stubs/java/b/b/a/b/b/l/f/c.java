// Stand-in for Google Play services Smart Lock (a sign-in service, not rebuilt), under the name
// SmartLockHelper uses: the answer to a credential request: status and, on success, the
// credential (c()).
package b.b.a.b.b.l.f;

import b.b.a.b.d.u.s;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.api.Status;

public class c implements s {
    private final Status status;
    private final Credential credential;

    public c(Status status, Credential credential) {
        this.status = status;
        this.credential = credential;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public Credential c() {
        return credential;
    }
}
