/*
 * Shows the user's referral link and shares the referral text through a system chooser.
 * onCreateView inflates the layout, binds the views and disables the URL field. Each onResume
 * calls fetchReferral, which calls BraroTecAPI login(2, 0, ...) when no referral is stored or the
 * stored one is too old. The callback dismisses the progress dialog and, while the fragment is
 * attached and SettingsStore holds a referral, stamps that referral's ts. Tapping invite shares
 * the stored text and subject, or fetches again if there is none.
 */
package com.brarotec.android.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ShareCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import app.contact.dialog.BaseFragment;
import app.session.SettingsStore;
import app.util.AppUtils;
import app.util.DialogUtils;
import app.util.DisplayUtils;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brarotec.android.R;
import com.brarotec.android.brarotec.BraroTecAPI;

public class ReferralFragment extends BaseFragment {
    public static String TAG = "ReferralFragment";
    public static String TABNAME = "Refer & Earn";

    private View rootView = null;
    private boolean loading = false;
    private ProgressDialog progressDialog = null;

    @Bind(R.id.button_invite)
    Button mInvite;

    @Bind(R.id.referral_url)
    EditText mUrlEditText;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.referral, container, false);

        ButterKnife.bind(this, rootView);

        mUrlEditText.setEnabled(false);

        progressDialog = DialogUtils.createProgressDialog(getActivity(), "Please wait...");

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (navigator != null) {
            navigator.showFragment(this, ReferralFragment.class, true);
        }

        fetchReferral();
    }

    private void fetchReferral() {
        refreshView();

        // The age limit 1 * 60 * 60 * 1000 evaluates to 3,600,000 and is compared with
        // AppUtils.now() minus the stored ts. A gap of 4,000,000 triggers a call; a gap of
        // 1,000,000 does not.
        if ((SettingsStore.userInfo.referral == null) || ((AppUtils.now() - SettingsStore.userInfo.referral.ts) > 1 * 60 * 60 * 1000) ) {
            // The dialog appears only when nothing is stored yet. A stored but stale referral is
            // refreshed without blocking the screen.
            if (SettingsStore.userInfo.referral == null && BraroTecAPI.getInstance() != null) {
                progressDialog.show();
            }

            if (BraroTecAPI.getInstance() != null) {
                BraroTecAPI.getInstance().login(2, 0, referralCallback);
            }
        }
    }

    private void refreshView() {
        if (SettingsStore.userInfo.referral != null) {
            DisplayUtils.hideKeyboardFor(getActivity(), (ViewGroup)rootView);
        }
    }

    BraroTecAPI.ResponseCallback referralCallback = new BraroTecAPI.ResponseCallback() {
        @Override
        public void onResponse(BraroTecAPI.Response response) {

            // Dismissing before the getActivity check means the dialog is not left showing if the
            // fragment has detached.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (getActivity() == null) {
                return;
            }

            refreshView();

            BraroTecAPI.Referral referral = SettingsStore.userInfo.referral;

            if (referral == null) {
                return;
            }

            // Stamping ts here restarts the age window tested in fetchReferral, so later resumes
            // skip the call.
            referral.ts = AppUtils.now();


        }
    };


    @OnClick(R.id.button_invite)
    public void invite() {

        // With no referral yet, a tap retries the fetch instead of sharing.
        if (SettingsStore.userInfo.referral == null) {
            fetchReferral();
        } else {
            ShareCompat.IntentBuilder
                    .from(getActivity())
                    .setText(SettingsStore.userInfo.referral.text)
                    .setType("text/plain")
                    .setChooserTitle("Invite using")
                    .setSubject(SettingsStore.userInfo.referral.subject)
                    .startChooser();
        }
    }
}
