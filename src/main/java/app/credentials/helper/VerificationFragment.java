package app.credentials.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.credentials.LoginPresenter;
import app.credentials.helper.util.ActivityResultFragment;
import app.session.SettingsManager;
import app.util.PhoneUtils;

import com.galvolia.uihelper.AccountKitLauncherActivity;

/**
 * The verification step after the welcome screen: shows the phone number filled from a saved
 * credential, verifies it through AccountKit and saves the verified login.
 */
public class VerificationFragment extends ActivityResultFragment implements ActivityResultFragment.Listener {
    public static final int REQUEST_CREDENTIAL = 100;
    public static final int REQUEST_VERIFY = 111;

    public LoginPresenter presenter;
    public EditText phoneText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_verification, container, false);
        phoneText = (EditText) v.findViewById(R.id.verify_phone);
        v.findViewById(R.id.verify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.credentialData.phone = phoneText.getText().toString();
                // AccountKit starts with the number in the international form of the user's country;
                // the number of the credential Smart Lock gave back is international already.
                String phone = presenter.credentialData.phone;
                if (presenter.helper.savedCredential != null && phone.equals(presenter.helper.savedCredential.lastUpdated)) phone = "+" + phone;
                getActivity().startActivityForResult(new Intent(getActivity(), AccountKitLauncherActivity.class).putExtra("phone",
                        PhoneUtils.formatNumber(phone, SettingsManager.getCountryCode())), REQUEST_VERIFY);
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CredentialData data = new CredentialData();
        data.accountName = getActivity().getPackageName();
        // Nothing follows the number in the saved credential's id.
        data.deletedAt = "";
        presenter = new LoginPresenter((AppCompatActivity) getActivity(), data, this, REQUEST_CREDENTIAL);
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_VERIFY) {
            // The phone AccountKit verified, as the user info holds it, is kept as the saved login;
            // the main screen is already open.
            if (resultCode == Activity.RESULT_OK) {
                presenter.credentialData.phone = SettingsManager.getPhone();
                presenter.saveIfConfirmed(true);
                getActivity().finish();
            }
            return;
        }
        presenter.forwardActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back returns to the welcome screen under this step, or closes when there is none.
     */
    public void handleBack() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fm.findFragmentByTag("welcome") != null) fm.popBackStack();
        else getActivity().finish();
    }

    @Override
    public void onCredentialDataChanged(CredentialData data) {
        if (phoneText != null && data.phone != null) phoneText.setText(data.phone);
    }

    @Override
    public void onCredentialSaved() {
    }
}
