/*
 * Builds an editable account screen: a name field saved through BraroTecAPI.set_profile, a country
 * field filled from PhoneUtils defaults and changed with a country picker, and phone, credits,
 * referral-bonus and logout items that open numbered dialogs through
 * DialogUtils.showDialogForResult. Each dialog reports back to onDialogResult, which opens the
 * matching UiManager screen or logs out and then finishes the host activity. On resume and on the
 * refresh menu item, refreshIfStale may log in again, and responseHandler re-applies
 * DisplayUtils.setupLayout to rootView when the reply arrives. rootView and self are set in
 * onCreateView, before any listener or callback can run.
 */
package app.contact.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.config.UiManager;
import app.session.SettingsManager;
import app.session.SettingsStore;
import app.ui.ThemedActivity;
import app.util.DialogUtils;
import app.util.DisplayUtils;
import app.util.PhoneUtils;

import com.brarotec.android.MainApplication;
import com.brarotec.android.R;
import com.brarotec.android.brarotec.BraroTecAPI;

public class AccountFragment extends BaseFragment implements DialogUtils.DialogResultListener {
    public static String TAG = "AccountFragment";
    public static String TABNAME = "Account Information";
    public int lastAction,pendingAction;
    public View rootView = null;

    public EditText nameField,countryField;

    /**
     * Re-runs the layout setup after a login reply; the getActivity() check skips it once the
     * fragment is detached, since setupLayout needs the activity.
     */
    public BraroTecAPI.ResponseCallback responseHandler=new BraroTecAPI.ResponseCallback(){
        @Override
        public void onResponse(final BraroTecAPI.Response response){
            if(getActivity()!=null){
                applyStyle();
            }
        }
    };

    /**
     * Does nothing when there is no BraroTecAPI instance; otherwise it logs in again only when
     * lastResponseDuration() exceeds 120000, so 120000 itself does not trigger a login but 120001
     * does.
     */
    private void refreshIfStale(){
        if(BraroTecAPI.getInstance()==null){
            return;
        }
        final long duration =BraroTecAPI.getInstance().lastResponseDuration();
        // Log in again if the last response is stale
        if(duration>120000){
            BraroTecAPI.getInstance().login(0, 0, responseHandler);
        }
    }
    private void applyStyle(){
        DisplayUtils.setupLayout(getActivity(),(ViewGroup)rootView);
    }
    /**
     * Set in onCreateView so the anonymous touch and click listeners can pass this fragment,
     * rather than themselves, as the DialogResultListener.
     */
    public AccountFragment self=null;

    public void saveAndFinish(){
        saveName();
        getActivity().finish();
    }
    /**
     * Sends the name only when an API instance exists and the text differs from
     * SettingsManager.getName(), so saving an unchanged name makes no request; no callback is
     * passed, so the result is not observed here.
     */
    public void saveName(){
        final String name=nameField.getText().toString();
        if(BraroTecAPI.getInstance()!=null&&!name.equals(SettingsManager.getName())){
            BraroTecAPI.getInstance().set_profile("name", name, null);
        }
    }
    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater){
        inflater.inflate(R.menu.refresh, menu);
    }
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState){
        self=this;
        final View mainview = inflater.inflate(R.layout.account, container, false);
        rootView = mainview;
        DisplayUtils.setupLayout(getActivity(),(ViewGroup)mainview);
        nameField=(EditText)mainview.findViewById(R.id.userinfo_name);
        final Button okButton=(Button)mainview.findViewById(R.id.buttonbar_ok);
        okButton.setText("Save");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                saveAndFinish();
            }
        });
        final View phoneField=mainview.findViewById(R.id.userinfo_phone);
        // Returning true consumes every touch event, so the view never runs its own touch handling
        // and acts only as a button that opens dialog 9 on touch-down; the country, credits and
        // bonus fields below work the same way.
        phoneField.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(final View v,final MotionEvent event){
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    DialogUtils.showDialogForResult(getActivity(), 9, self, true);
                }
                return true;
            }
        });
        countryField=(EditText)mainview.findViewById(R.id.country);
        // The default is written as the name followed by the code in parentheses, so a code of 44
        // shows as "(+44)" after the name; the picker callback writes the same format and stores
        // the choice with SettingsManager.setCountry.
        countryField.setText(PhoneUtils.getDefaultCountryName()+" (+"+PhoneUtils.getDefaultCountryCode()+")");
        countryField.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(final View v,final MotionEvent event){
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    UiManager.getInstance().showCountryPicker((ThemedActivity) getActivity(), new CountryPickerFragment.OnCountrySelectedListener() {
                        @Override
                        public void onCountrySelected(final String name, final String code) {
                            countryField.setText(name + " (+" + code + ")");
                            MainApplication.getDataStore();
                            SettingsManager.setCountry(name, code);
                        }
                    });
                }
                return true;
            }
        });
        final View creditsField=mainview.findViewById(R.id.userinfo_credits);
        creditsField.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(final View v,final MotionEvent event){
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    DialogUtils.showDialogForResult(getActivity(), 6, self, true);
                }
                return true;
            }
        });
        final View referbonusField=mainview.findViewById(R.id.userinfo_referbonus);
        referbonusField.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(final View v,final MotionEvent event){
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // A bonus below 0.1 opens dialog 7 and 0.1 or more opens dialog 8, so 0.05
                    // gives 7 and 0.1 gives 8; onDialogResult then sends 7 to the referral screen
                    // and 8 to the credits screen.
                    if(SettingsStore.userInfo.referbonus<0.1){
                        DialogUtils.showDialogForResult(getActivity(), 7, self, true);
                    }else {
                        DialogUtils.showDialogForResult(getActivity(), 8, self, true);
                    }
                }
                return true;
            }
        });
        final TextView logoutText=(TextView)mainview.findViewById(R.id.logout);
        logoutText.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View v){
                DialogUtils.showDialogForResult(getActivity(), 5,self,true );
            }
        });
        return mainview;
    }
    @Override
    public boolean onOptionsItemSelected(final MenuItem item){
        switch (item.getItemId()){
            case R.id.action_refresh:
                refreshIfStale();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
        // listener2 comes from BaseFragment; when it is set, this fragment announces itself
        // through showFragment on every resume, before the stale-login check.
        if(listener2!=null){
            listener2.showFragment(AccountFragment.this, AccountFragment.class, true);
        }
        refreshIfStale();
    }

    /**
     * Acts only when which is 1; any other button leaves the screen as it is. Dialog ids 6 and 8
     * open credits, 9 phone change, 7 referral and 5 logout, and every handled case finishes the
     * host activity.
     */
    @Override
    public void onDialogResult(final int dialog_id,final int which) {
        if ((6 == dialog_id||8==dialog_id) && 1 == which) {
                UiManager.getInstance().showCreditsPage(getActivity());
                getActivity().finish();
        }else if(9 == dialog_id && 1 == which) {
            UiManager.getInstance().showPhoneChange(getActivity());
            getActivity().finish();
        } else if(5 == dialog_id && which == 1){
            getActivity().finish();
                BraroTecAPI.getInstance().logout();
        } else if(7 == dialog_id && which == 1) {
            UiManager.getInstance().showReferral(getActivity());
            getActivity().finish();

        }
    }
}
