/*
 * A Preference whose row is the preference_edittext layout instead of the default view. The three
 * constructors pass their arguments straight to Preference. onCreateView inflates the layout
 * against the parent without attaching it, so the returned view gets the parent's layout
 * parameters and the caller adds it.
 */
package com.brarotec.android.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brarotec.android.R;

public class EditPreference extends Preference {

    public EditPreference(Context context) {
        super(context);
    }

    public EditPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public View onCreateView(ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View mView = layoutInflater.inflate(R.layout.preference_edittext,
                parent, false);
        return mView;
    }
}
