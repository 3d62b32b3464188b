/*
 * Shows an update screen that sends the user to the app's store listing. When SettingsManager
 * reports the version is not expired, onCreateView swaps in "Update Available" wording and clears
 * showUpdatePrompt. Otherwise the flag stays true and pressing back opens the store. openPlayStore
 * tries AppConstants.marketUri first and falls back to a web listing if starting that activity
 * throws. The update button opens the store and finishes the host activity.
 */
package com.brarotec.android.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.contact.dialog.BaseFragment;
import app.session.AppConstants;
import app.session.SettingsManager;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brarotec.android.R;

public class UpdateFragment extends BaseFragment {
    private View rootView = null;
    @Bind(R.id.updatetitle)
    TextView updatetitle;
    @Bind(R.id.updatetext)
    TextView mUpdateText;

    @Bind(R.id.update)
    Button mUpdateButton;

    private boolean showUpdatePrompt = true;

    @Override
    public boolean onBackPressed() {

            // Back opens the store only while the prompt is pending. openPlayStore clears the
            // flag, so a second back press does not open the store again.
            if (showUpdatePrompt) {
                openPlayStore();
            }

        return false;
    }

    public void openPlayStore() {
        // Cleared before launching, so the flag is already false even when the market intent
        // throws and the fallback runs.
        this.showUpdatePrompt = false;
        final Intent marketIntent = new Intent(Intent.ACTION_VIEW, AppConstants.marketUri);
        marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(marketIntent);
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.brarotec.android")));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.update, container, false);

        ButterKnife.bind(this, rootView);

            getArguments();

        if (!SettingsManager.isVersionExpired()) {
            updatetitle.setText("Update Available");
            mUpdateText.setText("A new version of Ringora app is available. Click 'Update' to install the latest version.");
            showUpdatePrompt = false;
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (navigator != null) {
            navigator.showFragment(this, UpdateFragment.class, true);
        }

    }

    @OnClick(R.id.update)
    public void onUpdate() {
        openPlayStore();
        getActivity().finish();
    }
}
