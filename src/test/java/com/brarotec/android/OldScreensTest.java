package com.brarotec.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.support.v7.view.menu.MenuBuilder;
import android.widget.Spinner;
import android.widget.TextView;

import app.util.PhoneUtils;

import com.brarotec.android.activities.StartTest;
import com.brarotec.android.service.IncomingSMSReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import stubs.engine.Engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older version's start, login, reset and options screens. */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {

    private BraroTec app;
    private BraroTecRMS rms;

    @Before
    public void setUp() throws Exception {
        app = OldCoreTest.newApp();
        rms = app.getRms();
    }

    private Intent nextScreen() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null) {
                return next;
            }
        }
        return null;
    }

    private void clearStarted() {
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
    }

    @Test
    public void splashGoesToLoginWithoutCookieAndToHomeWithOne() {
        Robolectric.buildActivity(SplashScreen.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = nextScreen();
        assertNotNull(next);
        assertEquals(LoginScreen.class.getName(), next.getComponent().getClassName());

        byte[] cookie = new byte[16];
        Arrays.fill(cookie, (byte) 'c');
        rms.updateLoginRecord(cookie, "", 7, (short) 0);
        clearStarted();
        Robolectric.buildActivity(SplashScreen.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        next = nextScreen();
        assertNotNull(next);
        assertEquals(MainGridActivity.class.getName(), next.getComponent().getClassName());

        // the home grid's overflow holds only its own items (signed in: no Login)
        MainGridActivity grid = Robolectric.buildActivity(MainGridActivity.class, next).setup().get();
        MenuBuilder menu = new MenuBuilder(grid);
        grid.onCreateOptionsMenu(menu);
        grid.onPrepareOptionsMenu(menu);
        assertEquals(Arrays.asList("Logout", "Buy credits", "Settings", "Active calls", "Search", "About", "Quit"),
                StartTest.visibleTitles(menu));
    }

    @Test
    public void signInOnAnotherDeviceOpensMultiLoginOnTheNextRequest() throws Exception {
        Engine.Account account = OldDialerContactsTest.signIn(app, 1.0);
        Robolectric.buildActivity(SplashScreen.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Robolectric.buildActivity(MainGridActivity.class, nextScreen()).setup();
        clearStarted();

        account.device = rms.getDeviceId() + 1;        // the same account signs in on another device
        Intent rates = new Intent().setClass(app, BraroTecRatesActivity.class).putExtra("numberscsv", "+12125550100");
        Robolectric.buildActivity(BraroTecRatesActivity.class, rates).setup();
        OldCoreTest.runServiceOps(app);
        OldCoreTest.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(MultiLoginActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void loginScreenSignsInThroughServiceAndEngine() throws Exception {
        Engine.get().createAccount("user@example.com", "secret1", "User", null);
        ActivityController<LoginScreen> controller = Robolectric.buildActivity(LoginScreen.class).setup();
        LoginScreen screen = controller.get();

        ((EditText) screen.findViewById(R.id.Email)).setText("user@example.com");
        ((CheckBox) screen.findViewById(R.id.tcCheckBox)).setChecked(true);
        screen.findViewById(R.id.Button01).performClick();
        OldCoreTest.runServiceOps(app);
        // the account exists: the engine asks for the password
        OldCoreTest.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent passwordView = nextScreen();
        assertEquals(2, passwordView.getIntExtra("loginview", 0));

        controller.newIntent(passwordView);
        ((EditText) screen.findViewById(R.id.loginPasswordField)).setText("secret1");
        screen.findViewById(R.id.Button01).performClick();
        OldCoreTest.runServiceOps(app);
        OldCoreTest.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        // the first sign-in goes on to the first-run options
        assertTrue(rms.getCookie().length() > 0);
        assertEquals(ConfigurationScreen.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void resetCodeFailingItsChecksumIsRefused() {
        Intent start = new Intent(app, ResetPasswordActivity.class).putExtra("useremail", "user@example.com");
        ResetPasswordActivity screen = Robolectric.buildActivity(ResetPasswordActivity.class, start).setup().get();
        clearStarted();

        ((EditText) screen.findViewById(R.id.forgot_password_security_code_edit_4)).setText("123460");
        screen.findViewById(R.id.forgot_password_reset_button_4).performClick();
        assertNull(nextScreen());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid code"));

        ((EditText) screen.findViewById(R.id.forgot_password_security_code_edit_4)).setText("123455");
        screen.findViewById(R.id.forgot_password_reset_button_4).performClick();
        Intent next = nextScreen();
        assertNotNull(next);
        assertEquals(24, next.getIntExtra("resetpasswordview", 0));
    }

    /** Types the code on the reset screen and the new password on the screen it opens; returns the service's next screen. */
    private Intent enterCodeAndPassword(ActivityController<ResetPasswordActivity> controller, String code) {
        ResetPasswordActivity screen = controller.get();
        ((EditText) screen.findViewById(R.id.forgot_password_security_code_edit_4)).setText(code);
        screen.findViewById(R.id.forgot_password_reset_button_4).performClick();
        controller.newIntent(nextScreen());
        ((EditText) screen.findViewById(R.id.forgot_password_new_pass_edit_4)).setText("newpass1");
        ((EditText) screen.findViewById(R.id.forgot_password_verify_pass_edit_4)).setText("newpass1");
        screen.findViewById(R.id.forgot_password_done_button_4).performClick();
        OldCoreTest.runServiceOps(app);
        return nextScreen();
    }

    @Test
    public void mailedResetCodeSetsTheNewPasswordAndNoOtherCodeDoes() throws Exception {
        Engine.Account account = Engine.get().createAccount("user@example.com", "secret1", "User", null);
        ActivityController<LoginScreen> login = Robolectric.buildActivity(LoginScreen.class).setup();
        ((EditText) login.get().findViewById(R.id.Email)).setText("user@example.com");
        ((CheckBox) login.get().findViewById(R.id.tcCheckBox)).setChecked(true);
        login.get().findViewById(R.id.Button01).performClick();
        OldCoreTest.runServiceOps(app);
        OldCoreTest.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        login.newIntent(nextScreen());
        login.get().findViewById(R.id.forgotpasswordtext).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        OldCoreTest.runServiceOps(app);
        ActivityController<ResetPasswordActivity> reset = Robolectric.buildActivity(ResetPasswordActivity.class, nextScreen()).setup();

        // a code of the checked form that was not mailed is refused: the code screen again
        Intent again = enterCodeAndPassword(reset, "1234550");
        assertEquals(23, again.getIntExtra("resetpasswordview", 0));
        assertEquals("secret1", account.password);

        reset.newIntent(again);
        enterCodeAndPassword(reset, account.resetCode);
        assertEquals("newpass1", account.password);
        OldCoreTest.waitFor(() -> rms.getCookie().length() > 0);
        assertTrue(rms.getCookie().length() > 0);
    }

    @Test
    public void optionsScreenSavesCallbackNumberWhereRmsReadsIt() {
        ActivityController<OptionsScreen> controller = Robolectric.buildActivity(OptionsScreen.class).setup();
        OptionsScreen screen = controller.get();

        ((Button) screen.findViewById(R.id.CallbackNumberButton)).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.CountryCodeSpinner)).setSelection(PhoneUtils.getCountryIndexByCode(44));
        ((EditText) dialog.findViewById(R.id.CallbackInput)).setText("2071234567");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause();

        assertEquals("442071234567", rms.getPhone());
    }

    @Test
    public void leavingOptionsKeepsTheAudioModeWhileItsOptionIsOff() {
        Robolectric.buildActivity(OptionsScreen.class).setup().pause();
        assertEquals(0, rms.getAudioMode());
    }

    /** The older start, signed in with these credits: SplashScreen opens the home grid. */
    private MainGridActivity home(double credits) throws Exception {
        OldDialerContactsTest.signIn(app, credits);
        return home();
    }

    /** The home grid that SplashScreen opens after the sign-in that just went through. */
    private MainGridActivity home() throws Exception {
        OldCoreTest.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);     // the sign-in's first-run screen
        clearStarted();
        Robolectric.buildActivity(SplashScreen.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return Robolectric.buildActivity(MainGridActivity.class, nextScreen()).setup().get();
    }

    /** Opens the screen the grid's menu item starts. */
    private <T extends android.app.Activity> T fromMenu(MainGridActivity grid, int item, Class<T> screen) {
        grid.onOptionsItemSelected(new RoboMenuItem(item));
        Intent next = nextScreen();
        assertEquals(screen.getName(), next == null ? null : next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    @Test
    public void gridLogoutSignsOutAndItsInviteCellOpensTheInvitePicker() throws Exception {
        MainGridActivity grid = home(1.0);
        grid.onItemClick(null, null, 5, 5);
        shadowOf(Looper.getMainLooper()).idle();
        ((android.support.v7.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE)
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = nextScreen();
        assertEquals(ContactsListActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(app.getString(R.string.brarotec_invite_action), picker.getAction());

        grid.onOptionsItemSelected(new RoboMenuItem(R.id.menu_logout));
        OldCoreTest.runServiceOps(app);
        assertEquals("", rms.getCookie());
        assertNull(Engine.get().session);
        assertTrue(grid.isFinishing());
        assertEquals(LoginScreen.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void setupKeepsTypedNumberOnlyOnceTheEngineVerifiedIt() throws Exception {
        Engine.Account account = Engine.get().createAccount("new@example.com", "secret1", "New", null);
        account.phone = "8812345678";
        CallSettingsHelper.login("new@example.com", "", "secret1", true, false);
        OldCoreTest.runServiceOps(app);
        OldCoreTest.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        ConfigurationScreen setup = Robolectric.buildActivity(ConfigurationScreen.class, nextScreen()).setup().get();

        ((Spinner) setup.findViewById(R.id.spinner_country_code)).setSelection(PhoneUtils.getCountryIndexByCode(44));
        ((EditText) setup.findViewById(R.id.editText_phoneNumber)).setText("7911 123456");
        setup.findViewById(R.id.saveButton).performClick();
        OldCoreTest.runServiceOps(app);
        OldCoreTest.waitFor(() -> account.pendingCallerId != 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("8812345678", rms.getCallerID());
        assertNull(nextScreen());

        // the engine's code comes by SMS to the number
        OldCoreTest.deliverSms(app, new IncomingSMSReceiver(), "447911123456", "BraroTecToken verify " + account.pendingCode);
        OldCoreTest.runServiceOps(app);
        OldCoreTest.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("447911123456", rms.getCallerID());
        assertEquals(MainGridActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void callerIdScreenGetsTheEnginesAnswerAndAsksForTheCode() throws Exception {
        OptionsScreen options = fromMenu(home(1.0), R.id.menu_settings, OptionsScreen.class);
        options.findViewById(R.id.CallerIdButton).performClick();
        CallerIdScreen callerId = Robolectric.buildActivity(CallerIdScreen.class, nextScreen()).setup().get();

        ((EditText) callerId.findViewById(R.id.callerid_number)).setText("+44 7911 123456");
        callerId.findViewById(R.id.callerid_button).performClick();
        OldCoreTest.runServiceOps(app);
        OldCoreTest.waitFor(() -> callerId.findViewById(R.id.callerid_code).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, callerId.findViewById(R.id.callerid_code).getVisibility());
    }

    @Test
    public void purchaseRefreshShowsTheBalanceTheEngineAnswers() throws Exception {
        PurchaseActivity purchase = fromMenu(home(1.0), R.id.menu_purchase, PurchaseActivity.class);
        Engine.get().session.credits = 3.0;
        purchase.findViewById(R.id.refresh_purchases).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, purchase.findViewById(R.id.topbar_purchase_in_progress).getVisibility());

        OldCoreTest.runServiceOps(app);
        TextView credits = (TextView) purchase.findViewById(R.id.sticker_credits);
        OldCoreTest.waitFor(() -> credits.getText().toString().equals("$ 3.0"));
        assertEquals("$ 3.0", credits.getText().toString());
        assertEquals(View.INVISIBLE, purchase.findViewById(R.id.topbar_purchase_in_progress).getVisibility());
    }

    @Test
    public void gridSearchOpensTheContactsListThatFiltersByName() throws Exception {
        app = FakeContactsProvider.install("com.android.contacts");
        FakeContactsProvider.addPhone(1, "Ann", "+44 7911 123456");
        FakeContactsProvider.addPhone(2, "Bob", "+1 212 555 0100");
        ContactsListActivity list = fromMenu(home(1.0), R.id.menu_search, ContactsScreen.class);
        ListView lv = list.getListView();
        EditText search = (EditText) list.findViewById(R.id.search);

        search.setText("ann");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Ann", ((Cursor) lv.getAdapter().getItem(0)).getString(2));
        search.setText("zzz");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(0, lv.getAdapter().getCount());
    }

    @Test
    public void dialOptionsCallRatesAskTheNationalNumberInTheUsersCountry() throws Exception {
        // the user's phone, the national number dialled, its country's mobile rate
        String[][] users = {{"447911123456", "07911123456", "6.0"}, {"4915123456789", "015112345679", "8.0"}};
        for (String[] user : users) {
            app = FakeContactsProvider.install("com.android.contacts");
            Engine.get().createAccount("user@example.com", "secret1", "User", null).phone = user[0];
            CallSettingsHelper.login("user@example.com", "", "secret1", true, false);
            OldCoreTest.runServiceOps(app);
            home().onItemClick(null, null, 0, 0);
            TwelveKeyDialer dialer = Robolectric.buildActivity(TwelveKeyDialer.class, nextScreen()).setup().get();
            ((EditText) dialer.findViewById(R.id.phone_number)).setText(user[1]);
            dialer.onOptionsItemSelected(new RoboMenuItem(2));     // Dial options: Call rates
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
            BraroTecRatesActivity rates = Robolectric.buildActivity(BraroTecRatesActivity.class, nextScreen()).setup().get();
            LinearLayout rows = (LinearLayout) rates.findViewById(R.id.ratelist);
            OldCoreTest.runServiceOps(app);
            OldCoreTest.waitFor(() -> rows.getChildCount() > 0);
            assertEquals(user[2], ((TextView) rows.getChildAt(0).findViewById(R.id.mobileppm)).getText().toString());
        }
    }
}
