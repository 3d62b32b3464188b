// Stand-in for Google Play services Smart Lock (a sign-in service, not rebuilt), under the name
// SmartLockHelper uses: a hint request (a_2 builds it). The stand-in hint picker offers
// the last saved credential whatever the flags say, so they are only kept.
package com.google.android.gms.auth.api.credentials;

public class HintRequest {
    public final CredentialPickerConfig pickerConfig;

    HintRequest(CredentialPickerConfig pickerConfig) {
        this.pickerConfig = pickerConfig;
    }

    public static class a_2 {
        private CredentialPickerConfig pickerConfig;
        private boolean flagC;
        private boolean flagA;

        public a_2 a(CredentialPickerConfig config) {
            pickerConfig = config;
            return this;
        }

        public a_2 c(boolean flag) {
            flagC = flag;
            return this;
        }

        public a_2 a(boolean flag) {
            flagA = flag;
            return this;
        }

        public HintRequest a() {
            return new HintRequest(pickerConfig);
        }
    }
}
