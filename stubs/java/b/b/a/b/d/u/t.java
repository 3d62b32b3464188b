// Stand-in for Google Play services Smart Lock (a sign-in service, not rebuilt), under the name
// SmartLockHelper uses: the callback a request result is handed to.
package b.b.a.b.d.u;

public interface t<R> {
    void a(R result);
}
