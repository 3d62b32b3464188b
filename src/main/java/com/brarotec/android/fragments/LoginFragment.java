/*
 * Drives the sign-in screen. It starts on a welcome panel and lets the user pick a device account
 * or type an email. It then sends credentials to BraroTecAPI as an email and password, a Google
 * auth token or a Facebook access token. Each login request passes loginCallback, which routes the
 * server's reply to onLoginResponse. That method hides the loading overlay, shows errors or falls
 * back to the manual email form, and on success closes the activity. setViewState does most of the
 * panel switching, and the fields viewState, signUpMode, googleLogin and facebookLogin, set before
 * each request, decide what a reply does.
 */
package com.brarotec.android.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.util.Logger;

import app.config.UiManager;
import app.contact.dialog.AccountPickerFragment;
import app.contact.dialog.BaseFragment;
import app.session.SettingsManager;
import app.ui.ThemedActivity;
import app.util.AppUtils;
import app.util.DialogUtils;
import app.util.DisplayUtils;
import app.util.FormValidator;
import app.util.NetworkUtils;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.brarotec.android.MainApplication;
import com.brarotec.android.R;
import com.brarotec.android.activities.GenericActivity;
import com.brarotec.android.brarotec.BraroTecAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class LoginFragment extends BaseFragment implements AccountPickerFragment.AccountSelectListener {

    /**
     * Static, so the Facebook SDK is initialized once per process rather than once per fragment
     * instance.
     */
    public static boolean sdkInitialized = false;
    public static String TABNAME = "LoginFragment";
    /**
     * Panel states for viewState. stateLoading is passed to setViewState but never stored, so
     * viewState always holds the last email or welcome state to return to once a request ends.
     */
    public final int stateEmail = 1;
    public final int stateLoading = 3;
    public final int stateWelcome = 4;
    public static String TAG = "LoginFragment";
    public SettingsManager preferences;
    public FormValidator formHelper = new FormValidator();
    @Bind(R.id.firstNameTextLayout) public TextInputLayout firstNameTextLayout;
    @Bind(R.id.lastNameTextLayout) public TextInputLayout lastNameTextLayout;
    @Bind(R.id.emailTextLayout) public TextInputLayout emailTextLayout;
    @Bind(R.id.passTextLayout) public TextInputLayout passTextLayout;
    /**
     * Cleared the first time checkEmail returns a suggestion, so the suggestion dialog is shown at
     * most once per fragment instance.
     */
    public boolean shouldCheckEmail = true;
    public int retryCount;
    public int errorCount;
    public Animation animation;
    @Bind(R.id.LoginLayout) public View loginView;
    @Bind(R.id.login_welcome) public View welcomeView;
    @Bind(R.id.scrollView) public View scrollView;
    @Bind(R.id.LoginFields) public View loginFields;
    @Bind(R.id.nameFields) public View nameFields;

    @Bind(R.id.email) public AutoCompleteTextView mEditTextEmail;
    @Bind(R.id.firstname) public EditText mEditTextFirstName;
    @Bind(R.id.lastname) public EditText mEditTextLastName;
    @Bind(R.id.password) public EditText mEditTextPassword;
    @Bind(R.id.acceptterms) public TextView mTerms;
    @Bind(R.id.loginsignupswitch) public TextView mLoginSignupSwitch;
    @Bind(R.id.description) public TextView mDescription;
    @Bind(R.id.forgotpassword) public TextView mForgotPassowrd;
    @Bind(R.id.buttonbar_cancel) public Button mCancel;
    @Bind(R.id.buttonbar_ok) public Button mOk;
    @Bind(R.id.button_loginemail) public Button mLoginButton;

    public BraroTecAPI api = null;
    public boolean useEmailLogin = true;
    public String email = "";
    public String password = null;
    public boolean signUpMode = false;
    /**
     * Starts on the welcome panel. onResume reapplies it, so the panel is restored when the view
     * is rebuilt.
     */
    public int viewState = stateWelcome;
    public boolean googleLogin = false;
    public boolean facebookLogin = false;
    /**
     * Filled from AccountManager in onCreateView and searched by loginWithGoogle, so it is only
     * usable after the view has been created.
     */
    public Account[] accounts;
    /**
     * Counts device accounts usable for Google or Facebook sign-in. Zero makes both button
     * handlers skip the account picker and open the email form. It is reset to zero after a Google
     * failure, so later presses go straight to the form.
     */
    public int accountCount = 0;
    public boolean colorTheme = true;
    public TextView.OnEditorActionListener emailEditorActionListener;
    public String googleToken = null;
    /**
     * Shared by every login request, so all replies, whatever the sign-in method, are handled by
     * onLoginResponse.
     */
    public BraroTecAPI.ResponseCallback loginCallback = new BraroTecAPI.ResponseCallback() {
        @Override
        public void onResponse(BraroTecAPI.Response response) {
            onLoginResponse(response);
        }
    };

    public CallbackManager callbackManager = null;

    public class GoogleAuthCallback implements AccountManagerCallback<Bundle> {
        @Override
        public void run(final AccountManagerFuture<Bundle> future) {
            // Reapplying the stored state hides the loading overlay that loginWithGoogle showed,
            // before the result is inspected.
            refreshViewState(LoginFragment.this, viewState);
            try {
                final Bundle result = future.getResult();
                // A KEY_INTENT entry means the account needs user interaction first. That screen
                // is launched, and no login request is sent from here.
                final Intent launch = (Intent) result.get(AccountManager.KEY_INTENT);
                if (launch != null)
                    startActivity(launch);
                else {
                    final String token = result.getString(AccountManager.KEY_AUTHTOKEN);
                    // The token is kept so onLoginResponse can invalidate it if the server rejects
                    // it; credential type 1 marks Google.
                    googleToken = token;
                    loginWithCredentials(token, 1);
                }
            } catch (IOException e) {
                DialogUtils.showConnectionFailedDialog(activity);
            } catch (AuthenticatorException e) {
                // A failure to get a token turns off the picker path and opens the manual email
                // form through authType 0.
                accountCount = 0;
                googleToken = null;
                onAccountSelected(null, 0);
            } catch (Exception e) {
                accountCount = 0;
                googleToken = null;
                onAccountSelected(null, 0);
            }
        }
    }

    /**
     * Shows the overlay, then asks AccountManager for a profile-scope OAuth token for the Google
     * account whose name matches. Returns true once that request is issued and false when no
     * Google account has that name.
     */
    private boolean loginWithGoogle(String accountName) {
        setViewState(stateLoading);
        for (Account account : accounts) {
            if (account.name.equals(accountName) && account.type.equals("com.google")) {
                AccountManager am = AccountManager.get(activity);
                am.getAuthToken(account, "oauth2:https://www.googleapis.com/auth/userinfo.profile", null, activity, new GoogleAuthCallback(), null);
                return true;
            }
        }
        return false;
    }

    private void initFacebookLogin() {

        // When AppUtils.supportsAudioSession reports false, Facebook sign-in is not started at
        // all.
        if (!AppUtils.supportsAudioSession())
            return;
        if (sdkInitialized == false) {
            FacebookSdk.sdkInitialize(MainApplication.getAppContext());
            sdkInitialized = true;
        }

        // The callback manager and its listener are set up only once per fragment, so repeated
        // Facebook attempts do not register duplicate callbacks.
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();

            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {

                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            AccessToken accessToken = loginResult.getAccessToken();
                            if (accessToken != null) {
                                String token = accessToken.getToken();
                                Logger.concat("Facebook Login: ", token);
                                // The token is passed on as credentials with type 2. A success
                                // without a token leaves the screen as it is.
                                startLoginFor(LoginFragment.this, token, 2);
                            }
                        }

                        @Override
                        public void onCancel() {
                            Toast.makeText(activity, "Login Cancel", Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            Toast.makeText(activity, exception.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
        }
        // Starts the Facebook login from this fragment. Its result comes back through
        // onActivityResult, which hands it to callbackManager and so to the callback above.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));

    }

    /**
     * Returns true when connected. Otherwise it shows the no-network dialog and returns false, so
     * callers can simply return.
     */
    private boolean isNetworkAvailable() {
        if (NetworkUtils.isConnected(getActivity()))
            return true;
        DialogUtils.showNoNetworkDialog(getActivity());
        return false;
    }

    @OnClick(R.id.button_loginemail)
    public void attempLogin() {
        AppUtils.hideKeyboard(activity);
        // Stops when any field attached to formHelper for the current mode fails validation,
        // before the network check or any request.
        if (!formHelper.validateAll())
            return;
        if (!isNetworkAvailable())
            return;

        // In sign-up mode the password field is hidden, so an empty password is sent.
        // onLoginResponse relies on that emptiness to avoid flagging a wrong password.
        password = "";

        if (signUpMode == false)
            password = mEditTextPassword.getText().toString().trim();
        email = mEditTextEmail.getText().toString().trim();

        // The email suggestion only informs the user: the login below is still sent with the typed
        // address.
        if (shouldCheckEmail) {
            final String suggestion = api.checkEmail(email);
            if (!AppUtils.isBlank(suggestion)) {
                shouldCheckEmail = false;
                DialogUtils.showMessageDialog(activity, "Confirm your Email", "Do you mean " + suggestion + "?");
            }
        }

        useEmailLogin = true;
        String firstname = mEditTextFirstName.getText().toString().trim();
        String lastname = mEditTextLastName.getText().toString().trim();
        // First name, a space and last name are passed to Logger.join to form the single name sent
        // with the request. In login mode the name fields are hidden but are still read.
        String name = Logger.join(firstname, " ", lastname);
        mDescription.setVisibility(View.GONE);
        // Both social-login flags are cleared so that an AUTHFAIL reply is treated as a password
        // or sign-up failure.
        googleLogin = false;
        facebookLogin = false;
        BraroTecAPI.getInstance().login(name, email, password, loginCallback);
        // Loading leaves viewState unchanged, so the reply can restore the email form.
        setViewState(stateLoading);
    }

    @OnClick(R.id.forgotpassword)
    public void forgotPassword() {
        email = mEditTextEmail.getText().toString().trim();

        // Only a valid address triggers a reset; otherwise the error appears on the email field.
        if (!AppUtils.isValidEmailTrimmed(email)) {
            mEditTextEmail.setError("Invalid email address");
            return;
        }
        // No callback is passed, so the confirmation dialog is shown without waiting for the
        // server's answer.
        BraroTecAPI.getInstance().reset_password(email, "", 0, null);
        DialogUtils.showPasswordResetDialog(getActivity());
    }

    @Override
    public boolean handleBackPressed() {
        // Returning false at the welcome panel leaves back handling to the caller. From the email
        // form, back goes to welcome; from any other state it goes to the email form.
        if (stateWelcome == viewState)
            return false;
        if (stateEmail == viewState) {
            setViewState(stateWelcome);
            return true;
        }
        setViewState(stateEmail);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook's login result arrives as an activity result, so it is forwarded here whenever
        // Facebook login has been set up.
        if (callbackManager != null)
            callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @OnClick(R.id.buttonbar_cancel)
    public void onCancelButton() {
        AppUtils.hideKeyboard(activity);
        if (!isNetworkAvailable())
            return;

        // This button is labelled Create Account in onCreateView, so it turns on sign-up mode
        // before either the picker or the form appears.
        signUpMode = true;
        // Skip the account picker if no account is available.
        if (accountCount == 0) {
            onAccountSelected(null, 0);
            return;
        }

        // This fragment is passed as the picker's listener, and it implements onAccountSelected
        // from AccountSelectListener.
        UiManager.getInstance().showAccountPicker((ThemedActivity) activity, this, "Create Account", "Select an email address below which will be used to create your BraroTec account. We'll also send you an email with password on that email address.", "Use other Email address");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        int res;
        // colorTheme chooses between the two layouts; the same flag later sets the colour of the
        // sign-up link.
        if (colorTheme)
            res = R.layout.login_email_color;
        else
            res = R.layout.login_email;

        final View loginEmailV = inflater.inflate(res, container, false);
        // Binding must come before the button texts are set, because every annotated view field is
        // null until then.
        ButterKnife.bind(this, loginEmailV);
        mCancel.setText("Create Account");
        mOk.setText("Login");

        api = MainApplication.getBraroTecApi();

        AppUtils.setResizeOnKeyboard(activity);

        final String defaultEmail = SettingsManager.getLastUsedEmail();
        String facebookEmail = null;
        accounts = AccountManager.get(activity).getAccounts();
        Set<String> emailSet = new HashSet<String>();
        for (Account account : accounts) {
            if (AppUtils.isValidEmailTrimmed(account.name)) {
                Logger.builder("Account: ").append(account.name).append(" ").append(account.type).toString();
                if (account.type.equals("com.facebook.auth.login")) {
                    facebookEmail = account.name.trim();
                    accountCount++;
                } else {
                    if (account.type.equals("com.google"))
                        accountCount++;
                    emailSet.add(account.name.trim());
                }
            }
        }

        // The Facebook address is added after the loop, and only the last Facebook account seen is
        // kept. The set holds it once even if another account has the same name.
        if (null != facebookEmail)
            emailSet.add(facebookEmail);

        // With no addresses, the field gets no adapter.
        if (!emailSet.isEmpty())
            mEditTextEmail.setAdapter(new ArrayAdapter(activity, R.layout.autocomplete_popup, new ArrayList<String>(emailSet)));

        if (!TextUtils.isEmpty(defaultEmail))
            mEditTextEmail.setText(defaultEmail);

        preferences = MainApplication.getDataStore();

        // IME Go on whichever field formHelper attaches this listener to starts attempLogin, so
        // the keyboard key works like the login button. Other actions fall through to default
        // handling.
        emailEditorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    attempLogin();
                    return true;
                }
                return false;
            }
        };

        ScrollView scrollView = (ScrollView) loginEmailV.findViewById(R.id.scrollView);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setHorizontalScrollBarEnabled(false);
        ClickableSpan terms = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                DialogUtils.showMessageDialog(LoginFragment.this.activity, "test", "test");
            }
        };
        ClickableSpan privacy = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                DialogUtils.showMessageDialog(LoginFragment.this.activity, "test", "test");
            }
        };
        DisplayUtils.setLinkedText(mTerms,
                "By using this application, you accept our Terms of Service and Privacy Policy.",
                "Terms of Service", "Privacy Policy", terms, privacy);
        return loginEmailV;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != navigator)
            navigator.showFragment(this, LoginFragment.class, true);
        // Reapplies the stored panel, which also rebuilds formHelper's fields for the email form
        // after the view has been recreated.
        setViewState(viewState);
    }

    @OnClick(R.id.buttonbar_ok)
    public void showLogin() {
        AppUtils.hideKeyboard(activity);
        if (!isNetworkAvailable())
            return;

        // Clears sign-up mode for this Login button, then follows the same picker-or-form choice
        // as onCancelButton.
        signUpMode = false;
        // Skip the account picker if no account is available.
        if (accountCount == 0) {
            onAccountSelected(null, 0);
            return;
        }
        UiManager.getInstance().showAccountPicker((ThemedActivity) activity, this, "Login", "Select an email address below to login to your BraroTec account.", "I have other BraroTec Account");
    }

    /**
     * stateLoading only shows the overlay and keeps both the visible panel and viewState. Any
     * other state is stored, hides the overlay and sets up its panel. Calling this with the
     * current viewState is how the rest of the code drops the overlay.
     */
    private void setViewState(final int state) {
        if (stateLoading == state)
            ((GenericActivity) activity).setOverlayVisible(true);
        else {
            viewState = state;
            ((GenericActivity) activity).setOverlayVisible(false);
            if (stateEmail == state) { // emailLogin
                loginFields.setVisibility(View.VISIBLE);
                // Recreated on each call. Tapping it flips signUpMode and rebuilds the email form
                // for the other mode.
                ClickableSpan switchSignUp = new ClickableSpan() {
                    @Override
                    public void onClick(View textView) {
                        signUpMode = !signUpMode;
                        refreshViewState(LoginFragment.this, stateEmail);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        // linkColor is set before the super call because ClickableSpan's default
                        // drawing takes its text colour from linkColor. 0xffeeeeee is an opaque
                        // light grey.
                        if (isColorTheme(LoginFragment.this))
                            ds.linkColor = 0xffeeeeee;
                        super.updateDrawState(ds);
                    }
                };

                // Sign-up shows the name fields and hides the password and forgot-password views.
                if (signUpMode) {
                    nameFields.setVisibility(View.VISIBLE);
                    mLoginButton.setText("Create Account");
                    mEditTextPassword.setVisibility(View.GONE);
                    mDescription.setVisibility(View.GONE);
                    mForgotPassowrd.setVisibility(View.GONE);
                    setLayoutError(passTextLayout, null);
                    mEditTextEmail.setImeOptions(EditorInfo.IME_ACTION_GO);
                    // The helper's field set is emptied and refilled on every switch, so it
                    // matches the visible mode.
                    formHelper.clearFields();
                    formHelper.attachField(mEditTextFirstName, firstNameTextLayout, 0, EditorInfo.IME_ACTION_GO, "First name", null, null);
                    formHelper.attachField(mEditTextLastName, lastNameTextLayout, 0, EditorInfo.IME_ACTION_GO, "Last name", null, null);
                    // Only the last field attached in each mode gets emailEditorActionListener. Go
                    // on the email field submits in sign-up mode, and Go on the password field
                    // submits in login mode.
                    formHelper.attachField(mEditTextEmail, emailTextLayout, 1, EditorInfo.IME_NULL, "Email address", null, emailEditorActionListener);

                    DisplayUtils.setLinkedText(mLoginSignupSwitch, "Already have an account? Login",
                            "Login", null, switchSignUp, null);
                } else {
                    nameFields.setVisibility(View.GONE);
                    mLoginButton.setText("Login");
                    mEditTextPassword.setVisibility(View.VISIBLE);
                    mForgotPassowrd.setVisibility(View.VISIBLE);
                    mEditTextEmail.setVisibility(View.GONE);
                    mEditTextEmail.setVisibility(View.VISIBLE);
                    mEditTextEmail.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    mEditTextPassword.setImeOptions(EditorInfo.IME_ACTION_GO);
                    formHelper.clearFields();
                    formHelper.attachField(mEditTextEmail, emailTextLayout, 1, EditorInfo.IME_NULL, "Email address", null, null);
                    formHelper.attachField(mEditTextPassword, passTextLayout, 0, EditorInfo.IME_ACTION_NEXT, "Password", null, emailEditorActionListener);
                    DisplayUtils.setLinkedText(mLoginSignupSwitch, "New User? Create Account",
                            "Create Account", null, switchSignUp, null);
                }
                loginView.setVisibility(View.VISIBLE);
            } else if (stateWelcome == state) {
                welcomeView.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.GONE);
            }
        }
    }


    // authType 0: manual email entry, 1: Google account, 2: Facebook
    @Override
    public void onAccountSelected(String name, int authType) {
        // authType 0 opens the email form whatever the name is, undoing the container swap made
        // for stateWelcome.
        if (0 == authType) {
            welcomeView.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            setViewState(stateEmail);
        } else if (!TextUtils.isEmpty(name)) {
            email = name;
            if (1 == authType)
                loginWithGoogle(name);
            else if (2 == authType)
                initFacebookLogin();
        }
    }

    private void loginWithCredentials(String credentials, int id) {
        setViewState(stateLoading);
        useEmailLogin = false;
        // These flags tell onLoginResponse which provider an AUTHFAIL belongs to: id 2 is Facebook
        // and id 1 is Google.
        facebookLogin = (2 == id);
        googleLogin = (1 == id);
        BraroTecAPI.getInstance().login(email, credentials, id, loginCallback);
    }

    public void onLoginResponse(BraroTecAPI.Response response) {
        // Any reply other than OK, including none at all, first restores the stored panel, which
        // hides the overlay. On OK the overlay stays up while the activity closes.
        if (response == null || !response.result.equals("OK"))
            setViewState(viewState);
        if (response == null) {
            DialogUtils.showServerErrorDialog(activity);
            return;
        }
        // CONNFAIL is split by subresult into a no-network dialog or a general connection dialog.
        if (response.result.equals("CONNFAIL")) {
            setViewState(viewState);
            if (response.subresult.equals("NONETWORK"))
                DialogUtils.showNoNetworkDialog(activity);
            else
                DialogUtils.showConnectionFailedDialog(activity);
        } else {
            // Reached for AUTHFAIL, OK and any other result; in each case the password field is
            // emptied.
            mEditTextPassword.setText("");
            if (response.result.equals("AUTHFAIL")) {
                // A rejected Facebook token only clears the flag and the overlay, leaving the user
                // on the current panel.
                if (facebookLogin) {
                    facebookLogin = false;
                    ((GenericActivity) activity).setOverlayVisible(false);
                } else if (googleLogin && !TextUtils.isEmpty(googleToken)) {
                    Logger.builder("Google Login failed: ").append(googleToken).toString();
                    accountCount = 0;
                    AccountManager accountManager = AccountManager.get(activity);
                    // Invalidating the rejected token keeps AccountManager from returning it
                    // again. The user is then sent to the email form with the picker turned off.
                    accountManager.invalidateAuthToken("com.google", googleToken);
                    googleToken = null;
                    onAccountSelected(null, 0);
                } else {
                    // An AUTHFAIL during sign-up means the address already has an account, so the
                    // form switches to login mode with an explanation.
                    if (signUpMode) {
                        mDescription.setText("Your account already exists!!! Type your password below to continue.");
                        mDescription.setVisibility(View.VISIBLE);
                        signUpMode = false;
                    }
                    // The error is shown only when a password was actually sent; in sign-up mode
                    // it was empty.
                    if (!TextUtils.isEmpty(password))
                        setLayoutError(passTextLayout, "Incorrect password");
                    mEditTextPassword.requestFocus();
                    // Rebuilds the email form, now in login mode if signUpMode was just cleared.
                    setViewState(stateEmail);
                }
            } else if (response.result.equals("OK")) {
                // The activity finishes either way; UiManager decides whether the home screen is
                // started first.
                if (UiManager.getInstance().shouldReturnAfterLogin(activity))
                    activity.finish();
                else {
                    UiManager.getInstance().startHome(activity);
                    activity.finish();
                }
            }
        }
    }

    /**
     * Static helpers that read or change a given fragment's state; the setters return the value
     * they store. The inner callbacks use refreshViewState, startLoginFor and isColorTheme.
     */
    public static void refreshViewState(LoginFragment loginFragment, int viewState) {
        loginFragment.setViewState(viewState);
    }
    public static int setAccountCount(LoginFragment loginFragment, int c) {
        loginFragment.accountCount = c;
        return c;
    }
    public static int getViewState(LoginFragment loginFragment) {
        return loginFragment.viewState;
    }
    public static String setGoogleToken(LoginFragment loginFragment, String token) {
        loginFragment.googleToken = token;
        return token;
    }
    public static void startLoginFor(LoginFragment loginFrag, String token, int key) {
        loginFrag.loginWithCredentials(token, key);
    }
    public static boolean isColorTheme(LoginFragment loginFragment) {
        return loginFragment.colorTheme;
    }

    /**
     * A null message turns the error display off instead of showing an empty error.
     */
    private void setLayoutError(TextInputLayout layout, String error) {
        if (error == null)
            layout.setErrorEnabled(false);
        else {
            layout.setErrorEnabled(true);
            layout.setError(error);
        }
    }
}
