/*
 * Connects a ReferralFragment to its views. bind finds the invite button and the referral URL
 * field in the source and stores them in the target's fields. It also sends debounced button
 * clicks to invite(). unbind sets both fields back to null.
 */
package com.brarotec.android.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brarotec.android.R;

public class ReferralFragment$$ViewBinder<T extends ReferralFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.button_invite, "field 'mInvite' and method 'invite'");
    target.mInvite = finder.castView(view, R.id.button_invite, "field 'mInvite'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.invite();
      }
    });
    view = finder.findRequiredView(source, R.id.referral_url, "field 'mUrlEditText'");
    target.mUrlEditText = finder.castView(view, R.id.referral_url, "field 'mUrlEditText'");
  }

  /**
   * Nulls the two view fields so the fragment keeps no reference to them after unbinding.
   */
  @Override public void unbind(T target) {
    target.mInvite = null;
    target.mUrlEditText = null;
  }
}
