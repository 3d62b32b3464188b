package com.brarotec.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import app.config.UiManager;
import app.contact.dialog.AccountFragment;
import app.session.SettingsManager;
import app.session.SettingsStore;

import com.brarotec.android.R;
import com.brarotec.android.activities.GenericActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.engine.Engine;

/** Account, payment and update screens, each opened the way UiManager opens it. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    private GenericActivity host;

    @Before
    public void setUp() {
        AppDriver.freshProcess();
    }

    /** A user with an account on the service, logged in after the app started. */
    private void startLoggedIn(long flag, String phone) {
        Engine.login(null, "Ann Lee", "ann@example.com", "secret1", 0, null);
        Engine.get().account("ann@example.com").flag = flag;
        Engine.get().account("ann@example.com").phone = phone;
        host = AppDriver.open(AppDriver.launch());
        AppDriver.logIn("ann@example.com", "secret1");
    }

    private GenericActivity openNext() {
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(GenericActivity.class.getName(), next.getComponent().getClassName());
        return AppDriver.open(next);
    }

    private static List<String> options(PaymentFragment payment) {
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < payment.optionAdapter.getCount(); i++)
            labels.add((String) payment.optionAdapter.getItem(i));
        return labels;
    }

    private static void choose(PaymentFragment payment, String label) {
        int position = options(payment).indexOf(label);
        assertTrue(label + " not offered", position >= 0);
        payment.mListView.performItemClick(null, position, payment.optionAdapter.getItemId(position));
    }

    @Test
    public void savedAccountNameReachesTheEngineAsTheName() {
        startLoggedIn(0, "447700900123");
        UiManager.getInstance().showAccount(host);
        GenericActivity screen = openNext();
        AccountFragment account = AppDriver.fragment(screen, AccountFragment.class);
        assertEquals("Ann Lee", account.nameField.getText().toString());

        account.nameField.setText("Ann Smith");
        AppDriver.click(account.rootView.findViewById(R.id.buttonbar_ok));

        assertTrue(screen.isFinishing());
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Ann Smith".equals(Engine.get().account("ann@example.com").name);
            }
        });
        assertEquals("ann@example.com", Engine.get().account("ann@example.com").email);
    }

    @Test
    public void voucherIsRedeemedOnceAndCreditsRise() {
        Engine.get().issueVoucher("GIFT500", 5.0);
        startLoggedIn(0, "447700900123");
        final double before = SettingsStore.userInfo.credits;
        UiManager.getInstance().showPayment(host);
        GenericActivity screen = openNext();
        final PaymentFragment payment = AppDriver.fragment(screen, PaymentFragment.class);

        choose(payment, "Redeem Voucher");
        payment.mVoucherEditText.setText("GIFT500");
        AppDriver.click(screen.findViewById(R.id.button_redeem));
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Voucher applied successfully. $5.00 has been credited to your account",
                shadowOf(done).getMessage().toString());
        assertEquals(before + 5.0, SettingsStore.userInfo.credits, 0.001);

        AppDriver.click(screen.findViewById(R.id.button_redeem));
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return payment.mError.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("Invalid Voucher Code", payment.mError.getText().toString());
        assertEquals(before + 5.0, SettingsStore.userInfo.credits, 0.001);

        AppDriver.click(done.getButton(DialogInterface.BUTTON_POSITIVE));
        AppDriver.idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void paymentModesFollowTheUserFlags() {
        startLoggedIn(0, "447700900123");
        UiManager.getInstance().showPayment(host);
        PaymentFragment payment = AppDriver.fragment(openNext(), PaymentFragment.class);
        assertEquals(Arrays.asList("Credit/Debit Card", "Redeem Voucher"), options(payment));

        Engine.get().account("ann@example.com").flag = 0x40000 | 0x80000;
        Engine.get().account("ann@example.com").phone = "919800012345";
        AppDriver.logIn("ann@example.com", "secret1");
        UiManager.getInstance().showPayment(host);
        payment = AppDriver.fragment(openNext(), PaymentFragment.class);
        assertEquals(Arrays.asList("Credit/Debit Card", "Netbanking", "PayPal", "Redeem Voucher"), options(payment));
    }

    @Test
    public void cardPaymentOpensThePaymentPageAndItsResultComesBackThroughTheBridge() {
        startLoggedIn(0, "447700900123");
        UiManager.getInstance().showPayment(host);
        GenericActivity screen = openNext();
        PaymentFragment payment = AppDriver.fragment(screen, PaymentFragment.class);

        choose(payment, "Credit/Debit Card");
        List<String> amounts = options(payment);
        assertEquals("US$ 50", amounts.get(amounts.size() - 1));   // the list ends with the amounts

        payByCard(screen, payment, "12");
        assertEquals(PaymentFragment.STATE_WEBVIEW, payment.screenState);
        assertEquals(View.VISIBLE, payment.mWebView.getVisibility());

        // what the payment page's script calls when it is done
        PaymentFragment.WebAppInterface page = (PaymentFragment.WebAppInterface) shadowOf(payment.mWebView).getJavascriptInterface("Android");
        page.paymentResults("1", "Payment Successful", "US$ 10 added");
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Payment Successful", shadowOf(result).getTitle().toString());
        AppDriver.click(result.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(screen.isFinishing());
    }

    /** US$ 10 by a card that expires in the given month of next year: Pay Now. */
    private static void payByCard(GenericActivity screen, PaymentFragment payment, String month) {
        choose(payment, "US$ 10");
        payment.mCcNumEditText.setText("4111 1111 1111 1111");
        payment.mCcMonEditText.setText(month);
        payment.mCcYearEditText.setText(String.valueOf(payment.currentYear + 1));
        payment.mCcCvvEditText.setText("123");
        payment.mCcNameEditText.setText("Ann Lee");
        AppDriver.click(screen.findViewById(R.id.button_paynow));
    }

    @Test
    public void cardExpiryMonthThirteenIsRefusedWithAMessage() {
        startLoggedIn(0, "447700900123");
        UiManager.getInstance().showPayment(host);
        GenericActivity screen = openNext();
        PaymentFragment payment = AppDriver.fragment(screen, PaymentFragment.class);
        choose(payment, "Credit/Debit Card");
        payByCard(screen, payment, "13");
        assertEquals(PaymentFragment.STATE_PAY_CONFIRM, payment.screenState);
        assertEquals("Invalid Expiry Date", payment.mError.getText().toString());
    }

    @Test
    public void expiredVersionKeepsTheUserOnTheUpdateScreen() {
        host = AppDriver.open(AppDriver.launch());
        SettingsManager.markVersionExpired();

        for (int start = 0; start < 2; start++) {
            Intent next = AppDriver.launch();
            assertEquals(UpdateFragment.class.getName(), next.getStringExtra("genFragmentClass"));
            GenericActivity screen = AppDriver.open(next);
            UpdateFragment update = AppDriver.fragment(screen, UpdateFragment.class);
            assertEquals("Update Required", update.updatetitle.getText().toString());

            screen.onBackPressed();
            Intent store = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market", store.getData().getScheme());
            assertNull(shadowOf(screen).getNextStartedActivity());
        }
    }

    @Test
    public void referralShowsTheLinkAndSharesItsText() {
        startLoggedIn(0, "447700900123");
        UiManager.getInstance().showReferral(host);
        GenericActivity screen = openNext();
        ReferralFragment referral = AppDriver.fragment(screen, ReferralFragment.class);

        assertEquals(SettingsStore.userInfo.referral.url, referral.mUrlEditText.getText().toString());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress == null || !progress.isShowing());

        AppDriver.click(referral.mInvite);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(SettingsStore.userInfo.referral.text, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateDialogSendsLowRatingsAsReviewsAndHighOnesToTheStore() {
        startLoggedIn(0, "447700900123");
        UiManager.getInstance().showRateDialog(host, true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.rate_stars)).setRating(2);
        ((EditText) dialog.findViewById(R.id.rate_edit)).setText("Echo on calls");
        AppDriver.click(dialog.findViewById(R.id.rate_send));
        AppDriver.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !Engine.get().account("ann@example.com").reviews.isEmpty();
            }
        });
        assertEquals("2:Echo on calls", Engine.get().account("ann@example.com").reviews.get(0));

        UiManager.getInstance().showRateDialog(host, true);
        dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.rate_stars)).setRating(5);
        assertFalse(dialog.isShowing());
        Intent store = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(1, Engine.get().account("ann@example.com").reviews.size());
    }
}
