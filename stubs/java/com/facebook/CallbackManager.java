// Stand-in for com.facebook.CallbackManager of the Facebook Android SDK (sign-in service, not
// rebuilt). It receives activity results; with no Facebook app behind it there is never one to take.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
