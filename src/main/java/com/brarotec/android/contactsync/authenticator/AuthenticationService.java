package com.brarotec.android.contactsync.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service to handle Account authentication. It instantiates the authenticator
 * and returns its IBinder.
 */
public class AuthenticationService extends Service {
  
  private AccountAuthenticatorImpl authenticator;
  
  public AuthenticationService() {}

  @Override
  public void onCreate() {
    authenticator = new AccountAuthenticatorImpl(this);
  }

  @Override
  public void onDestroy() {}

  @Override
  public IBinder onBind(Intent intent) {
    return authenticator.getIBinder();
  }
}
