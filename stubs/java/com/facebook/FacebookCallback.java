// Stand-in for com.facebook.FacebookCallback of the Facebook Android SDK (sign-in service, not
// rebuilt): the three outcomes a login reports.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
