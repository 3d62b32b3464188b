package com.galvolia.uihelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.RecordsTestSupport;
import app.config.UiManager;
import app.credentials.PageInflatedListener;
import app.credentials.WelcomeConfig;
import app.credentials.WelcomePage;
import app.credentials.helper.R;
import app.credentials.helper.VerificationFragment;
import app.session.SettingsManager;
import app.session.SettingsStore;

import com.brarotec.android.MainApplication;
import com.brarotec.android.activities.GenericActivity;
import com.brarotec.android.activities.MainActivity;
import com.brarotec.android.activities.StartupActivity;
import com.brarotec.android.brarotec.BraroTecAPI;
import com.brarotec.android.settings.Preferences;
import com.brarotec.android.voip.CallService;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.HintPickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.engine.Engine;

/**
 * The welcome flow (UiManager.showWelcome): welcome screen, phone verification through AccountKit
 * to the main screen, the product tour, and the login data filled from a saved credential.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeFlowTest {
    private static final String[] TOUR_PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE};

    private Application app;

    @Before
    public void setUp() {
        CallService.callbackHandler = null;             // no call of an earlier test gets the engine's events
        Engine.reset();
        UiManager.instance = null;
        BraroTecAPI._instance = null;
        SettingsStore.preferences = new Preferences();
        SettingsStore.userInfo = new BraroTecAPI.Response();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.RECORD_AUDIO);
    }

    private static void idle() {
        RecordsTestSupport.idle();
    }

    /** The next activity the given one started whose class is c (others in between are skipped). */
    private static Intent started(Activity from, Class<?> c) {
        Intent intent;
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(c.getName()))
                return intent;
        }
        throw new AssertionError(c.getSimpleName() + " was not started");
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) {
        RecordsTestSupport.waitFor(condition);
    }

    /**
     * A user who logged in on an earlier run but has no verified phone number starts the app: the
     * launcher routes to the welcome flow. Returns the launcher activity.
     */
    private Activity startedWithoutPhone() throws Exception {
        Engine.login(null, "Ann Lee", "ann@example.com", "secret1", 0, null);
        StartupActivity first = Robolectric.buildActivity(StartupActivity.class).setup().get();
        Robolectric.buildActivity(GenericActivity.class, shadowOf(first).getNextStartedActivity()).setup();
        idle();
        final boolean[] done = {false};
        BraroTecAPI.getInstance().login("", "ann@example.com", "secret1", new BraroTecAPI.ResponseCallback() {
            @Override
            public void onResponse(BraroTecAPI.Response response) {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);

        // The next run of the app.
        UiManager.instance = null;
        BraroTecAPI._instance = null;
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        idle();
        return startup;
    }

    private static LoginActivity openVerification() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("type", 1);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        idle();
        return login;
    }

    private static VerificationFragment verification(LoginActivity login) {
        VerificationFragment f = (VerificationFragment) login.getSupportFragmentManager().findFragmentByTag("verification");
        assertNotNull("verification step not shown", f);
        return f;
    }

    @Test
    public void signInVerifiesThePhoneAndOpensTheMainScreen() throws Exception {
        Activity host = startedWithoutPhone();
        // The welcome screen opens with the product tour over it.
        List<String> opened = new ArrayList<String>();
        Intent welcome = null, next;
        while ((next = shadowOf(host).getNextStartedActivity()) != null) {
            opened.add(next.getComponent().getClassName());
            if (next.getComponent().getClassName().equals(LoginActivity.class.getName())) welcome = next;
        }
        assertTrue(opened.toString(), opened.contains(ProductTourActivity.class.getName()));
        assertNotNull(opened.toString(), welcome);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, welcome).setup().get();
        idle();

        login.findViewById(R.id.signin).performClick();
        idle();
        VerificationFragment verify = verification(login);
        assertTrue(verify.isVisible());

        verify.getView().findViewById(R.id.verify).performClick();
        Intent launcherIntent = started(login, AccountKitLauncherActivity.class);
        AccountKitLauncherActivity launcher = Robolectric.buildActivity(AccountKitLauncherActivity.class, launcherIntent).setup().get();

        // The AccountKit stand-in verifies the number the user enters.
        Intent akIntent = started(launcher, AccountKitActivity.class);
        AccountKitActivity ak = Robolectric.buildActivity(AccountKitActivity.class, akIntent).setup().get();
        ak.phoneText.setText("447700900123");
        ak.verifyButton.performClick();
        shadowOf(launcher).receiveResult(akIntent, shadowOf(ak).getResultCode(), shadowOf(ak).getResultIntent());

        // MainApplication sends the token to the service and opens the main screen once it answers.
        waitFor(() -> shadowOf(launcher).getResultCode() == Activity.RESULT_OK);
        started(launcher, MainActivity.class);
        assertEquals("447700900123", Engine.get().account("ann@example.com").phone);

        // Back on the verification step the verified login is kept and the welcome flow closes.
        shadowOf(login).receiveResult(launcherIntent, shadowOf(launcher).getResultCode(), null);
        assertTrue(login.isFinishing());

        // The next start opens the main screen, whose drawer shows the verified number.
        RecordsTestSupport.newProcess();
        StartupActivity restart = Robolectric.buildActivity(StartupActivity.class).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started(restart, MainActivity.class)).setup().get();
        assertEquals("+447700900123", ((TextView) main.findViewById(com.brarotec.android.R.id.txtUsername)).getText().toString());
    }

    @Test
    public void aCancelledPhoneLoginShowsThePhoneLoginAgain() throws Exception {
        Activity host = startedWithoutPhone();
        while (shadowOf(host).getNextStartedActivity() != null) ;
        AccountKitLauncherActivity launcher = Robolectric.buildActivity(AccountKitLauncherActivity.class).setup().get();
        Intent akIntent = started(launcher, AccountKitActivity.class);
        AccountKitActivity ak = Robolectric.buildActivity(AccountKitActivity.class, akIntent).setup().get();
        ak.onBackPressed();
        shadowOf(launcher).receiveResult(akIntent, shadowOf(ak).getResultCode(), shadowOf(ak).getResultIntent());

        started(launcher, AccountKitActivity.class);
        assertNull("the phone login opened twice", shadowOf(launcher).getNextStartedActivity());
        assertFalse(launcher.isFinishing());
        assertTrue(android.text.TextUtils.isEmpty(Engine.get().account("ann@example.com").phone));
    }

    @Test
    public void aRefusedPhoneTokenShowsThePhoneLoginAgain() throws Exception {
        Activity host = startedWithoutPhone();
        while (shadowOf(host).getNextStartedActivity() != null) ;
        AccountKitLauncherActivity launcher = Robolectric.buildActivity(AccountKitLauncherActivity.class).setup().get();
        Intent akIntent = started(launcher, AccountKitActivity.class);
        AccountKitActivity ak = Robolectric.buildActivity(AccountKitActivity.class, akIntent).setup().get();
        // too short for a phone number: the service refuses the token
        ak.phoneText.setText("12345");
        ak.verifyButton.performClick();
        shadowOf(launcher).receiveResult(akIntent, shadowOf(ak).getResultCode(), shadowOf(ak).getResultIntent());

        waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        assertEquals(AccountKitActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertFalse(launcher.isFinishing());
        assertTrue(android.text.TextUtils.isEmpty(Engine.get().account("ann@example.com").phone));
    }

    private static class TourListener implements PageInflatedListener {
        final List<Integer> pages = new ArrayList<Integer>();
        int completed = 0;

        @Override
        public void onPageInflated(ViewGroup pageView, int pageIndex, WelcomePage page) {
            pages.add(pageIndex);
        }

        @Override
        public void onTourComplete(Activity activity) {
            completed++;
        }
    }

    private ProductTourActivity openTour(TourListener listener) {
        shadowOf(app).denyPermissions(TOUR_PERMISSIONS);
        WelcomeConfig.show(app, true, MainApplication.getInstance(), listener);
        ProductTourActivity tour = Robolectric.buildActivity(ProductTourActivity.class).setup().get();
        idle();
        return tour;
    }

    /** Answers the tour's pending permission request the way the platform does. */
    private void answerPermissions(ProductTourActivity tour, int answer) {
        Intent request = null, next;
        while ((next = shadowOf(tour).getNextStartedActivity()) != null)
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) request = next;
        assertNotNull("no permission request", request);
        String[] asked = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertEquals(TOUR_PERMISSIONS.length, asked.length);
        int[] results = new int[asked.length];
        java.util.Arrays.fill(results, answer);
        if (answer == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(asked);
        shadowOf(tour).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        idle();
    }

    @Test
    public void doneAsksForThePermissionsThenReportsTheTourComplete() {
        TourListener listener = new TourListener();
        ProductTourActivity tour = openTour(listener);
        assertTrue("the first page is shown", listener.pages.contains(0));

        tour.viewPager.setCurrentItem(ProductTourActivity.pageCount - 2);
        idle();
        assertEquals(android.view.View.VISIBLE, tour.doneButton.getVisibility());
        tour.doneButton.performClick();
        assertEquals(0, listener.completed);
        assertFalse(tour.isFinishing());

        answerPermissions(tour, PackageManager.PERMISSION_GRANTED);
        assertEquals(1, listener.completed);
        assertTrue(tour.isFinishing());
    }

    @Test
    public void aSecondDenialClosesTheTourWithoutCompletingIt() {
        TourListener listener = new TourListener();
        ProductTourActivity tour = openTour(listener);
        tour.skipButton.performClick();
        answerPermissions(tour, PackageManager.PERMISSION_DENIED);
        // The rationale's OK asks again.
        latestDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(tour.rationaleShown);
        assertFalse(tour.isFinishing());
        answerPermissions(tour, PackageManager.PERMISSION_DENIED);
        latestDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(tour.isFinishing());
        assertEquals(0, listener.completed);
    }

    private static android.support.v7.app.AlertDialog latestDialog() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue("no dialog shown", d instanceof android.support.v7.app.AlertDialog);
        return (android.support.v7.app.AlertDialog) d;
    }

    @Test
    public void smartLockKeepsTheNumberAccountKitVerified() throws Exception {
        Activity host = startedWithoutPhone();
        SettingsManager.setCountryCode("49");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started(host, LoginActivity.class)).setup().get();
        idle();
        login.findViewById(R.id.signin).performClick();
        idle();
        // Nothing is saved: the hint picker, then the resolution of Smart Lock's request, come back
        // empty, so the account dialog asks for the number.
        for (int i = 0; i < 2; i++) {
            Intent pick = started(login, HintPickerActivity.class);
            HintPickerActivity picker = Robolectric.buildActivity(HintPickerActivity.class, pick).setup().get();
            shadowOf(login).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        }
        idle();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.account_phone)).setText("0151 2345678");
        ((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // AccountKit starts with the number in German international form and verifies it.
        assertEquals("+49 1512345678", verifyInAccountKit(login, null));

        // Smart Lock keeps that number, and the next verification step gets it back.
        LoginActivity second = openVerification();
        HintPickerActivity picker = Robolectric.buildActivity(HintPickerActivity.class).setup().get();
        assertEquals("+491512345678", ((Credential) shadowOf(picker).getResultIntent()
                .getParcelableExtra("com.google.android.gms.credentials.Credential")).j());
        second.onActivityResult(VerificationFragment.REQUEST_CREDENTIAL, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        assertEquals("491512345678", ((EditText) verification(second).getView().findViewById(R.id.verify_phone)).getText().toString());
    }

    /**
     * Taps verify on the step: AccountKit opens with a number, which this returns, and verifies
     * the one entered (or that one, when null); the step gets the result.
     */
    private static String verifyInAccountKit(LoginActivity login, String entered) {
        verification(login).getView().findViewById(R.id.verify).performClick();
        Intent launcherIntent = started(login, AccountKitLauncherActivity.class);
        AccountKitLauncherActivity launcher = Robolectric.buildActivity(AccountKitLauncherActivity.class, launcherIntent).setup().get();
        Intent akIntent = started(launcher, AccountKitActivity.class);
        AccountKitActivity ak = Robolectric.buildActivity(AccountKitActivity.class, akIntent).setup().get();
        String offered = ak.phoneText.getText().toString();
        if (entered != null) ak.phoneText.setText(entered);
        ak.verifyButton.performClick();
        shadowOf(launcher).receiveResult(akIntent, shadowOf(ak).getResultCode(), shadowOf(ak).getResultIntent());
        waitFor(() -> shadowOf(launcher).getResultCode() == Activity.RESULT_OK);
        shadowOf(login).receiveResult(launcherIntent, Activity.RESULT_OK, null);
        return offered;
    }

    /** A number Smart Lock saved goes back to AccountKit as the international number it verified. */
    @Test
    public void aSavedNumberGoesToAccountKitAsTheNumberItVerified() throws Exception {
        startedWithoutPhone();
        for (String[] sim : new String[][] {{"65", "+65 9123 4567"}, {"49", "+49 1512345678"}}) {
            SettingsManager.setCountryCode(sim[0]);
            verifyInAccountKit(openVerification(), sim[1]);
            // A later verification step gets the saved number from the hint picker.
            LoginActivity next = openVerification();
            HintPickerActivity picker = Robolectric.buildActivity(HintPickerActivity.class).setup().get();
            next.onActivityResult(VerificationFragment.REQUEST_CREDENTIAL, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
            assertEquals(sim[1], verifyInAccountKit(next, null));
        }
    }

    /** In the process of a first sign-up, a phone verified from the Account screen reaches the engine. */
    @Test
    public void aPhoneVerifiedAfterAFirstSignUpReachesTheEngine() throws Exception {
        RecordsTestSupport.freshProcess();
        RecordsTestSupport.launch();
        RecordsTestSupport.logIn("new@example.com", "");
        SettingsManager.setCountryCode("49");
        // Account, the phone row, Change: the welcome flow opens.
        GenericActivity account = RecordsTestSupport.openFromDrawer(com.brarotec.android.R.id.nav_account);
        account.findViewById(com.brarotec.android.R.id.userinfo_phone).dispatchTouchEvent(
                android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started(account, LoginActivity.class)).setup().get();
        idle();
        login.findViewById(R.id.signin).performClick();
        idle();
        ((EditText) verification(login).getView().findViewById(R.id.verify_phone)).setText("0151 2345678");
        verifyInAccountKit(login, null);

        assertEquals("491512345678", Engine.get().account("new@example.com").phone);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("+491512345678", ((TextView) main.findViewById(com.brarotec.android.R.id.txtUsername)).getText().toString());
    }
}
