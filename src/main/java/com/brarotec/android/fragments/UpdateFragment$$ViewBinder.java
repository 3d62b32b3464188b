/*
 * Connects an UpdateFragment to its views. bind finds the title text, the body text and the update
 * button in the source and assigns them to the target's fields. It also sends debounced button
 * clicks to onUpdate(). unbind clears all three fields.
 */
package com.brarotec.android.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brarotec.android.R;

public class UpdateFragment$$ViewBinder<T extends UpdateFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.updatetitle, "field 'updatetitle'");
    target.updatetitle = finder.castView(view, R.id.updatetitle, "field 'updatetitle'");
    view = finder.findRequiredView(source, R.id.updatetext, "field 'mUpdateText'");
    target.mUpdateText = finder.castView(view, R.id.updatetext, "field 'mUpdateText'");
    // findRequiredView rejects a layout that lacks this id. The description string names both the
    // field and the click method in that error.
    view = finder.findRequiredView(source, R.id.update, "field 'mUpdateButton' and method 'onUpdate'");
    target.mUpdateButton = finder.castView(view, R.id.update, "field 'mUpdateButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onUpdate();
      }
    });
  }

  @Override public void unbind(T target) {
    target.updatetitle = null;
    target.mUpdateText = null;
    target.mUpdateButton = null;
  }
}
