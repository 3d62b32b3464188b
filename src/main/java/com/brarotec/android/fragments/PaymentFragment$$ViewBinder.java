/*
 * Connects a PaymentFragment to its inflated layout. bind looks up each annotated view id in the
 * source, stores the view in the matching public field of the target, and wires the redeem and
 * pay-now buttons to the fragment's methods; unbind clears the same fields. The fragment calls
 * ButterKnife.bind from onCreateView, which reaches this class, so the fields are only usable
 * after that call and before unbind. Each field is assigned directly from outside the fragment,
 * which is why none of them can be private.
 */
package com.brarotec.android.fragments;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brarotec.android.R;

// Generated code from Butter Knife. Do not modify!
public class PaymentFragment$$ViewBinder<T extends PaymentFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Every lookup is a required one, so a layout lacking any of these ids makes bind fail with a
   * message naming the quoted field or method, rather than leaving a null field. The single local
   * view is reused for every lookup. Typed fields (TextView, ListView, WebView, EditText) go
   * through castView, which checks the view's type against the field, while plain View fields are
   * assigned as found.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.heading, "field 'mHeading'");
    target.mHeading = finder.castView(view, R.id.heading, "field 'mHeading'");
    view = finder.findRequiredView(source, R.id.description, "field 'mDescription'");
    target.mDescription = finder.castView(view, R.id.description, "field 'mDescription'");
    view = finder.findRequiredView(source, R.id.list, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.list, "field 'mListView'");
    view = finder.findRequiredView(source, R.id.listLayout, "field 'mListLayout'");
    // Layout containers are only shown or hidden by the fragment, so they are kept as plain View
    // without a cast.
    target.mListLayout = view;
    view = finder.findRequiredView(source, R.id.payLayout, "field 'mPayLayout'");
    target.mPayLayout = view;
    view = finder.findRequiredView(source, R.id.payConfirmlayout, "field 'mPayConfirmLayout'");
    target.mPayConfirmLayout = view;
    view = finder.findRequiredView(source, R.id.cclayout, "field 'mCcLayout'");
    target.mCcLayout = view;
    view = finder.findRequiredView(source, R.id.nblayout, "field 'mNbLayout'");
    target.mNbLayout = view;
    view = finder.findRequiredView(source, R.id.paypallayout, "field 'mPpLayout'");
    target.mPpLayout = view;
    view = finder.findRequiredView(source, R.id.voucherlayout, "field 'mVoucherLayout'");
    target.mVoucherLayout = view;
    view = finder.findRequiredView(source, R.id.payment_webview, "field 'mWebView'");
    target.mWebView = finder.castView(view, R.id.payment_webview, "field 'mWebView'");
    view = finder.findRequiredView(source, R.id.ccnumber, "field 'mCcNumEditText'");
    target.mCcNumEditText = finder.castView(view, R.id.ccnumber, "field 'mCcNumEditText'");
    view = finder.findRequiredView(source, R.id.name, "field 'mCcNameEditText'");
    target.mCcNameEditText = finder.castView(view, R.id.name, "field 'mCcNameEditText'");
    view = finder.findRequiredView(source, R.id.month, "field 'mCcMonEditText'");
    target.mCcMonEditText = finder.castView(view, R.id.month, "field 'mCcMonEditText'");
    view = finder.findRequiredView(source, R.id.year, "field 'mCcYearEditText'");
    target.mCcYearEditText = finder.castView(view, R.id.year, "field 'mCcYearEditText'");
    view = finder.findRequiredView(source, R.id.cvv, "field 'mCcCvvEditText'");
    target.mCcCvvEditText = finder.castView(view, R.id.cvv, "field 'mCcCvvEditText'");
    view = finder.findRequiredView(source, R.id.ccscan, "field 'mCamera'");
    target.mCamera = view;
    view = finder.findRequiredView(source, R.id.vouchercode, "field 'mVoucherEditText'");
    target.mVoucherEditText = finder.castView(view, R.id.vouchercode, "field 'mVoucherEditText'");
    view = finder.findRequiredView(source, R.id.bankname, "field 'mBankName'");
    target.mBankName = finder.castView(view, R.id.bankname, "field 'mBankName'");
    view = finder.findRequiredView(source, R.id.error, "field 'mError'");
    target.mError = finder.castView(view, R.id.error, "field 'mError'");
    view = finder.findRequiredView(source, R.id.amount, "field 'mAmountView'");
    target.mAmountView = finder.castView(view, R.id.amount, "field 'mAmountView'");
    view = finder.findRequiredView(source, R.id.notice, "field 'mNoticeView'");
    target.mNoticeView = finder.castView(view, R.id.notice, "field 'mNoticeView'");
    view = finder.findRequiredView(source, R.id.nonrefundable, "field 'mNonRefundable'");
    target.mNonRefundable = finder.castView(view, R.id.nonrefundable, "field 'mNonRefundable'");
    view = finder.findRequiredView(source, R.id.tos, "field 'mViewTos'");
    target.mViewTos = finder.castView(view, R.id.tos, "field 'mViewTos'");
    view = finder.findRequiredView(source, R.id.button_redeem, "method 'redeemVoucher'");
    // DebouncingOnClickListener drops a click that arrives while an earlier one is still being
    // handled, so a quick double tap calls redeemVoucher once. The anonymous listener captures
    // target, which is why the parameter is final.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View v
      ) {
        target.redeemVoucher();
      }
    });
    view = finder.findRequiredView(source, R.id.button_paynow, "method 'payNow'");
    // Same debounced wiring for the pay-now button, so a double tap does not start two web payment
    // loads.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View v
      ) {
        target.payNow();
      }
    });
  }

  /**
   * Nulls every view field set in bind so the fragment no longer holds the discarded view
   * hierarchy; the click listeners stay on the views themselves and are not removed here.
   */
  @Override public void unbind(T target) {
    target.mHeading = null;
    target.mDescription = null;
    target.mListView = null;
    target.mListLayout = null;
    target.mPayLayout = null;
    target.mPayConfirmLayout = null;
    target.mCcLayout = null;
    target.mNbLayout = null;
    target.mPpLayout = null;
    target.mVoucherLayout = null;
    target.mWebView = null;
    target.mCcNumEditText = null;
    target.mCcNameEditText = null;
    target.mCcMonEditText = null;
    target.mCcYearEditText = null;
    target.mCcCvvEditText = null;
    target.mCamera = null;
    target.mVoucherEditText = null;
    target.mBankName = null;
    target.mError = null;
    target.mAmountView = null;
    target.mNoticeView = null;
    target.mNonRefundable = null;
    target.mViewTos = null;
  }
}
