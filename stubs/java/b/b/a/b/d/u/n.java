// Stand-in for Google Play services Smart Lock (a sign-in service, not rebuilt), under the name
// SmartLockHelper uses (this holder's own name is not in that file): the answer of a
// request, handed to the callback given to a(t). The stand-in store answers at once.
package b.b.a.b.d.u;

public class n<R> {
    private final R result;

    public n(R result) {
        this.result = result;
    }

    public void a(t<R> callback) {
        callback.a(result);
    }
}
