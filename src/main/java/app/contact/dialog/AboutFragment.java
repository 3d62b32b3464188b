/*
 * Inflates the about layout, sets its version view to "Version: " followed by
 * SettingsManager.getHardwareIdOrInit(), and makes links in the terms view respond to taps.
 * TABNAME is the field SlidingTabsFragment reads by reflection for a tab title.
 */
package app.contact.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.session.SettingsManager;

import com.brarotec.android.R;

public class AboutFragment extends BaseFragment {
    public static String TABNAME = "About ExampleCall";

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View mainview = inflater.inflate(R.layout.about, container, false);
        final TextView versiontext = (TextView) mainview.findViewById(R.id.version);
        versiontext.setText("Version: "+ SettingsManager.getHardwareIdOrInit());
        final TextView tostext = (TextView)mainview.findViewById(R.id.tos);
        // Without this movement method, links in the terms text would show but would not respond
        // to taps.
        tostext.setMovementMethod(LinkMovementMethod.getInstance());
        return mainview;
    }
}
