/*
 * Runs the in-call screen: it reads the number and contact from the launching intent, starts and
 * binds the call service, and shows call progress, billing and audio routing. Startup goes from
 * onCreate through startCallFlow, an optional overlay-permission detour that returns in
 * onActivityResult, then removeOverlay, which binds views, adds the DTMF keypad and, after network
 * and SIM checks, starts the service. When binding completes, connectToService either starts a new
 * call or adopts the service's existing one. Status arrives through the static callHandler, which
 * forwards to the static instance; onPause clears the service callbacks and onResume restores
 * them. Route buttons keep their on/off state in the view tag and are resynced from AudioManager
 * by updateRouteButtons after each change.
 */
package com.brarotec.android.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.config.UiManager;
import app.audio.CallStatusCodes;
import app.callaudio.BluetoothHeadsetReceiver;
import app.contacts.ContactsManager;
import app.contact.dialog.DialerFragment;
import app.session.SettingsManager;
import app.ui.HardwareAwareActivity;
import app.util.DialogUtils;
import app.util.NetworkUtils;
import app.util.PhoneUtils;
import app.util.ServiceUtils;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brarotec.android.MainApplication;
import com.brarotec.android.R;
import com.brarotec.android.brarotec.BraroTecAPI;
import com.brarotec.android.voip.CallService;

public class CallActivity extends HardwareAwareActivity implements BluetoothHeadsetReceiver.HeadsetStateListener, DialogUtils.DialogResultListener, DialerFragment.DialerListener {
    public static String TAG = "CallActivity";
    /**
     * Values for routeMode, which starts at ROUTE_NONE; routeToBluetooth sets ROUTE_BLUETOOTH and
     * routeToHeadset sets ROUTE_HEADSET.
     */
    public final static int ROUTE_NONE = 0;
    public final static int ROUTE_SPEAKER = 1;
    public final static int ROUTE_HEADSET = 2;
    public final static int ROUTE_BLUETOOTH = 3;

    /**
     * Values for routeState, which routeToDefault reads before reconnecting Bluetooth.
     */
    public final static int STATE_IDLE = 0;
    public final static int STATE_ACTIVE = 1;
    public final static int STATE_HELD = 2;

    /**
     * routeToDefault reconnects Bluetooth only in STATE_ACTIVE. Turning Bluetooth off by hand sets
     * STATE_HELD so it stays off until it is turned on again or a new call starts. The field is
     * static, so it outlives this screen.
     */
    public static int routeState = STATE_ACTIVE;
    public static int routeMode = 0;
    /**
     * Incremented in onStart and decremented in onStop, so isCallActive is true while any call
     * screen is started, including during recreation when two may overlap.
     */
    public static int activeCount = 0;

    /**
     * Set by both the constructor and onCreate, and cleared in onDestroy; callHandler and
     * addOverlay reach the screen only through it.
     */
    public static CallActivity instance = null;
    /**
     * Drawable alphas on the 0 to 255 scale: dimmedAlpha for an off button, dimAlpha for a partial
     * level, fullAlpha for an on button.
     */
    public final int dimmedAlpha = 127;
    public final int dimAlpha = 200;
    public final int fullAlpha = 255;

    @Bind(R.id.dialer)
    public ImageButton mDialer;

    @Bind(R.id.bluetooth)
    public ImageButton mBluetooth;

    @Bind(R.id.speaker)
    public ImageButton mSpeaker;

    @Bind(R.id.headset)
    public ImageButton mHeadset;

    @Bind(R.id.mute)
    public ImageButton mMute;

    @Bind(R.id.audioprocessing)
    public ImageButton mAudioProcessing;

    @Bind(R.id.name)
    public TextView mNameView;

    @Bind(R.id.number)
    public TextView mNumberView;

    @Bind(R.id.type)
    public TextView mTypeView;

    @Bind(R.id.country)
    public TextView mCountryView;

    @Bind(R.id.status)
    public Chronometer mStatusView;

    @Bind(R.id.numberLayout)
    public View mNumberLayout;

    @Bind(R.id.dtmfframe)
    public View mDtmfFrame;

    @Bind(R.id.endcall)
    public FloatingActionButton mEndCall;

    /**
     * Replaced by the CallState the service returns when connectToService finds a call already in
     * progress.
     */
    public CallService.CallState callInfo = new CallService.CallState();
    public Toast toast = null;

    /**
     * Static so the service can post to one fixed handler; since it forwards through instance,
     * messages that arrive while no screen exists are dropped.
     */
    public static final Handler callHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Missing bundle keys read as 0 or 0L, so a message without a type is treated as type
            // 0.
            Bundle data = msg.getData();
            int type = data.getInt("type");
            int subtype = data.getInt("subtype");
            long data1 = data.getLong("data1");
            long data2 = data.getLong("data2");
            long data3 = data.getLong("data3");
            // type 0 carries a call status update
            if (type == 0 && instance != null)
                instance.onCallStatus(subtype, data1, data2, data3);
        }
    };

    /**
     * Set before the bind attempt and also when the service is found already running; only
     * stopCallService clears it.
     */
    public boolean serviceBound = false;
    public boolean dialerVisible = false;
    public long callDuration = 0;
    public boolean freeCall = false;
    /**
     * Set in removeOverlay right before the views are bound; onResume does nothing while it is
     * false.
     */
    public boolean hasIntent = false;
    /**
     * -1 lies outside the 0..3 range computed in onCallStatus, so the first status report always
     * sets the audio-processing button.
     */
    public int audioProcessState = -1;
    /**
     * Last status passed to onCallStatus; onResume replays callInfo.status when it differs,
     * covering updates missed while callbacks were cleared.
     */
    public int lastCallStatus = -1;

    public CallService service = null;
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // cast the binder to reach the running call service
            CallService.LocalBinder b = (CallService.LocalBinder) binder;
            CallActivity.this.service = b.getService();
            // Runs only after binding succeeds, so service is non-null inside connectToService on
            // this path.
            connectToService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Unbinding and nulling the field here means onDestroy and stopCallService skip a
            // second unbind.
            if (serviceConnection != null)
                unbindService(serviceConnection);
            CallActivity.this.serviceConnection = null;
            CallActivity.this.service = null;
        }
    };

    public CallActivity() {
        instance = this;
    }

    public static boolean isCallActive() {
        return activeCount > 0;
    }

    /**
     * Returns the current screen, or null before one is created or after onDestroy.
     */
    public static CallActivity addOverlay() {
        return instance;
    }

    /**
     * Main setup step, reached directly on older platforms, after the overlay check on M and
     * later, and from onActivityResult. Without an intent or extras there is no number to call, so
     * the screen closes at once.
     */
    public void removeOverlay() {
        if (getIntent() == null) {
            finish();
            return;
        }
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }

        hasIntent = true;
        callInfo.number = extras.getString("number");
        callInfo.displayName = extras.getString("name");
        // Absent extras default to type -1, id 0 and rawid -1; loadCallInfo overwrites all of them
        // when the number matches a contact.
        callInfo.phoneType = extras.getInt("type", -1);
        callInfo.contactId = extras.getLong("id", 0);
        callInfo.rawContactId = extras.getLong("rawid", -1);

        // Runs before the views exist; its false result for a missing number is ignored here, and
        // connectToService checks it again when the service has no existing call.
        loadCallInfo();
        setContentView(R.layout.activity_call);
        // Fills the @Bind fields; every view access later in this method and in onResume depends
        // on it.
        ButterKnife.bind(this);

        // dim all buttons
        mAudioProcessing.getDrawable().mutate().setAlpha(127);
        // Every button starts untagged, meaning off; mutate keeps the alpha change from reaching
        // other views that share the same drawable.
        mHeadset.getDrawable().mutate().setAlpha(127);
        mDialer.getDrawable().mutate().setAlpha(127);
        mBluetooth.getDrawable().mutate().setAlpha(127);
        mSpeaker.getDrawable().mutate().setAlpha(127);
        mMute.getDrawable().mutate().setAlpha(127);

        // check whether the service is already running
        if (!ServiceUtils.isServiceRunning(CallService.class.getName(), MainApplication.getAppContext())) {
            // A running service means a call can be rejoined, and its details arrive later through
            // connectToService; otherwise the intent data is shown now.
            showCallInfo();
        } else {
            this.serviceBound = true;
        }

        // The keypad fragment goes into dtmfframe, which showDialer shows or hides;
        // commitAllowingStateLoss lets this also run from onActivityResult without a state-loss
        // exception.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putInt("displayPercent", 100);
        bundle.putBoolean("toolbar", false);
        bundle.putBoolean("dtmfDialer", true);
        Fragment f = new DialerFragment();
        f.setArguments(bundle);
        ft.replace(R.id.dtmfframe, f);
        ft.commitAllowingStateLoss();

        // let's check network and SIM
        if (!NetworkUtils.isNetworkAvailable(this)) {
            DialogUtils.showDialog(this, DialogUtils.DIALOG_NO_NETWORK, this, true);
        } else if (!NetworkUtils.isSimReady(this)) {
            DialogUtils.showDialog(this, DialogUtils.DIALOG_SIM_NOT_READY, this, true);
        } else {
            startCallService();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;

        startCallFlow();

        return;
    }

    @Override
    public void onPause() {
        super.onPause();

        // don't refresh
        if (service != null) {
            // Stops the service from posting status to this screen in the background; onResume
            // registers again and catches up.
            service.setActivityCallbacks(null, null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        activeCount++;
    }

    @Override
    public void onStop() {
        super.onStop();
        activeCount--;
    }

    /**
     * Reconnects the screen to the service after onPause. It returns early until removeOverlay has
     * set hasIntent, because views are bound only there and the route buttons would still be null.
     */
    @Override
    public void onResume() {
        super.onResume();

        // window might not be ready
        if (!hasIntent) return;

        // service stays null until binding completes, and connectToService then registers the
        // callbacks itself.
        if (service != null) {
            service.setActivityCallbacks(callHandler, this);
            showCallInfo();
            if (callInfo.status != lastCallStatus) {
                onCallStatus(callInfo.status, callInfo.statusData, 0, 0);
            }
        }

        // Runs even without a service; with no audioManager yet all three route buttons are set
        // off.
        updateRouteButtons();
    }

    @Override
    public void onDestroy() {
        instance = null;
        if (serviceConnection != null) {
            // unbindService throws IllegalArgumentException when the connection was never bound,
            // as when a network or SIM dialog stopped setup before startCallService.
            try {
                unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
            }
        }
        // A hang-up toast is shown for LENGTH_LONG and could otherwise stay on screen after this
        // activity closes.
        if (toast != null)
            toast.cancel();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the keypad, because showDialer toggles it.
        if (dialerVisible) {
            showDialer();
            return;
        }
        // Sends the task to the background instead of finishing, so the screen and the call it
        // shows stay alive.
        moveTaskToBack(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Reached when the overlay permission screen returns, whatever the user chose; setup
        // continues without checking the grant or the request code.
        removeOverlay();
    }

    @OnClick(R.id.endcall)
    public void endCall() {
        hangUp();
    }

    /**
     * When the service accepts the hang-up, the screen stays open with a toast until the end
     * status arrives in onCallStatus; when it refuses, or no service is bound, the screen closes
     * at once.
     */
    private void hangUp() {

        if (service != null) {
            String msg;
            if (service.hangUp()) {
                msg = callInfo.connected ? "Waiting for the billing information" : "Ending call, please wait!";
            } else {
                finish();
                return;
            }
            try {
                // Kept in a field so onDestroy can cancel it.
                toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                toast.show();
            } catch (Exception e) {

            }
        } else finish();

    }

    private void resetAudioRoute(boolean on) {
    }

    private void startCallFlow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            createOverlayView();
        } else {
            removeOverlay();
        }
    }

    /**
     * Starting the service before binding keeps it running after this screen unbinds, so the call
     * can outlive the activity; exceptions are swallowed, leaving serviceBound true with no
     * connection.
     */
    private void bindCallService() {
        serviceBound = true;

        Intent intent = new Intent(this, CallService.class);
        try {
            MainApplication.getAppContext().startService(intent);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
        }
    }

    private void startCallService() {
        bindCallService();
    }

    /**
     * Nulling serviceConnection makes onDestroy skip unbinding; the service is then stopped
     * outright.
     */
    private void stopCallService() {
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }

        serviceConnection = null;
        service = null;
        serviceBound = false;

        try {
            Intent intent = new Intent(this, CallService.class);
            MainApplication.getAppContext().stopService(intent);
        } catch (Exception e) {

        }

    }

    @OnClick(R.id.audioprocessing)
    public void enableAudioProcess() {
    }

    @OnClick(R.id.dialer)
    public void showDialer() {
        // The toggled tag state of mDialer decides whether the keypad is shown.
        dialerVisible = toggleButton(mDialer);
        if (dialerVisible) {
            mDtmfFrame.setVisibility(View.VISIBLE);
            // Raises the keypad above sibling views so it covers the call details.
            mDtmfFrame.bringToFront();
        } else {
            mDtmfFrame.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.mute)
    public void mute() {
        // The new tag state becomes the flag: on passes 1, off passes 0 to the native mute call.
        boolean muteFlag = toggleButton(mMute);
        BraroTecAPI.getInstance().getJNI().mute(muteFlag ? 1 : 0);
    }

    @OnClick(R.id.bluetooth)
    public void routeToBluetooth() {
        // Does nothing without an audio router, as before connectToService adopts a call state
        // that has one.
        if (callInfo != null && callInfo.audioRouter != null) {
            boolean wasOn = isButtonTagged(mBluetooth);
            // Auto-connect follows the new state: off when the button was on, on when it was off.
            callInfo.audioRouter.setAutoConnect(!wasOn);
            if (wasOn) {
                // With STATE_HELD, routeToDefault below turns SCO off instead of reconnecting.
                routeState = STATE_HELD;
                routeToDefault();
                updateRouteButtons();
                return;
            }
            // force shows a toast when no headset is connected; routeState and routeMode are still
            // set to Bluetooth in that case.
            setBluetoothRoute(true, true);
            routeState = STATE_ACTIVE;
            routeMode = ROUTE_BLUETOOTH;
            updateRouteButtons();
            return;
        }
    }

    @OnClick(R.id.speaker)
    public void routeTospeaker() {
        boolean on = toggleButton(mSpeaker);
        if (on) {
            setBluetooth(false);
            setSpeakerphone(on);
        } else {
            // Turning the speaker off goes back to Bluetooth when routeState is STATE_ACTIVE and a
            // headset is connected; otherwise SCO stays off.
            routeToDefault();
        }
        // Resyncs all three buttons from the real audio state, overriding the toggle when the
        // change did not take effect.
        updateRouteButtons();
    }

    @OnClick(R.id.headset)
    public void routeToHeadset() {
        // When the headset button is already on, a press switches to default routing only if a
        // Bluetooth headset is connected; otherwise only routeMode changes.
        boolean on = isButtonTagged(mHeadset);
        if (on) {
            routeMode = ROUTE_HEADSET;
            if (callInfo.audioRouter.isHeadsetConnected()) {
                routeToDefault();
                updateRouteButtons();
                return;
            }
            return;
        }
        // Turning it on clears SCO and speakerphone so neither overrides the wired route, then
        // marks the button on.
        setBluetooth(false);
        if (callInfo.audioManager.isSpeakerphoneOn()) {
            callInfo.audioManager.setSpeakerphoneOn(false);
        }
        routeMode = ROUTE_HEADSET;
        toggleButton(mHeadset);
        updateRouteButtons();
    }

    /**
     * Maps a level to a button state: 0 or below is off; 1 up to maxLevel-1 is on at dimAlpha;
     * maxLevel and above is on at fullAlpha. With maxLevel 3, level 2 asks for 200 and level 3 for
     * 255. The alpha takes effect only when the on/off state flips, because setButtonStateAlpha
     * leaves the button unchanged otherwise.
     */
    private boolean setButtonAlphaForLevel(ImageButton btn, int newLevel, int maxLevel) {
        int newAlpha;
        boolean newState;
        if (newLevel > 0) {
            newState = true;
            if (newLevel < maxLevel) {
                newAlpha = dimAlpha;
            } else {
                newAlpha = fullAlpha;
            }
        } else {
            newAlpha = fullAlpha;
            newState = false;
        }
        return setButtonStateAlpha(btn, newState, newAlpha);
    }

    private boolean setButtonState(ImageButton btn, boolean state) {
        return setButtonStateAlpha(btn, state, fullAlpha);
    }

    /**
     * Changes the button only when its tagged state differs from the requested one, so repeated
     * calls are harmless; returns the resulting state.
     */
    private boolean setButtonStateAlpha(ImageButton btn, boolean state, int alpha) {
        boolean cur_state = false;
        if (btn.getTag() != null) {
            cur_state = true;
        }
        if (cur_state != state) {
            state = toggleButtonAlpha(btn, alpha);
        } else {
            state = cur_state;
        }
        return state;
    }

    private boolean isButtonTagged(ImageButton btn) {
        if (btn.getTag() != null) {
            return true;
        }
        return false;
    }

    private boolean toggleButton(ImageButton btn) {
        return toggleButtonAlpha(btn, fullAlpha);
    }

    /**
     * The tag is the on/off flag: non-null means on. Turning on applies the given alpha; turning
     * off always applies dimmedAlpha.
     */
    private boolean toggleButtonAlpha(ImageButton btn, int alpha) {
        if (btn.getTag() == null) {
            btn.setTag(btn);
            btn.getDrawable().mutate().setAlpha(alpha);
            // Invalidating the drawable makes the new alpha show without waiting for another
            // redraw.
            btn.invalidateDrawable(btn.getDrawable());
            return true;
        }

        btn.setTag(null);
        btn.getDrawable().mutate().setAlpha(dimmedAlpha);
        btn.invalidateDrawable(btn.getDrawable());
        return false;
    }

    /**
     * AudioManager exceptions are swallowed, so the button still ends up showing the requested
     * state.
     */
    private void setSpeakerphone(boolean on) {
        try {
            // The voice-call stream is soloed while the speaker is off and released when it is
            // turned on.
            callInfo.audioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, !on);
        } catch (Exception e) {
        }

        try {
            // Skips the call when the speakerphone already matches.
            if (on != callInfo.audioManager.isSpeakerphoneOn()) {
                callInfo.audioManager.setSpeakerphoneOn(on);
            }
        } catch (Exception e) {
        }

        setButtonState(mSpeaker, on);
    }

    private void setBluetooth(boolean on) {
        setBluetoothRoute(on, false);
    }

    /**
     * force only controls the missing-headset toast. Turning on with no connected headset returns
     * before the button update, so the button keeps its previous state.
     */
    private void setBluetoothRoute(boolean on, boolean force) {
        // make sure call has bluetooth support
        try {
            if (on == false) {
                if (callInfo.audioRouter.isScoOn()) {
                    // disconnect from bluetooth
                    callInfo.audioManager.setBluetoothScoOn(false);
                    callInfo.audioManager.stopBluetoothSco();
                }
            } else {
                if (!callInfo.audioRouter.isHeadsetConnected()) {
                    if (force) {
                        Toast.makeText(this,
                                "No Bluetooth Headset detected",
                                Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                // connect to bluetooth
                if (callInfo.audioRouter.isScoOn() == false) {
                    // SCO is started only when not already on, so a second start request is not
                    // sent.
                    callInfo.audioManager.startBluetoothSco();
                    callInfo.audioManager.setBluetoothScoOn(true);
                }
            }
        } catch (Exception e) {
        }

        // Also reached after a caught exception, so the button shows the requested state rather
        // than the confirmed one.
        setButtonState(mBluetooth, on);
    }

    /**
     * Needs the given screen's service to be bound, because connectToService reads it without a
     * null check.
     */
    public static void connectCall(CallActivity handler) {
        handler.connectToService();
    }

    /**
     * Runs once the service is bound. A non-null CallState from the service is adopted as the
     * current call; null means this screen starts a new one. Both paths then set up the audio
     * manager, register for status callbacks and resync the route buttons.
     */
    private void connectToService() {
        boolean rc;
        boolean firstTime = false;

        // get call info
        CallService.CallState service_call_info = service.getCallState();
        if (service_call_info != null) {
            callInfo = service_call_info;
            // For an adopted call, a 0 result from the native hangup(1) call ends everything:
            // service hang-up, service stop and screen close.
            if (BraroTecAPI.getInstance().getJNI().hangup(1) == 0) {
                service.hangUp();
                stopCallService();
                finish();
                return;
            }
        }

        // if first call
        if (service_call_info == null) {
            firstTime = true;
        }

        // check to see if first time we are running
        if (firstTime) {
            // Fails only when callInfo or its number is null; the just-started service is then
            // stopped again.
            rc = loadCallInfo();
            if (!rc) {
                service.hangUp();
                stopCallService();
                finish();
                return;
            }

            // add to recents
            if (BraroTecAPI.getInstance() == null) {
                return;
            }
            // The recent entry stores the number with a leading plus, the same form showCallInfo
            // displays.
            BraroTecAPI.getInstance().addRecent(this.callInfo.displayName, "+" + this.callInfo.normalizedNumber, this.callInfo.phoneType, true);
        } else {
            // show call info - show existing window
            showCallInfo();
        }

        // get audio manager
        if (callInfo.audioManager == null) {
            callInfo.audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
            // Hardware volume keys on this screen then adjust the voice-call stream.
            this.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        }

        // set activity handle - gets state change callbacks
        if (firstTime) {
            // A new call resets routeState, so Bluetooth auto-routing works again after a previous
            // call held it off.
            routeState = STATE_ACTIVE;
            service.startCall(callInfo, callHandler, this);
        } else {
            service.setActivityCallbacks(callHandler, this);
        }

        updateRouteButtons();
    }

    /**
     * Fills the display fields of callInfo from its number: contact data overrides intent extras,
     * test numbers get fixed values, and other numbers are normalised and parsed for country and
     * type label. Returns false only when there is no number.
     */
    private boolean loadCallInfo() {
        // load contact information
        if (callInfo == null || callInfo.number == null)
            return false;

        ContactsManager.ContactRecord contact = ContactsManager.findContactBySuffix(callInfo.number);
        // check to see if number is test call
        callInfo.testCall = SettingsManager.isTestCallNumber(callInfo.number);
        if (contact != null) {
            // On a match the contact's own stored number replaces the one passed in.
            callInfo.number = contact.number;
            callInfo.displayName = contact.displayName;
            callInfo.phoneType = contact.type;
            callInfo.contactId = contact.dataId;
            callInfo.rawContactId = contact.rawContactId;
        } else if (callInfo.testCall) {
            callInfo.displayName = "Callora Test Call";
            callInfo.contactId = -1;
            callInfo.rawContactId = -1;
            callInfo.phoneType = -1;
        }

        // generate number info
        if (callInfo.testCall) {
            callInfo.country = "Callora";
            callInfo.normalizedNumber = "1000555";
            callInfo.numericNumber = 1000555;
            callInfo.typeLabel = "Test Number";
        } else {
            PhoneUtils.PhoneInfo number_info = PhoneUtils.parseNumberInfo(PhoneUtils.normalizeNumber(callInfo.number));
            callInfo.country = number_info.countryName;
            callInfo.normalizedNumber = PhoneUtils.normalizeNumber(callInfo.number);
            callInfo.numericNumber = PhoneUtils.parseLongNumber(callInfo.number);
            // getTypeLabel turns phoneType into a label from the platform resources; the "Other"
            // text is passed as the label for a custom type.
            CharSequence csq = ContactsContract.CommonDataKinds.Phone.getTypeLabel(this.getResources(), callInfo.phoneType, "Other");
            callInfo.typeLabel = csq.toString();
        }

        return true;
    }

    private void showCallInfo() {
        // Without a display name the number takes the name slot and the separate number row is
        // hidden.
        if (!TextUtils.isEmpty(callInfo.displayName)) {
            mNameView.setText(callInfo.displayName);
            mNumberView.setText("+" + callInfo.normalizedNumber);
            mTypeView.setText(callInfo.typeLabel);
        } else {
            mNameView.setText("+" + callInfo.normalizedNumber);
            mNumberLayout.setVisibility(View.GONE);
        }

        // timer or status update
        if (callInfo.elapsedStart > 0 && callInfo.connected) {
            mStatusView
                    .setFormat(null);
            mStatusView.setText("");
            // Chronometer counts from an elapsedRealtime base, so elapsedStart must use that
            // clock. setFormat(null) restores the default mm:ss display.
            mStatusView.setBase(callInfo.elapsedStart);
            mStatusView.start();
        } else {
            if (!TextUtils.isEmpty(callInfo.statusText)) {
                mStatusView.setText(callInfo.statusText);
            }
        }

        // hide the number for test calls
        if (callInfo.testCall) {
            // INVISIBLE keeps the row's space, so the layout does not shift for test calls.
            mNumberView.setVisibility(View.INVISIBLE);
        }

        // show the country
        mCountryView.setText(callInfo.country);
    }

    /**
     * Asks for the draw-over-other-apps permission only once: markFirstCallDone runs before the
     * settings screen opens, so later calls skip the prompt even if it was refused. After the
     * prompt, setup continues in onActivityResult; otherwise removeOverlay runs now.
     */
    public void createOverlayView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (SettingsManager.isFirstCall() && !Settings.canDrawOverlays(this)) {
                SettingsManager.markFirstCallDone();
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 111);
                return;
            }
            removeOverlay();
        }
    }

    /**
     * Derives the three button states from AudioManager in priority order: speaker, then a wired
     * headset when SCO is off, then Bluetooth SCO, so at most one is lit. Example: with
     * speakerphone on and SCO also on, only the speaker button lights.
     */
    private void updateRouteButtons() {
        boolean speakerOn = false;
        boolean btOn = false;
        boolean headSetOn = false;
        if (callInfo != null && callInfo.audioManager != null) {
            if (callInfo.audioManager.isSpeakerphoneOn()) {
                speakerOn = true;
            } else if (callInfo.audioRouter == null || !callInfo.audioRouter.isScoOn()) {
                if (callInfo.audioManager.isWiredHeadsetOn()) {
                    headSetOn = true;
                }
            } else if (callInfo.audioRouter.isScoOn()) {
                btOn = true;
            }
        }
        setButtonState(mSpeaker, speakerOn);
        setButtonState(mBluetooth, btOn);
        setButtonState(mHeadset, headSetOn);
    }

    @Override
    public void onStateChanged(boolean connected, boolean state) {
        // The headset button is shown only while a wired headset is plugged in; INVISIBLE keeps
        // its place in the layout.
        if (callInfo.audioManager.isWiredHeadsetOn()) {
            mHeadset.setVisibility(View.VISIBLE);
        } else {
            mHeadset.setVisibility(View.INVISIBLE);
        }
        updateRouteButtons();
    }

    private void routeToDefault() {
        setSpeakerphone(false);
        // Bluetooth is reconnected only while routeState is STATE_ACTIVE and a headset is
        // connected; otherwise SCO is turned off.
        if (STATE_ACTIVE == routeState && callInfo.audioRouter != null && callInfo.audioRouter.isHeadsetConnected()) {
            setBluetooth(true);
        } else {
            setBluetooth(false);
        }
    }

    /**
     * The dialog types handled here close the screen, except the SIM dialog with response 1, which
     * retries starting the service. Any other type does nothing unless the response is 3.
     */
    @Override
    public void onDialogResult(int dialogType, int response) {
        // dialog cancelled
        if (response == 3) {
            finish();
            return;
        }

        // call ended dialog
        if (10 == dialogType) {
            finish();
            // A long call is a free call of at least 60 seconds or any call of at least 300; for
            // example a free 90-second call counts and a paid 90-second one does not.
            if ((freeCall && callDuration >= 60) || callDuration >= 300) {
                SettingsManager.incrementLongCalls();
                SettingsManager.saveSettings();
                UiManager.getInstance().checkNetworkAndPrompt(MainActivity.getInstance(), false);
            }
            return;
        }

        // SIM check dialog
        if (DialogUtils.DIALOG_SIM_NOT_READY == dialogType) {
            // Response 1 retries starting the service without closing the screen.
            if (response == 1) {
                startCallService();
                return;
            } else {
                BraroTecAPI.getInstance().callback(callInfo.numericNumber, null);
                finish();
                return;
            }
        }

        // network check dialog
        if (DialogUtils.DIALOG_NO_NETWORK == dialogType) {
            finish();
            return;
        }

        if (DialogUtils.DIALOG_CALL_NETWORK_ERROR == dialogType) {
            // Any response other than 1 triggers the callback request for this number before the
            // screen closes.
            if (response != 1) {
                BraroTecAPI.getInstance().callback(callInfo.numericNumber, null);
            }
            finish();
            return;
        }

        if (2 == dialogType) {
            // With response 1 the main screen opens before this one closes.
            if (response == 1) {
                UiManager.getInstance().showMainScreen(this);
            }
            finish();
        }

    }

    @Override
    public void onDigitsChanged(String number, int key) {
        // special handling for DTMF
        if (key >= 0) {
            callInfo.dtmfNumber = number;
            BraroTecAPI.getInstance().getJNI().dtmf(key);
        }
    }

    /**
     * Status entry point from callHandler and onResume; codes above 127 are rejected with false.
     * Bits 16 and 17 of data3 carry a 0..3 audio-processing level. For CALL_ENDED, data1 packs the
     * seconds in its low 16 bits and the cost in ten-thousandths of a dollar above them.
     */
    public boolean onCallStatus(int slr, long data1, long data2, long data3) {
        if (slr > 127)
            return false;

        // update audio processing
        int value = (int) (data3 >> 16) & 3;
        if (value != audioProcessState) {
            // update values
            setButtonAlphaForLevel(mAudioProcessing, value, 3);
            audioProcessState = value;
        }

        lastCallStatus = slr;

        String statusMessage = CallStatusCodes.describeStatus(slr);
        // Before the call connects, every described status replaces the text; after that only
        // CALL_ENDED does, so the running timer is not overwritten.
        if ((!callInfo.connected || slr == CallStatusCodes.CALL_ENDED) && !TextUtils.isEmpty(statusMessage)) {
            mStatusView.setText(statusMessage);
        }

        if (CallStatusCodes.STATUS_PROCESSING == slr) {
            String status = "Audio Processing: " + data1;
        } else if (CallStatusCodes.STATUS_ANSWER == slr) {
            // call started - reset timer
            mStatusView.setText("");
            mStatusView.setFormat(null);
            mStatusView.setBase(callInfo.elapsedStart);
            mStatusView.start();
            // Records the time the call was answered.
            BraroTecAPI.getInstance().updateCallPlacedTime();
        } else if (slr >= CallStatusCodes.CALL_ENDED) {
            // call ended or failed
            mStatusView.stop();
            mDtmfFrame.setVisibility(View.GONE);

            // close right away when no billing info arrived
            boolean closeNow = false;
            if (slr == CallStatusCodes.CALL_ENDED) {
                // Without billing data (data1 <= 0) the screen closes immediately.
                if (data1 <= 0) {
                    closeNow = true;
                } else {
                    // extract duration and cost
                    long min = (data1 & 0xffff);
                    // Example: data1 = (25000 << 16) | 125 gives min = 125 and cost = 25000, shown
                    // as 2.500; 125 is over 60, so the text is "2 min 5 sec".
                    long cost = (data1 >> 16);
                    String costStr = String.format("%.3f", (double) cost / 10000.0);

                    // format the duration
                    String length_text = min + " seconds";
                    callDuration = min;
                    // The thresholds are strict: exactly 60 prints "60 seconds", exactly 3600
                    // prints "60 min 0 sec", and 3725 gives "1 hour 2 min 5 sec".
                    if (min > 3600) {
                        long hours = min / 3600;
                        length_text = hours + " hour " + ((min - (hours * 3600)) / 60)
                                + " min " + (min % 60) + " sec";
                    } else if (min > 60) {
                        length_text = (min / 60) + " min " + (min % 60) + " sec";
                    }
                    mStatusView.setText(length_text);

                    String msg = "Your last call duration was " + length_text
                            + " and you were charged $" + costStr;

                    if (0 == cost) {
                        // freeCall lowers the long-call threshold in onDialogResult to 60 seconds.
                        freeCall = true;
                        msg = "This call was free, hope you enjoyed it.";
                    }

                    // Type 10 sends the dismissal to the call-ended branch of onDialogResult.
                    DialogUtils.showMessageDialog(this,
                            "Call Ended", msg, null, null, 10, this, true);
                }
            }

            if (slr == CallStatusCodes.NETWORK_ERROR) {
                DialogUtils.showDialog(this, DialogUtils.DIALOG_CALL_NETWORK_ERROR, this, true);
            } else if (slr == CallStatusCodes.NO_CREDITS) {
                DialogUtils.showDialog(this, DialogUtils.DIALOG_CALL_NO_CREDITS, this, true);
            }

            // Otherwise the screen closes itself 10 seconds later, whether or not a dialog was
            // answered.
            if (closeNow) {
                this.finish();
            } else {
                // close after timer
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    public void run() {
                        CallActivity.this.finish();
                    }
                }, 10000);
            }
        }

        return true;
    }
}
