// Stand-in for Facebook AccountKit's login activity base (sign-in service, not rebuilt): the
// extra that carries the configuration.
package com.facebook.accountkit.ui;

import android.app.Activity;

public abstract class AccountKitActivityBase extends Activity {
    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitConfiguration";
}
