// Stand-in for Facebook AccountKit's login error (sign-in service, not rebuilt).
package com.facebook.accountkit;

public class AccountKitError {
    private final String message;

    public AccountKitError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
