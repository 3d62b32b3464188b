/*
 * Runs a step-by-step credit purchase screen. A single ListView shows payment modes, then banks,
 * then amounts; each step replaces the adapter's items and sets screenState, and item clicks and
 * the back key move between steps based on that state. The confirm step shows the form for the
 * chosen mode. payNow validates card input, builds a URL-encoded form body with session fields and
 * posts it into the WebView. The page reports the outcome either through the injected "Android"
 * object or a JavaScript prompt, and both routes end in onPaymentResult and a dialog. Voucher
 * codes skip the web page and go to BraroTecAPI, with the reply arriving in onResponse.
 */
package com.brarotec.android.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.config.UiManager;
import app.contact.dialog.BaseFragment;
import app.session.SettingsManager;
import app.session.SettingsStore;
import app.util.AppUtils;
import app.util.CreditCardUtils;
import app.util.DeviceUtils;
import app.util.DialogUtils;
import app.util.HttpUtils;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brarotec.android.R;
import com.brarotec.android.jni.JNIAPI;
import com.brarotec.android.brarotec.BraroTecAPI;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PaymentFragment extends BaseFragment implements AdapterView.OnItemClickListener, DialogUtils.DialogResultListener {

    public static String TABNAME = "Buy Credits";
    public static String TAG = "PaymentFragment";

    /**
     * Mode ids double as the item ids in the mode list, so onItemClick can store the clicked
     * item's id straight into paymentMode.
     */
    public static final int MODE_CREDIT_CARD = 1;
    public static final int MODE_WALLET = 2;
    public static final int MODE_NETBANKING = 3;
    public static final int MODE_PAYPAL = 4;
    public static final int MODE_VOUCHER = 5;

    /**
     * Values of screenState; onBackPressed and onItemClick branch on them, and each show method
     * sets its own value.
     */
    public static final int STATE_MODE_LIST = 1;
    public static final int STATE_BANK_LIST = 2;
    public static final int STATE_AMOUNT_LIST = 3;
    public static final int STATE_PAY_CONFIRM = 4;
    public static final int STATE_WEBVIEW = 5;

    @Bind(R.id.heading) public TextView mHeading;
    @Bind(R.id.description) public TextView mDescription;

    @Bind(R.id.list) public ListView mListView;
    @Bind(R.id.listLayout) public View mListLayout;

    @Bind(R.id.payLayout) public View mPayLayout;
    @Bind(R.id.payConfirmlayout) public View mPayConfirmLayout;

    @Bind(R.id.cclayout) public View mCcLayout;
    @Bind(R.id.nblayout) public View mNbLayout;
    @Bind(R.id.paypallayout) public View mPpLayout;
    @Bind(R.id.voucherlayout) public View mVoucherLayout;

    @Bind(R.id.payment_webview) public WebView mWebView;
    @Bind(R.id.ccnumber) public EditText mCcNumEditText;
    @Bind(R.id.name) public EditText mCcNameEditText;
    @Bind(R.id.month) public EditText mCcMonEditText;
    @Bind(R.id.year) public EditText mCcYearEditText;
    @Bind(R.id.cvv) public EditText mCcCvvEditText;
    @Bind(R.id.ccscan) public View mCamera;
    @Bind(R.id.vouchercode) public EditText mVoucherEditText;
    @Bind(R.id.bankname) public TextView mBankName;

    @Bind(R.id.error) public TextView mError;

    @Bind(R.id.amount) public TextView mAmountView;
    @Bind(R.id.notice) public TextView mNoticeView;
    @Bind(R.id.nonrefundable) public TextView mNonRefundable;

    @Bind(R.id.tos) public TextView mViewTos;

    public OptionAdapter optionAdapter = null;
    /**
     * Bit mask copied from the user info in onCreateView and tested in showPaymentModes to decide
     * which optional modes appear.
     */
    public long paymentFlags = 0;

    public String cardNumber;
    public String cardHolderName;
    public int cardExpiryMonth;
    public int cardExpiryYear;
    public String cvv;
    /**
     * Two-digit year and 1-based month computed in onCreateView; expiry validation and the year
     * field's allowed range are based on them.
     */
    public int currentYear;
    public int currentMonth;

    public int amount;
    /**
     * Stays -1 until a mode is picked; showBankList also sets it to MODE_NETBANKING.
     */
    public int paymentMode = -1;
    public int screenState = -1;

    public float paypalFee;
    public float pendingFee;

    public static final int ACTION_EXIT = 1;
    public static final int ACTION_FINISH = 2;
    public static final int ACTION_CONFIRM = 3;

    /**
     * Holds the parsed code from the last payment result and is reset before each web payment;
     * onDialogResult reads it to choose between closing the activity and returning to the mode
     * list.
     */
    public int resultCode = -100;
    public int selectedBankId = -1;
    public String voucherCode;

    /**
     * Steps back one screen according to screenState and returns true when it handled that itself;
     * from the mode list it defers to the base class. In the web view it asks for confirmation
     * instead, and the answer comes back through onDialogResult as ACTION_CONFIRM.
     */
    @Override
    public boolean onBackPressed() {
        // Clears any error message so it does not carry over to the previous screen.
        showError(null, null);
        if (progressDialog.isShowing()) progressDialog.dismiss();
        if (STATE_WEBVIEW == screenState) {
            DialogUtils.showAlert(getActivity(), "Exit Payment?",
                    "Would you like to exit Payment?", "Ok", null,
                    ACTION_CONFIRM, this, true);
            return false;
        } else if (STATE_MODE_LIST == screenState) {
            return super.onBackPressed();
        } else if (STATE_BANK_LIST == screenState) {
            showPaymentModes();
            return true;
        } else if (STATE_AMOUNT_LIST == screenState) {
            // In netbanking the amount list is reached from the bank list, so back returns there;
            // other modes reach it from the mode list.
            if (MODE_NETBANKING == paymentMode) {
                showBankList();
            } else {
                showPaymentModes();
            }
            return true;
        } else if (STATE_PAY_CONFIRM == screenState) {
            // Voucher mode jumps from the mode list straight to confirm, skipping the amounts.
            if (MODE_VOUCHER == paymentMode) {
                showPaymentModes();
            } else {
                showAmountList();
            }
            return true;
        }
        return false;
    }

    /**
     * Checks the card fields in order and stops at the first failure, showing its message on that
     * field. On success it leaves cardNumber, expiry, cvv and cardHolderName filled in for payNow
     * to send. Expiry passes when the year is later than currentYear, or equal with a month not
     * earlier than currentMonth, so a card expiring in the current month is accepted.
     */
    public boolean validateCardDetails() {

        /* Validate Credit Card Number */
        if(!validateCardNumber()) return false;

        /* Validate Expiry Month and Year */
        try {
            // A blank or non-numeric entry throws NumberFormatException, which is caught below and
            // reported as an invalid date.
            cardExpiryMonth = Integer.parseInt(mCcMonEditText.getText().toString());
            cardExpiryYear = Integer.parseInt(mCcYearEditText.getText().toString());
        } catch (Exception e) {
            showError("Invalid Expiry Date", mCcMonEditText);
            return false;
        }

        if (cardExpiryYear < currentYear) {
            showError("Invalid Expiry Year", mCcYearEditText);
            return false;
        } else if ((cardExpiryYear == currentYear) && (cardExpiryMonth < currentMonth)) {
            showError("Invalid Expiry Month", mCcMonEditText);
            return false;
        }

        /* Validate CVV */
        cvv = mCcCvvEditText.getText().toString();
        // Only a minimum length is checked; a longer value is accepted as entered.
        if(cvv.length() < 3) {
            showError("Invalid CVV", mCcCvvEditText);
            return false;
        }

        /* Validate Cardholder Name */
        cardHolderName = mCcNameEditText.getText().toString();
        if(cardHolderName.length() < 3) {
            showError("Invalid Name", mCcNameEditText);
            return false;
        }

        // Passing clears the error state of the name field only; errors set earlier on other
        // fields are not touched here.
        showError(null, mCcNameEditText);
        return true;
    }

    public boolean validateCardNumber() {
        /* Remove whitespaces */
        cardNumber = mCcNumEditText.getText().toString().replaceAll("\\s","");

        /* Validate Credit Card Number */
        if(!CreditCardUtils.isValidCardNumber(cardNumber)) {
            showError("Invalid Credit Card Number", mCcNumEditText);
            return false;
        }

        return true;
    }

    /**
     * Formats the card number field in groups of four digits separated by single spaces, up to
     * "dddd dddd dddd dddd". Once a complete, valid 16-digit number is entered, focus moves to the
     * next field.
     */
    public static class CardNumberTextWatcher implements TextWatcher {

        public EditText numberField;
        public EditText nextField;

        public static final char SEPARATOR = ' ';

        public CardNumberTextWatcher(EditText field, EditText focus) {
            numberField = field;
            nextField = focus;
        }

        @Override
        public void afterTextChanged(Editable s) {

            // Edits made to s inside this method fire the watcher again; the second pass finds the
            // text already formatted and changes nothing, so the recursion stops. An empty field
            // is left alone.
            if (s.length() == 0) return;

            numberField.setError(null);
            int i = s.length() - 1;

            // Walks from the end so that deleting a character never shifts positions still to be
            // checked. A space survives only at index 4, 9 or 14 (where i+1 is a multiple of 5)
            // and only if it is not the last character. Any other space, such as one left after a
            // backspace, is removed.
            while (i >=0) {
                if (s.charAt(i) == SEPARATOR) {
                    int j = i + 1;
                    if((j == s.length()) || (j%5 != 0)) s.delete(i, j);
                }
                i -= 1;
            }

            // Inserts a space at index 14, then 9, then 4; going highest first means an insert
            // never moves a position still to be checked. For "41111" (length 5) only index 4
            // qualifies, giving "4111 1".
            i = 14;
            while (i >= 4) {
                if((i < s.length()) && (s.charAt(i) != SEPARATOR)) {
                    s.insert(i, String.valueOf(SEPARATOR));
                }
                i -= 5;
            }

            // 19 characters means 16 digits plus three spaces.
            if(s.length() == 19) {
                final String cardNum = numberField.getText().toString().replaceAll("\\s","");
                if ((cardNum.length() == 16) && (CreditCardUtils.isValidCardNumber(cardNum))) {
                    nextField.requestFocus();
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }

    /**
     * Restricts a two-digit numeric field to minValue..maxValue, zero-pads a complete entry and
     * moves focus on. lastText holds the last accepted text, and the field reverts to it when an
     * entry is rejected.
     */
    public static class ExpiryTextWatcher implements TextWatcher {

        public EditText field;
        public EditText nextField;

        public String lastText = "";
        public int minValue, maxValue;

        public ExpiryTextWatcher(EditText field, EditText focus, int min, int max) {
            this.field = field;
            this.nextField = focus;
            this.minValue = min;
            this.maxValue = max;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (TextUtils.isEmpty(s.toString())) {
                return;
            } else if(s.toString().equals(lastText)) {
                return;
            }

            field.setError(null);

            int val = Integer.parseInt(s.toString());
            // val*10 > maxValue means another digit cannot stay within range, so the entry is
            // treated as complete. For the month field (1..12): "1" gives 10, which is not over
            // 12, so it waits for a second digit. "2" gives 20, so it becomes "02" and focus moves
            // to the year. "13" is over 12 and reverts to "1".
            if (val*10 > maxValue) {
                if (val < minValue || val > maxValue) {
                    field.setText(lastText);
                    field.setSelection(lastText.length());
                    return;
                }
                lastText = String.format("%02d", val);
                field.setText(lastText);
                field.setSelection(lastText.length());

                if(nextField != null) nextField.requestFocus();
            } else {
                lastText = s.toString();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    }

    /**
     * Inflates the layout, binds views, and sets up the adapter, watchers and progress dialog
     * before showing the first step, the mode list. Later methods rely on optionAdapter and
     * progressDialog being created here.
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.payment, container, false);
        ButterKnife.bind(this, rootView);

        optionAdapter = new OptionAdapter(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1);
        paymentFlags = SettingsStore.userInfo.flag;

        mListView.setOnItemClickListener(this);

        mListLayout.setVisibility(View.VISIBLE);
        mPayLayout.setVisibility(View.GONE);

        mError.setVisibility(View.GONE);

        // The card scan view stays visible only when the native library reports itself
        // initialized.
        if(!JNIAPI.initialized) mCamera.setVisibility(View.GONE);

        Calendar calendar = Calendar.getInstance();
        currentYear = calendar.get(Calendar.YEAR);
        // Reduces a four-digit calendar year to the two-digit form the year field holds.
        if(currentYear > 2000) currentYear -= 2000;
        currentMonth = (calendar.get(Calendar.MONTH) + 1);

        mCcNumEditText.addTextChangedListener(new CardNumberTextWatcher(mCcNumEditText, mCcMonEditText));
        mCcMonEditText.addTextChangedListener(new ExpiryTextWatcher(mCcMonEditText, mCcYearEditText, 1, 12));
        // Accepted years run from the current year to twenty years ahead.
        mCcYearEditText.addTextChangedListener(new ExpiryTextWatcher(mCcYearEditText, mCcCvvEditText, currentYear, currentYear+20));

        mViewTos.setMovementMethod(LinkMovementMethod.getInstance());

        progressDialog = DialogUtils.createProgressDialog(getActivity(),"Processing your payment...");
        showPaymentModes();
        return rootView;
    }

    /**
     * Rebuilds the list with the available modes: card and voucher are always listed, while
     * netbanking and PayPal depend on the flags and settings checked below. It also hides the web
     * view, which matters when onDialogResult returns here after a payment attempt.
     */
    private void showPaymentModes() {

        mWebView.setVisibility(View.GONE);

        mListLayout.setVisibility(View.VISIBLE);
        mPayLayout.setVisibility(View.GONE);
        optionAdapter.clear();

        optionAdapter.addItem(MODE_CREDIT_CARD, "Credit/Debit Card");

        // 0x80000: netbanking enabled, 0x40000: PayPal enabled
        if (((0 < SettingsStore.userInfo.bankscount) && (0 < (paymentFlags & 0x80000L)))
            || SettingsManager.getPhone().startsWith("91")) {
            optionAdapter.addItem(MODE_NETBANKING, "Netbanking");
        }

        if (0 < (paymentFlags & 0x40000L)) {
            optionAdapter.addItem(MODE_PAYPAL, "PayPal");
        }

        optionAdapter.addItem(MODE_VOUCHER, "Redeem Voucher");

        mHeading.setText("Select Payment Mode");
        mDescription.setText("Select how you would like to pay. You will be able to select amount in the next step.");
        screenState = STATE_MODE_LIST;

        mListView.setAdapter(optionAdapter);
    }

    /**
     * Lists the user's banks with each bank's id as the item id, so onItemClick can store the
     * picked id in selectedBankId.
     */
    private void showBankList() {

        mListLayout.setVisibility(View.VISIBLE);
        mPayLayout.setVisibility(View.GONE);
        paymentMode = MODE_NETBANKING;

        optionAdapter.clear();
        for (int i = 0; i < SettingsStore.userInfo.bankscount; i++) {
            optionAdapter.addItem((int)SettingsStore.userInfo.banks[i].id, SettingsStore.userInfo.banks[i].bank);
        }

        mHeading.setText("Select Bank");
        mDescription.setText("Select your bank. You will be able to select amount in the next step.");
        screenState = STATE_BANK_LIST;

        // Resetting to null before setting the same adapter object makes the ListView load it
        // again from scratch.
        mListView.setAdapter(null);
        mListView.setAdapter(optionAdapter);
    }

    /**
     * Fills the list with amounts in US dollars, using each amount as its item id; PayPal uses its
     * own amount array. Up to ten amounts are taken, stopping at the first one that is not
     * positive. With amounts {10, 20, 0, 50} and a first-payment amount of 5 in card mode, the
     * list shows 5, 10 and 20.
     */
    private void showAmountList() {

        mListLayout.setVisibility(View.VISIBLE);
        mPayLayout.setVisibility(View.GONE);
        optionAdapter.clear();

        long[] amountArray = SettingsStore.userInfo.ccamounts;
        if (MODE_PAYPAL == paymentMode) {
            amountArray = SettingsStore.userInfo.ppamounts;
        }

        int fccp = (int) SettingsStore.userInfo.firstccpayment;
        // The first-payment amount is offered only outside PayPal, only when calls are allowed,
        // and only if it is below the first amount in the array.
        if (MODE_PAYPAL != paymentMode && SettingsManager.isCallAllowed() && fccp > 0 && fccp < amountArray[0]) {
            optionAdapter.addItem(fccp, "US$ " + fccp);
        }

        for(int i = 0;
            i < amountArray.length && i < 10 && amountArray[i] > 0;
            i++) {
            optionAdapter.addItem((int)amountArray[i], "US$ " + amountArray[i]);
        }

        mHeading.setText("Select Amount");
        mDescription.setText("Select credits you would like to purchase.");
        screenState = STATE_AMOUNT_LIST;

        mListView.setAdapter(optionAdapter);
    }

    /**
     * Switches to the confirm layout for the chosen amount and shows only the block for the
     * current mode. Voucher mode also hides the pay button block, leaving only the redeem button.
     */
    private void showPaymentConfirm(int amt) {

        mListLayout.setVisibility(View.GONE);
        mPayLayout.setVisibility(View.VISIBLE);
        screenState = STATE_PAY_CONFIRM;

        this.amount = amt;
        paypalFee = 0;
        String displayAmt = "$ " + String.valueOf(this.amount);

        mNoticeView.setText("");

        if ((MODE_CREDIT_CARD == paymentMode) || (MODE_NETBANKING == paymentMode) ){
            // The bonus shown is amount times bonuspercent, capped by referbonus. With amount 20,
            // bonuspercent 10 and referbonus 1.5: 20*10/100 = 2, capped to 1.5, shown as "$1.50".
            if (0.1 < SettingsStore.userInfo.referbonus) {
                float amt1 = (float) SettingsStore.userInfo.referbonus;
                float amt2 = (float) (amount * SettingsStore.userInfo.bonuspercent) / 100;
                if (amt2 > amt1) amt2 = amt1;
                mNoticeView.setText("$" + String.format("%.2f", amt2) + " bonus credits will be redeemed on this purchase");
            }
        }

        if (MODE_PAYPAL == paymentMode) {
            // The fee is a percentage of the amount and is kept in paypalFee for payNow to add.
            // With amount 20 and paypalfee 4 the fee is 0.80 and the amount reads "$ 20 + $0.80".
            paypalFee = (float) amount * (float) SettingsStore.userInfo.paypalfee / 100;
            String feestr = String.format("$%.2f", paypalFee);
            displayAmt += " + " + feestr;
            mNoticeView.setText("PayPal charge " + feestr +" applicable on this recharge");
        } else {
            double serviceTax = SettingsStore.userInfo.servicetax;
        }

        mNonRefundable.setVisibility((MODE_PAYPAL == paymentMode) ? View.VISIBLE : View.GONE);

        mAmountView.setText(displayAmt);

        mCcLayout.setVisibility((MODE_CREDIT_CARD == paymentMode) ? View.VISIBLE : View.GONE);
        mNbLayout.setVisibility((MODE_NETBANKING == paymentMode) ? View.VISIBLE : View.GONE);
        mPpLayout.setVisibility((MODE_PAYPAL == paymentMode) ? View.VISIBLE : View.GONE);
        mVoucherLayout.setVisibility((MODE_VOUCHER == paymentMode) ? View.VISIBLE : View.GONE);
        mPayConfirmLayout.setVisibility((MODE_VOUCHER != paymentMode) ? View.VISIBLE : View.GONE);
    }

    /**
     * Uses the clicked item's id, which is a mode, a bank id or an amount depending on
     * screenState. The label is used only for the bank name shown on the confirm screen.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int selection = (int) optionAdapter.getItemId(position);
        String text = (String) mListView.getItemAtPosition(position);

        if(STATE_MODE_LIST == screenState) {
            paymentMode = selection;
            if(MODE_NETBANKING == selection) {
                showBankList();
            } else if(MODE_VOUCHER == selection) {
                showPaymentConfirm(0);
            } else {
                showAmountList();
            }
        } else if(STATE_BANK_LIST == screenState) {
            selectedBankId = selection;
            mBankName.setText(text);
            showAmountList();
        } else {
            // Any other state is treated as the amount list, where the item id is the amount.
            showPaymentConfirm(selection);
        }
    }

    /**
     * Requests fresh payment info on each resume. A callback and the progress dialog are used only
     * when amounts have not been loaded yet; otherwise the refresh runs with no reply handled
     * here.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (navigator != null) navigator.showFragment(this, PaymentFragment.class, true);

        BraroTecAPI.ResponseCallback handler = null;
        if(SettingsStore.userInfo.ccamounts == null) {
            progressDialog.show();
            handler = responseListener;
        }

        // When this returns false no reply will dismiss the dialog, so it is dismissed here.
        if(!BraroTecAPI.getInstance().update_paymentinfo(handler)) {
            if(progressDialog.isShowing()) progressDialog.dismiss();
        }
    }

    /**
     * Starts a web payment for card, netbanking or PayPal; card input is validated first, which
     * also fills in the card fields sent below. Each mode posts to the URL from the user info,
     * falling back to a fixed script under the payment base URL when that URL is not valid.
     */
    @OnClick(R.id.button_paynow)
    public void payNow() {

        if(MODE_CREDIT_CARD == paymentMode) {
            if(!validateCardDetails()) return;
        }

        // Reset so that a code from an earlier attempt does not decide the outcome of the next
        // dialog.
        resultCode = -100;
        screenState = STATE_WEBVIEW;
        mListLayout.setVisibility(View.GONE);
        mPayLayout.setVisibility(View.GONE);
        mWebView.setVisibility(View.VISIBLE);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        String data = "cookie=" + SettingsManager.getCookie() + "&uid=" + SettingsManager.getUid();
        data += "&osver=" + DeviceUtils.getAndroidVersion();
        data += "&device=1";

        String url = null;
        String postdata = data;

        if (MODE_CREDIT_CARD == paymentMode) {
            postdata += "&ccnum=" + cardNumber;
            postdata += "&name=" + cardHolderName.trim();
            postdata += "&month=" + cardExpiryMonth;
            postdata += "&year=" + cardExpiryYear;
            postdata += "&cvv=" + cvv;
            postdata += "&amount=" + amount;
            url = SettingsStore.userInfo.ccurl;
            if (!HttpUtils.isValidUrl(url)) {
                url = BraroTecAPI.getInstance().getPaymentURL() + "cc.php";
            }
        } else if (MODE_NETBANKING == paymentMode) {
            postdata += "&bank=" + selectedBankId;
            postdata += "&amount=" + amount;
            url = SettingsStore.userInfo.nburl;
            if (!HttpUtils.isValidUrl(url)) {
                url = BraroTecAPI.getInstance().getPaymentURL() + "netbanking.php";
            }
        } else if (MODE_PAYPAL == paymentMode) {
            // PayPal sends the amount plus the fee from the confirm step with two decimals, so 20
            // and 0.80 become "20.80".
            float famount = amount + paypalFee;
            postdata += "&amount=" + String.format("%.2f", famount);
            url = SettingsStore.userInfo.ppurl;
            if (!HttpUtils.isValidUrl(url)) {
                url = BraroTecAPI.getInstance().getPaymentURL() + "paypal.php";
            }
        }

        // Without notification support, the payment opens externally with the form data as a query
        // string, and this activity is closed.
        if (!AppUtils.supportsNotifications()) {
            UiManager.getInstance().openUrl(getActivity(), url + "?" + postdata, true);
            getActivity().finish();
            return;
        }

        progressDialog.show();
        // The JavaScript bridge is skipped on releases whose version string begins with "2.3";
        // pages there can still report through the prompt route handled by PaymentChromeClient.
        if(!Build.VERSION.RELEASE.startsWith("2.3")) {
            mWebView.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");
        }
        mWebView.setWebChromeClient(new PaymentChromeClient());
        mWebView.setWebViewClient(new PaymentWebViewClient());

        try {
            // The allowed characters keep the "&" and "=" separators intact, while other
            // characters, such as spaces in the cardholder name, are percent-encoded.
            postdata = Uri.encode(postdata, "@#&=*+-_.,:!?()/~'%");
        } catch (Exception e) {}

        if(url != null) {
            mWebView.postUrl(url, postdata.getBytes());
        }
    }

    /**
     * Requires at least six characters before sending the code; the server reply arrives in
     * onResponse.
     */
    @OnClick(R.id.button_redeem)
    public void redeemVoucher() {

        voucherCode = mVoucherEditText.getText().toString();
        if(voucherCode.length() < 6) {
            showError("Invalid Voucher Code", mVoucherEditText);
            return;
        }

        showError(null, mVoucherEditText);
        BraroTecAPI.getInstance().redeem_voucher(voucherCode, responseListener);
    }

    /**
     * Handles dialog dismissals. showDialog passes action 1, which is ACTION_EXIT, so a payment
     * result dialog ends here: result codes 1 and 0 close the activity, and any other code returns
     * to the mode list.
     */
    @Override
    public void onDialogResult(int action, int value) {
        if(action == ACTION_FINISH) {
            getActivity().finish();
        } else if(action == ACTION_EXIT) {
            if((MODE_CREDIT_CARD == resultCode)
            || (0 == resultCode)) {
                getActivity().finish();
            } else {
                showPaymentModes();
            }
        } else if(action == ACTION_CONFIRM && value == 1) {
            getActivity().finish();
        }
    }

    /**
     * Shared callback for payment info and voucher requests; both replies go to onResponse, which
     * tells them apart by op.
     */
    public BraroTecAPI.ResponseCallback responseListener = new BraroTecAPI.ResponseCallback() {
        @Override
        public void onResponse(BraroTecAPI.Response response) {
            PaymentFragment.this.onResponse(response);
        }
    };

    /**
     * A null or CONNFAIL reply shows a connection error. A paymentinfo reply only dismisses the
     * progress dialog, and reports an error if amounts are still not loaded. Every other reply is
     * treated as a voucher redemption result.
     */
    public void onResponse(BraroTecAPI.Response response) {
        if(response == null || response.result.equals("CONNFAIL")) {
            if(progressDialog.isShowing()) progressDialog.dismiss();
            DialogUtils.showConnectionError(getActivity());
            return;
        }
        if(response.op.equals("paymentinfo")) {
            if(progressDialog.isShowing()) progressDialog.dismiss();
            if(SettingsStore.userInfo.ccamounts == null) DialogUtils.showConnectionError(getActivity());
        } else {
            if(!response.result.equals("OK")) {
                showError("Invalid Voucher Code", mVoucherEditText);
            } else {
                showError(null, mVoucherEditText);
                String message = "Voucher applied successfully. " + String.format("$%.2f", response.vouchervalue) + " has been credited to your account";
                DialogUtils.showAlert(getActivity(), "Sucessful", message , "Ok", null, ACTION_FINISH, this, true);
            }
        }
    }

    /**
     * An empty or null text hides the message and clears the field's error. Otherwise the text is
     * shown both in the shared error view and on the field, which also takes focus.
     */
    private void showError(String text, EditText field) {
        if(TextUtils.isEmpty(text)) {
            mError.setVisibility(View.GONE);
            if(field != null) field.setError(null);
            return;
        }
        mError.setVisibility(View.VISIBLE);
        mError.setText(text);
        if(field != null) {
            field.setError(text);
            field.requestFocus();
        }
    }

    public void showDialog(String title, String message) {
        DialogUtils.showAlert(getActivity(),
                title, message,
                "Ok", null,
                1, this, true);
    }

    /**
     * The common end of both result routes from the page. code must be an integer string; it is
     * parsed here into resultCode for onDialogResult. Code 1 also triggers a login call before the
     * dialog is shown.
     */
    public void onPaymentResult(String code, String title, String message) {
        if(progressDialog.isShowing()) progressDialog.dismiss();
        resultCode = Integer.parseInt(code);
        if(MODE_CREDIT_CARD == resultCode) {
            BraroTecAPI.getInstance().login(0, 0L, null);
        }
        showDialog(title, message);
    }

    /**
     * Confirms JavaScript alerts without showing them, and treats a prompt carrying both a message
     * and a default value as a payment result.
     */
    public final class PaymentChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            result.confirm();
            return true;
        };

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
            // A default value of "0:Done" gives code "0" and title "Done", and the prompt's
            // message becomes the dialog text. confirm("") answers the prompt so the page script
            // can continue; returning false leaves other prompts to the WebView's default
            // handling.
            if(!TextUtils.isEmpty(message) && !TextUtils.isEmpty(defaultValue)) {
                // Prompt default value carries "code:title"
                String[] string = defaultValue.split(":");
                String code = string[0];
                String title = string[1];
                onPaymentResult(code, title, message);
                result.confirm("");
                return true;
            }
            return false;
        }
    }

    /**
     * Shows the progress dialog while the web view follows links, and hides it when a page
     * finishes or fails.
     */
    public class PaymentWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        /**
         * Loads every link in this same web view and returns true so the link is not handled
         * anywhere else. The dialog shown here is dismissed by onPageFinished or onReceivedError.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            view.loadUrl(url);
            try {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } catch (Exception e) {}
            return true;
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Forwards to the older error callback so both API levels share the same dismissal.
            onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer systems call this overload; it delegates to the string version, and a null
            // request is left to default handling.
            if(request != null) {
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }
            return false;
        }
    }

    /**
     * Created in onCreateView; the methods that call isShowing on it assume the view has been
     * created.
     */
    public ProgressDialog progressDialog = null;

    /**
     * Exposed to page scripts as "Android". The WebView calls paymentResults on a thread other
     * than the main one, so the result is moved to the UI thread before any view is touched. The
     * catch covers a fragment that is no longer attached, where getActivity() returns null.
     */
    public class WebAppInterface {
        public Context mContext;

        /** Instantiate the interface and set the context */
        public WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void paymentResults(final String code, final String title, final String message)
        {
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPaymentResult(code, title, message);
                    }
                });
            } catch (Exception e) {}
        }
    }

    /**
     * Backs the single list for every step; each item pairs a label with an int id that
     * onItemClick reads through getItemId. clear and addItem only change the backing list, and the
     * changes appear when the adapter is set on the ListView again, which every show method does.
     */
    public class OptionAdapter extends BaseAdapter {
        public final Activity activity;
        public int id;
        public int layout;
        public List<OptionItem> items = new ArrayList<OptionItem>();
        public Context context;

        public OptionAdapter(Activity activity, int layoutId, int id) {
            super();
            this.activity = activity;
            this.layout = layoutId;
            this.id = id;
        }

        public void clear() {
            items.clear();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the label, which onItemClick casts to String for the bank name.
            return items.get(position).label;
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            OptionItem item = items.get(position);
            // A newly inflated row stores the OptionItem it was created for as its tag, holding
            // the row's text view. A recycled row keeps that first tag, and only its text view is
            // used to show the current item's label.
            if (convertView == null) {
                LayoutInflater inflater = activity.getLayoutInflater();
                view = inflater.inflate(layout, null);
                item.textView = (TextView) view.findViewById(id);
                view.setTag(item);
            }

            OptionItem tag = (OptionItem) view.getTag();
            tag.textView.setText(item.label);
            return view;
        }

        public void addItem(int id, String label) {
            items.add(new OptionItem(id, label));
        }

        public class OptionItem {
            public String label;
            public int id;
            public TextView textView;

            public OptionItem(int id, String label) {
                this.label = label;
                this.id = id;
            }
        }
    }
}
