// Stand-in for Facebook AccountKit's login type (sign-in service, not rebuilt).
package com.facebook.accountkit.ui;

public enum LoginType {
    EMAIL,
    PHONE
}
