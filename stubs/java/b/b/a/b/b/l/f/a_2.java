// Stand-in for Google Play services Smart Lock (a sign-in service, not rebuilt), under the name
// SmartLockHelper uses: a credential request for the given account types (a_3 builds it).
package b.b.a.b.b.l.f;

public class a_2 {
    public final String[] accountTypes;

    a_2(String[] accountTypes) {
        this.accountTypes = accountTypes;
    }

    public static class a_3 {
        private String[] accountTypes = new String[0];

        public a_3 a(String[] accountTypes) {
            this.accountTypes = accountTypes;
            return this;
        }

        public a_2 a() {
            return new a_2(accountTypes);
        }
    }
}
