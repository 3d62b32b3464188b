// Stand-in for Google Play services Smart Lock (a sign-in service, not rebuilt), under the name
// SmartLockHelper uses: the picker options of a hint request (a_2 builds it). The
// stand-in picker has no options, so the flag is only kept.
package com.google.android.gms.auth.api.credentials;

public class CredentialPickerConfig {
    public final boolean flag;

    CredentialPickerConfig(boolean flag) {
        this.flag = flag;
    }

    public static class a_2 {
        private boolean flag;

        public a_2 c(boolean flag) {
            this.flag = flag;
            return this;
        }

        public CredentialPickerConfig a() {
            return new CredentialPickerConfig(flag);
        }
    }
}
