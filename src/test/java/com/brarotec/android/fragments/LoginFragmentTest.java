package com.brarotec.android.fragments;

import static com.brarotec.android.fragments.AppDriver.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import app.contact.dialog.AccountPickerFragment;

import com.brarotec.android.activities.GenericActivity;
import com.brarotec.android.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    private GenericActivity activity;
    private LoginFragment login;

    @Before
    public void setUp() {
        AppDriver.freshProcess();
    }

    /** Launches the app with no user; startup routes to the login screen. */
    private void launchToLogin() {
        Intent next = AppDriver.launch();
        assertEquals(GenericActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(LoginFragment.class.getName(), next.getStringExtra("genFragmentClass"));
        activity = AppDriver.open(next);
        login = AppDriver.fragment(activity, LoginFragment.class);
    }

    private void waitForAnswer(final Callable<Boolean> condition) {
        AppDriver.waitFor(condition);
    }

    private Callable<Boolean> mainStarted() {
        return new Callable<Boolean>() {
            public Boolean call() {
                Intent i = nextStarted(activity);
                return i != null && MainActivity.class.getName().equals(i.getComponent().getClassName());
            }
        };
    }

    @Test
    public void newAccountSignsUpAndLandsOnMainScreen() {
        launchToLogin();
        AppDriver.click(login.mCancel);                  // "Create Account", no device accounts
        assertEquals(View.VISIBLE, login.nameFields.getVisibility());
        login.mEditTextFirstName.setText("Ann");
        login.mEditTextLastName.setText("Lee");
        login.mEditTextEmail.setText("ann@example.com");
        AppDriver.click(login.mLoginButton);

        waitForAnswer(mainStarted());
        assertTrue(activity.isFinishing());
        assertEquals("Ann Lee", Engine.get().account("ann@example.com").name);
    }

    @Test
    public void googleAccountOnTheDeviceSignsIn() {
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        Account google = new Account("ann@gmail.com", "com.google");
        shadowOf(accounts).addAccount(google);
        accounts.setAuthToken(google, "oauth2:https://www.googleapis.com/auth/userinfo.profile", "token-1");
        launchToLogin();
        AppDriver.click(login.mOk);                      // one account: the picker opens
        AccountPickerFragment picker = (AccountPickerFragment) activity.getSupportFragmentManager().findFragmentByTag("AccountsListFragment");
        assertEquals(2, picker.adapter.getItemCount()); // the account and "other email"
        AccountPickerFragment.AccountAdapter.AccountViewHolder row = picker.adapter.onCreateViewHolder(picker.recyclerView, 0);
        picker.adapter.onBindViewHolder(row, 0);
        AppDriver.click(row.itemView);

        waitForAnswer(mainStarted());
        assertNotNull(Engine.get().account("ann@gmail.com"));
    }

    @Test
    public void wrongPasswordShowsItsMessage() {
        Engine.login(null, "Ann Lee", "ann@example.com", "secret1", 0, null);
        launchToLogin();
        AppDriver.click(login.mOk);                      // "Login"
        login.mEditTextEmail.setText("ann@example.com");
        login.mEditTextPassword.setText("secret2");
        AppDriver.click(login.mLoginButton);

        waitForAnswer(new Callable<Boolean>() {
            public Boolean call() {
                return login.passTextLayout.getError() != null;
            }
        });
        assertEquals("Incorrect password", login.passTextLayout.getError().toString());
        assertNull(nextStarted(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void signUpWithAnExistingEmailAsksForThePassword() {
        Engine.login(null, "Ann Lee", "ann@example.com", "secret1", 0, null);
        launchToLogin();
        AppDriver.click(login.mCancel);
        login.mEditTextFirstName.setText("Ann");
        login.mEditTextLastName.setText("Lee");
        login.mEditTextEmail.setText("ann@example.com");
        AppDriver.click(login.mLoginButton);

        waitForAnswer(new Callable<Boolean>() {
            public Boolean call() {
                return login.mDescription.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("Your account already exists!!! Type your password below to continue.", login.mDescription.getText().toString());
        assertFalse(login.signUpMode);
        assertEquals(View.VISIBLE, login.mEditTextPassword.getVisibility());
    }

    @Test
    public void shortFieldsAreRejectedBeforeAnyRequest() {
        launchToLogin();
        AppDriver.click(login.mOk);
        login.mEditTextEmail.setText("ann@example");
        login.mEditTextPassword.setText("abcd");
        AppDriver.click(login.mLoginButton);

        assertEquals("Invalid Email address", login.emailTextLayout.getError().toString());
        assertEquals("Invalid Password (miniumum 5 characters)", login.passTextLayout.getError().toString());
        assertNull(Engine.get().account("ann@example"));
    }

    @Test
    public void mistypedDomainIsQuestioned() {
        launchToLogin();
        AppDriver.click(login.mOk);
        login.mEditTextEmail.setText("ann@gmial.com");
        login.mEditTextPassword.setText("secret1");
        AppDriver.click(login.mLoginButton);

        AlertDialog suggestion = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you mean ann@gmail.com?", shadowOf(suggestion).getMessage().toString());
    }

    @Test
    public void forgotPasswordSendsAReset() {
        Engine.login(null, "Ann Lee", "ann@example.com", "secret1", 0, null);
        launchToLogin();
        AppDriver.click(login.mOk);
        login.mEditTextEmail.setText("ann@example.com");
        AppDriver.click(login.mForgotPassowrd);

        waitForAnswer(new Callable<Boolean>() {
            public Boolean call() {
                return Engine.get().account("ann@example.com").resetCode != null;
            }
        });
        assertEquals("Password Reset", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void noNetworkShowsItsDialogAndSendsNothing() {
        launchToLogin();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        AppDriver.click(login.mOk);

        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(login.stateWelcome, login.viewState);
    }

    @Test
    public void refusedFacebookTokenKeepsTheWelcomeView() {
        launchToLogin();
        LoginFragment.startLoginFor(login, "", 2);      // what the Facebook callback hands on
        assertTrue(activity.overlayShown);

        waitForAnswer(new Callable<Boolean>() {
            public Boolean call() {
                return !activity.overlayShown;
            }
        });
        assertEquals(login.stateWelcome, login.viewState);
    }
}
