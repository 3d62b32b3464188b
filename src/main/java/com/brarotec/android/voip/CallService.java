/*
 * Runs one outbound call at a time as a bindable service and shows a draggable floating indicator
 * while it lasts. A bound activity passes a CallState to startCall. startCall registers phone,
 * network, proximity and headset listeners, takes audio focus, installs the static callbackHandler
 * and then asks the native layer to dial. Native events enter through the static onJniCallback and
 * are posted to that handler, which passes them to handleCallEvent. handleCallEvent updates the
 * CallState and the indicator's chronometer and forwards each event to the activity's handler.
 * Terminal events, hangUp when the native hangup returns 0, an indicator click with no call, and
 * onDestroy all end in tearDown, which runs once, releases everything, logs the call and stops the
 * service.
 */
package com.brarotec.android.voip;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;

import app.util.Logger;
import app.callaudio.CallStateListener;
import app.callaudio.BluetoothHeadsetReceiver;
import app.callaudio.ProximitySensorReceiver;
import app.util.DeviceUtils;
import app.util.NetworkUtils;
import app.client.core.util.AudioUtils;
import app.contacts.ContactsManager;
import app.audio.CallStatusCodes;

import com.brarotec.android.MainApplication;
import com.brarotec.android.R;
import com.brarotec.android.activities.CallActivity;
import com.brarotec.android.brarotec.BraroTecAPI;

public class CallService extends Service implements CallStateListener.CallStateCallback,
        ProximitySensorReceiver.ProximityListener, AudioManager.OnAudioFocusChangeListener {

    public static final String TAG = "CallService";

    public View indicatorView = null;
    public Chronometer statusChronometer = null;
    public WindowManager windowManager;
    public android.view.WindowManager.LayoutParams layoutParams;
    public LayoutInflater layoutInflater;
    public ImageView indicatorImage;
    public Handler uiHandler = null;
    public CallState callState = null;
    public Bundle extras = new Bundle();
    /**
     * Set by tearDown and never cleared. Afterwards startCall returns null, setActivityCallbacks
     * does nothing and hangUp returns false.
     */
    public boolean ended = false;
    /**
     * Applied with setMode when a call starts.
     */
    public final int audioMode = DeviceUtils.getDisplayType();
    /**
     * Static so that onJniCallback can reach it. It is non-null only from when startCall installs
     * it until tearDown clears it, and native events arriving outside that window are dropped.
     */
    public static Handler callbackHandler;
    /**
     * Passed as the stream type to requestAudioFocus in startCall.
     */
    public final int audioStreamType = DeviceUtils.getOrientationFlag(false);

    public static WindowManager getWindowManager(CallService c) {
        return c.windowManager;
    }

    public CallState getCallState() {
        return callState;
    }

    /**
     * Stub function for interface
     */
    @Override
    public void onProximityChanged(boolean near) {
    }

    /**
     * Returns false when the call has already ended, or when the native hangup returns 0, in which
     * case the service tears down without hanging up again. Returns true when the native hangup
     * returns non-zero, leaving all state untouched.
     */
    public boolean hangUp() {
        if (ended)
            return false;

        if (BraroTecAPI.getInstance().getJNI().hangup(0) == 0) {
            tearDown(false);
            return false;
        }
        return true;
    }

    /**
     * Data for one call, filled in by the caller of startCall. number, numericNumber and a
     * non-null audioManager must be set beforehand, because startCall and tearDown use them.
     * handleCallEvent rewrites the status and timer fields as events arrive, and tearDown reads
     * number, wallClockStart and resultCode to log the call.
     */
    public static class CallState {
        public String displayName = null;
        public String number = null;
        public String countryCode = null;
        public String callerName = null;
        public String callbackNumber = null;
        public String country = null;
        public String normalizedNumber = null;
        public String typeLabel = null;
        public String dtmfNumber = null;
        public int phoneType = -1;
        public long contactId = 0;
        public long rawContactId = -1;
        public long numericNumber = 0;
        public boolean testCall = false;

        public long callId = 0;
        public int reason = -1;

        public long lastEventTime = -1;
        public long lastTimestamp = -1;
        public boolean onHold = false;
        public boolean connected = false;
        public long elapsedStart = 0;      // Beginning timestamp for elapsedRealtime() based timer
        public long wallClockStart = 0;    // Beginning timestamp for currentTimeMillis() based timer

        // Results
        public long resultCode = 0;
        /**
         * Stays "0.0", and resultCode stays 0, unless a CALL_ENDED event arrives with a positive
         * data1.
         */
        public String rateText = "0.0";

        // General status
        public int status = -1;
        public long statusData = -1;
        /**
         * Shown until the first event replaces it with the text from
         * CallStatusCodes.describeStatus.
         */
        public String statusText = "Dialing";
        public String extraInfo = "";

        public AudioManager audioManager = null;
        /**
         * Created by startCall; tearDown releases it and detaches its listener.
         */
        public BluetoothHeadsetReceiver audioRouter = null;
    }

    /**
     * Lets a client in the same process reach the service instance directly after binding.
     */
    public class LocalBinder extends Binder {
        public CallService getService() { return  CallService.this; }
    }

    public final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        // Every phone call state callback hangs up, whatever state or number is reported.
        hangUp();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The overlay is built at creation, before any call starts; setActivityCallbacks later
        // decides whether it is visible.
        showIndicator();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Passing true makes tearDown also hang up the native call, since the service can be
        // destroyed mid-call. If teardown already ran, this does nothing.
        tearDown(true);

        if (indicatorView != null)
        {
            // removeView throws if the view was never attached, for example when addView failed,
            // so any error is ignored.
            try {
                windowManager.removeView(indicatorView);
            } catch (Exception ignored) {}
        }
    }

    public static void stopCall(CallService callService, boolean hardStop) {
        callService.tearDown(hardStop);
    }

    /**
     * Runs at most once, because ended is set before any cleanup, so reentry from hangUp,
     * handleCallEvent, the indicator or onDestroy returns at once. With no call started it only
     * detaches the callback and hides the indicator. Otherwise it logs the call with
     * wallClockStart, which is 0 if the call was never answered, and with the resultCode that a
     * CALL_ENDED event may have set.
     */
    private void tearDown(boolean hardStop)
    {
        if (ended)
            return;
        ended = true;

        // Detach JNI callback so that no further events are forwarded
        callbackHandler = null;

        if (indicatorView != null)
            indicatorView.setVisibility(View.GONE);

        if (null == callState)
            return;

        // onDestroy passes true. hangUp and handleCallEvent pass false because the native call is
        // already hung up or over.
        if (hardStop)
            BraroTecAPI.getInstance().getJNI().hangup(0);

        // Log the call
        ContactsManager.logCall(this, callState.number, 2, callState.wallClockStart, callState.resultCode);

        AudioUtils.resetAudioRoute();

        NetworkUtils.unregisterNetworkListener(this);
        CallStateListener.removeListener(this);

        AudioUtils.resetAudioRoute();
        ProximitySensorReceiver.removeListener(this);
        callState.audioRouter.release();
        callState.audioRouter.setListener(null);
        // Any exception skips the remaining audio calls but is swallowed, so callState is still
        // cleared and stopSelf still runs.
        try {
            callState.audioManager.setMicrophoneMute(false);
            callState.audioManager.setSpeakerphoneOn(false);
            callState.audioManager.setBluetoothScoOn(false);
            callState.audioManager.stopBluetoothSco();
            callState.audioManager.abandonAudioFocus(this);
            callState.audioManager.setMode(AudioManager.MODE_NORMAL);
        } catch (Exception ignored) {}

        // Once this is cleared, later handleCallEvent calls return false and an indicator click
        // just calls stopCall.
        callState = null;

        stopSelf();
    }

    public void showIndicator()
    {
        // On API 23 and later without overlay permission, no indicator is created and
        // windowManager and indicatorView stay null. This is why other methods check indicatorView
        // before using it.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.canDrawOverlays(this)) {
                return;
            }
        }

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // Floating call indicator overlay
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= 26
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        // Anchored top-left, so x and y are offsets from the screen's top-left corner, starting at
        // (50, 100).
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.x = 50;
        layoutParams.y = 100;

        layoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        indicatorView = layoutInflater.inflate(R.layout.callindicator, null);

        statusChronometer = (Chronometer) indicatorView.findViewById(R.id.status);

        indicatorView.setOnTouchListener(new View.OnTouchListener() {
            private int startParamX;
            private int startParamY;
            private float touchX;
            private float touchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startParamX = layoutParams.x;
                        startParamY = layoutParams.y;
                        touchX = event.getRawX();
                        touchY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The new position is the start position plus how far the finger moved.
                        // From (50, 100), with the finger down at raw (300, 400), a move to (320,
                        // 430) gives (70, 130).
                        layoutParams.x = startParamX + (int)(event.getRawX() - touchX);
                        layoutParams.y = startParamY + (int)(event.getRawY() - touchY);
                        getWindowManager(CallService.this).updateViewLayout(v, layoutParams);
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                }
                // Returning false leaves the event to the view's own handling, so a tap still
                // reaches the click listener.
                return false;
            }
        });

        indicatorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no call running, a click just tears the service down.
                if (callState == null) {
                    stopCall(CallService.this, false);
                } else {
                    int status = callState.status;
                    Context context = MainApplication.getAppContext();
                    Intent intent = new Intent(context, CallActivity.class);
                    // NEW_TASK is needed to start an activity from the application context.
                    // REORDER_TO_FRONT brings an existing CallActivity forward instead of stacking
                    // another.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The screen needs a number to open; it then adopts this running call.
                    intent.putExtra("number", callState.number);
                    context.startActivity(intent);
                }
            }
        });

        try {
            windowManager.addView(indicatorView, layoutParams);
        } catch (Exception ignored) {
            // If the window manager rejects the overlay, it is hidden rather than letting the
            // exception end the service.
            indicatorView.setVisibility(View.GONE);
        }
    }

    /**
     * startCall must have set callState first, because audioRouter is dereferenced here; after
     * teardown the call does nothing. The overlay shows only while no UI handler is attached, so
     * passing a null handler brings it back.
     */
    public void setActivityCallbacks(Handler handler, BluetoothHeadsetReceiver.HeadsetStateListener listener) {
        if (ended) {
            return;
        }

        uiHandler = handler;
        callState.audioRouter.setListener(listener);

        if (indicatorView != null)
            indicatorView.setVisibility(uiHandler == null ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns null after teardown. If a call is already running, it returns that CallState and
     * ignores all the arguments.
     */
    public CallState startCall(CallState cs, Handler handler, BluetoothHeadsetReceiver.HeadsetStateListener listener) {

        if (ended)
            return null;

        // A call is already in progress
        if (callState != null)
            return callState;

        callState = cs;

        CallStateListener.addListener(this);
        NetworkUtils.registerNetworkListener(this);
        // The proximity listener is skipped when audio already goes to Bluetooth; tearDown removes
        // it either way.
        if (!AudioUtils.isRoutedToBluetooth(this))
            ProximitySensorReceiver.addListener(this);
        // Created before setActivityCallbacks, which sets its listener.
        callState.audioRouter = new BluetoothHeadsetReceiver(this);

        setActivityCallbacks(handler, listener);

        callState.audioRouter.register(this, callState.audioManager);

        // Start with the speaker off
        callState.audioManager.setSpeakerphoneOn(false);

        // A failure to get focus or set the mode is ignored, so the call still proceeds.
        try {
            callState.audioManager.requestAudioFocus(
                    this,
                    audioStreamType, AudioManager.AUDIOFOCUS_GAIN);
            callState.audioManager.setMode(audioMode);
        } catch (Exception ignored) {}

        BraroTecAPI.getInstance().setNetworkInfo(true);

        // Receives call events forwarded from the JNI callback
        callbackHandler = new Handler()
        {
            // The no-argument Handler binds to the looper of the thread that ran startCall, so
            // handleCallEvent runs on that thread. It is installed before the native dial so that
            // onJniCallback does not drop the first events.
            @Override
            public void handleMessage(Message message){
                Bundle bundle = message.getData();
                handleCallEvent(bundle);
            }
        };

        // Outbound Call
        BraroTecAPI.getInstance().getJNI().call(
                callState.numericNumber,
                1,
                BraroTecAPI.getInstance().getAudioMode(),
                1);

        return callState;
    }

    private void notifyActivity(Bundle bundle)
    {
        // While no activity is attached, events only update callState and the indicator.
        if (uiHandler == null)
            return;

        Message message = uiHandler.obtainMessage();
        message.setData(bundle);
        uiHandler.sendMessage(message);
    }

    /**
     * Handler for all call events. Handle what is required for us to update our state tracking
     * and notify the callactivity of any updates.
     * @param params Parameters sent in from the jni. Must have entries for type, subtype, and data1
     * @return False if the event is unknown or there is no call, true otherwise.
     */
    public boolean handleCallEvent(Bundle params) {

        // These keys must match the ones onJniCallback puts into the bundle.
        int subType = params.getInt("subtype");
        long data1 = params.getLong("data1");

        // Subtypes above 127, and any event when no call is current, are ignored and return false.
        if (subType <= 127 && callState != null) {

            callState.status = subType;
            callState.statusData = data1;
            callState.statusText = CallStatusCodes.describeStatus(subType);

            // A connected call that ends keeps showing its timer text
            if (callState.connected && subType == CallStatusCodes.CALL_ENDED)
                callState.statusText = null;

            // A null statusText counts as empty, so after a connected call ends the chronometer
            // keeps its last elapsed time instead of showing a status word.
            if (statusChronometer != null && !TextUtils.isEmpty(callState.statusText))
                statusChronometer.setText(callState.statusText);

            // Whenever we connect start our chronometer
            if (CallStatusCodes.STATUS_ANSWER == subType) {

                // The base is set one second in the past, so the timer reads 00:01 at once rather
                // than 00:00.
                callState.elapsedStart = SystemClock.elapsedRealtime() - 1000;
                callState.wallClockStart = System.currentTimeMillis();
                callState.connected = true;

                if (statusChronometer != null) {
                    statusChronometer.setText("");
                    // A null format shows plain elapsed time in place of the status text set
                    // above.
                    statusChronometer.setFormat(null);
                    statusChronometer.setBase(callState.elapsedStart);
                    statusChronometer.start();
                }

                // Record the call placed time
                BraroTecAPI.getInstance().updateCallPlacedTime();

            } else if (subType >= CallStatusCodes.CALL_ENDED) {

                // Only these two terminal subtypes call blocked(); other endings skip it.
                if (subType == CallStatusCodes.NETWORK_ERROR ||
                    subType == 99   ) {
                    BraroTecAPI.getInstance().blocked();
                }

                // Stopped only when connected, because the chronometer starts only on answer.
                if (statusChronometer != null && callState.connected)
                    statusChronometer.stop();

                if (subType == CallStatusCodes.CALL_ENDED && data1 > 0) {
                    // The code is in the lower 16 bits of data1, the rate in the upper bits
                    callState.resultCode = 0xFFFF & data1;
                    // Example: data1 = 819200003 is 12500 << 16 plus 3, which gives resultCode 3
                    // and rateText "1.250" (12500 / 10000 to three decimals).
                    callState.rateText = String.format("%.3f", (double) (data1 >> 16) / 10000.0);
                }
            }

            Logger.log("Notifying CallActivity about status: ", subType);
            // The activity gets the raw bundle before teardown runs, and teardown then logs the
            // call with the resultCode set above.
            notifyActivity(params);

            // Every subtype at or above CALL_ENDED is terminal: it tears down the call and stops
            // the service.
            if (subType >= CallStatusCodes.CALL_ENDED){
                tearDown(false);
            }

            return true;
        }
        return false;
    }

    /**
     * Receives call events from native code and forwards them to the call event handler.
     * Returns false when no call is active.
     */
    public static boolean onJniCallback(int type, int subType, long data1, long data2, long data3) {
        // Copied to a local so the null check, obtainMessage and sendMessage use the same handler
        // even if tearDown clears the field meanwhile.
        Handler handler = callbackHandler;
        if (handler == null)
            return false;

        // These keys must match the ones handleCallEvent reads.
        Message message = handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putInt("subtype", subType);
        bundle.putLong("data1", data1);
        bundle.putLong("data2", data2);
        bundle.putLong("data3", data3);
        message.setData(bundle);
        // A failed send is ignored, and the method still returns true.
        try {
            handler.sendMessage(message);
        } catch(Exception ignored) {}

        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus changes are only logged; nothing else reacts to gaining or losing focus.
        Logger.log("onAudioFocusChange: ", focusChange);
    }
}
