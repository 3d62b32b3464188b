// Stand-in for Google Play services Smart Lock (a sign-in service, not rebuilt), under the name
// SmartLockHelper uses: the connection failure handed to k.c listeners. The stand-in
// client never fails to connect.
package b.b.a.b.d;

public class c {
}
