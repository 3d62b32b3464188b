/*
 * Runs the full-screen activity for one VoIP call, either incoming or outgoing. onCreate gets the
 * number from a tel or content URI, or from a callnumber extra, and looks up the contact. For an
 * ACTION_ANSWER intent it then rings; for any other action it starts the call through
 * CallController, either at once or after UiManager's alert. During the call the buttons route
 * audio (mute, speaker, Bluetooth SCO), play DTMF tones and type digits into the number field, and
 * the proximity sensor covers the screen with an overlay window. Ending by button, engine message,
 * error or the activity's destruction runs through disconnectCall, which does its work once
 * because it nulls callController; it resets network and audio, writes the call log, clears
 * UiManager's session and schedules finish. The static callHandler and notificationManager are
 * shared by all instances, and UI changes are posted as small Runnable classes through
 * runOnUiThread.
 */
package com.brarotec.android.voipcall;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.config.UiManager;
import com.brarotec.android.CallActionHelper;
import com.brarotec.android.CallSession;
import com.brarotec.android.R;
import com.brarotec.android.BraroTec;
import com.brarotec.android.BraroTecBaseUiActivity;
import com.brarotec.android.contactsync.ContactSyncManager;
import app.util.AppUtils;
import com.brarotec.android.utils.CallEventListener;
import com.brarotec.android.utils.CallbackRegistry;
import com.brarotec.android.utils.PhoneNumberParser;
import app.util.PhoneUtils;
import com.brarotec.android.widget.SlidingTab;
import com.brarotec.android.widget.SlidingTabChangeListener;
import com.brarotec.android.widget.SlidingTabTriggerListener;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;

public class BraroTecVoIPCallScreen extends BraroTecBaseUiActivity implements SensorEventListener, View.OnClickListener, CallEventListener,
        SlidingTabTriggerListener, SlidingTabChangeListener {

    /**
     * Alpha of the proximity overlay window; 1.0 makes the overlay fully opaque.
     */
    private static final float FULL_ALPHA = 1.0f;

    /**
     * Length of each keypad tone passed to ToneGenerator.startTone, in milliseconds.
     */
    private static final int TONE_DURATION_MS = 150;

    /**
     * Volume given to the ToneGenerator, on its 0 to 100 scale.
     */
    private static final int TONE_VOLUME = 80;

    /**
     * The stream used both for the keypad ToneGenerator and for setVolumeControlStream, so the
     * volume keys act on the same stream the tones play on.
     */
    private static final int VOICE_STREAM = 3;

    /**
     * Shared by every instance of this screen. onCreate increments it, onDestroy decrements it.
     */
    private static int activeInstanceCount = 0;
    /**
     * A fixed id, always used together with the same tag, so that posting replaces the ongoing
     * call notification and cancelling removes it rather than leaving a duplicate.
     */
    private static final int NOTIFICATION_ID = 88944393;
    /**
     * Static, so every instance writes the same field: the handler from the latest onCreate wins,
     * and disconnectCall in any instance sets it back to null.
     */
    public static Handler callHandler = null;
    public static final String STATUS_MESSAGE_EXTRA = "statusMessage";
    public static final String ERROR_CODE_EXTRA = "errorCode";
    public static final String END_CALL_EXTRA = "endcall";
    public static final String JAVA_ONLY_EXTRA = "javaonly";
    public static final String CLOSE_TYPE_EXTRA = "closetype";
    public static final int DEFAULT_FLAG = 1;
    /**
     * Fetched lazily by cancelNotification or showCallNotification and then kept in this static
     * field, so all instances share one manager.
     */
    private static NotificationManager notificationManager = null;
    /**
     * Created in onResume and released in onPause; every read and write happens inside
     * synchronized(toneLock), including the one in playDtmfTone.
     */
    private ToneGenerator toneGenerator;
    /**
     * Read in onResume from the system DTMF_TONE_WHEN_DIALING setting, where a missing setting
     * counts as 1 (on).
     */
    private boolean dtmfToneEnabled;
    /**
     * Created and acquired by acquireWifiLock only when the connection type is 0; released by
     * disconnectCall if it is still held.
     */
    private WifiManager.WifiLock wifiLock;
    /**
     * Last proximity reading. -1 means unknown, which lets the first near reading (below 1.0) add
     * the overlay; removeProximityOverlay also sets it to -1 when removal throws.
     */
    private float lastProximityValue = -1f;
    /**
     * Built once on the first near reading and then reused; removeProximityOverlay takes it off
     * the window manager but keeps the object.
     */
    private View proximityOverlay = null;
    String[] phoneNumbers = null;
    String savedNumber = "";
    /**
     * Digits without a leading plus. The display, the notification and the contact lookup all
     * prepend "+". It starts empty, and onCreate finishes the screen if no source fills it.
     */
    private String phoneNumber = "";
    /**
     * Empty unless the contact lookup or callStruct supplied a name. The notification title and
     * text, and the ticker, choose between name and number by testing its length.
     */
    private String contactName = "";
    /**
     * True while an incoming call rings (ACTION_ANSWER path or startIncomingAlert). Cleared when
     * the slider is used or the call is hung up. It controls the Home and back keys, the slider in
     * onPause and onResume, and whether disconnectCall treats the call as missed.
     */
    private boolean callActive = false;
    /**
     * Set once the call has already been logged as missed or rejected, so that disconnectCall
     * writes no second call-log entry.
     */
    private boolean callEnded = false;
    /**
     * Start time in milliseconds, where 0 means not connected. RefreshTask stops when it is 0, and
     * disconnectCall passes it to addCallLog and then resets it to 0.
     */
    long callStartTime = 0;
    private WindowManager windowManager = null;
    private Ringtone ringtone = null;
    Vibrator vibrator = null;
    private VibrateThread vibrateThread = null;
    int retryDelay = 1000;
    int retryInterval = 1000;
    /**
     * Loop flag for VibrateThread. It is volatile because that thread reads it while
     * stopRingAndVibration clears it on the UI thread.
     */
    volatile boolean vibrating = false;
    /**
     * Created together with the activity, so the runnables posted on it (number picker,
     * RefreshTask, auto finish) run on the activity's thread.
     */
    private Handler uiHandler = new Handler();
    /**
     * When it equals 1, onKeyDown consumes the volume keys; any other value lets them through.
     */
    public int volumeKeyMode = 0;
    private Object toneLock = new Object();
    /**
     * Incoming call data from the callstruct extra, otherwise null. answerCall receives it, and
     * its presence picks the call-log type in disconnectCall.
     */
    private CallInfo callStruct = null;
    /**
     * Non-null from onCreate until disconnectCall ends the call. That null check is what makes
     * disconnectCall run only once, and RefreshTask stops once it is null.
     */
    private CallController callController = null;
    /**
     * Three mutated gradients for the title strip, indexed by normalIndex, pressedIndex and
     * activeIndex (0, 1, 2); the Bluetooth state switches between the first two.
     */
    Drawable[] backgroundDrawables = null;
    private int normalIndex = 0;
    private int pressedIndex = 1;
    int activeIndex = 2;
    boolean paidCall = false;
    private ContentValues contactValues = null;
    /**
     * Whether the ongoing notification has been posted. onCreate clears it, showCallNotification
     * sets it, and onPause and answering post the notification only while it is false.
     */
    private boolean notificationVisible = true;
    private Handler timeoutHandler = new Handler();
    /**
     * Runs once 60 s after ringing starts unless it is removed first. Every place that posts it
     * removes any pending copy beforehand.
     */
    private Runnable incomingTimeout = new IncomingTimeoutTask(this);
    WindowManager.LayoutParams layoutParams = null;
    /**
     * Registered in onCreate for Bluetooth ACL connect and disconnect broadcasts, and only once a
     * number is known.
     */
    private BroadcastReceiver statusReceiver = new StatusReceiver(this);

    /**
     * Posted on uiHandler by disconnectCall to close the screen after a delay that depends on the
     * close type.
     */
    private Runnable finishRunnable = new AutoFinishTask(this);
    /**
     * -1 means nothing was saved. acquireWifiLock stores the current policy here before forcing
     * never-sleep, and disconnectCall restores it only when it is 0 or more.
     */
    private int savedWifiSleepPolicy = -1;

    // Ends the call as described by a handler message (arg1: remote flag, arg2: close type)
    private void handleCallMessage(Message message) {
        // arg1 is compared with 1 only, so any other value ends the call as a local hang-up.
        disconnectCall(message.arg1 == 1, message.arg2);
    }

    /**
     * Builds the screen and decides the call's direction. A tel number matching several countries
     * is handed to a picker, and this instance stops there. Otherwise the number is normalized
     * with the country code. A content URI is read from the contacts provider, and any other
     * scheme, no scheme or an empty number finishes the screen. ACTION_ANSWER starts ringing; any
     * other action starts the outgoing call at once when it is paid or UiManager's state is 2, and
     * otherwise shows UiManager's alert.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setScreenId(16);
        BraroTecVoIPCallScreen.activeInstanceCount++;
        setRequestedOrientation(AppUtils.getScreenOrientation(this));
        // Replaces any handler left by an earlier instance; disconnectCall sets the field back to
        // null.
        callHandler = new CallHandler(this, (byte) 0);
        Intent intent = getIntent();
        paidCall = false;
        String callScheme = this.getIntent().getScheme();
        if (callScheme == null && intent.getData() != null) {
            callScheme = intent.getData().getScheme();
        }
        Uri uri = null;
        if (callScheme != null) {
            if (callScheme.compareTo("tel") == 0) {
                this.phoneNumber = this.getIntent().getData().getSchemeSpecificPart();
                paidCall = this.getIntent().getBooleanExtra("paidcall", false);
                PhoneNumberParser parser = new PhoneNumberParser();
                // More than one match means the number fits several countries. NumberRetryTask
                // then asks which one to call, and this instance returns before any view, receiver
                // or controller is set up.
                int matches = parser.countMatches(this.phoneNumber, this.rms.getCountryCode());
                if (matches > 1) {
                    // Posted with a short delay instead of showing the dialog inline, so the
                    // dialog opens after onCreate has returned.
                    this.uiHandler.postDelayed(new NumberRetryTask(this, parser), 10);
                    return;
                }
                this.phoneNumber = PhoneUtils.normalizeNumber(this.phoneNumber, this.rms.getCountryCode());
            } else if (callScheme.compareTo("content") == 0) {
                uri = intent.getData();
            } else {
                finish();
                return;
            }
            // True only when the contact query found a row. The outgoing branch reads it before
            // deciding to show UiManager's alert.
            boolean haveNumber = false;
            if (uri != null) {
                // A query error or a missing NUMBER column is swallowed. phoneNumber then stays
                // empty, and the screen finishes below unless a callnumber extra supplies a
                // number.
                Cursor cursor = this.getContentResolver().query(uri, null, null, null, null);
                try {
                    if (cursor.moveToFirst()) {
                        this.phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        haveNumber = true;
                    }
                } catch (Exception exception) {
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            // Lets the screen turn on and show over the lock screen, stay on, and ignore cheek
            // touches during the call.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES | WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            // Makes this screen the receiver of CallEventListener callbacks such as onCallError;
            // onDestroy clears it again.
            CallbackRegistry.setListener(this);
            notificationVisible = false;
            getWindowManager().getDefaultDisplay();
            setContentView(R.layout.call_screen);
            final Display display = getWindowManager().getDefaultDisplay();
            final int displayWidth = display.getWidth();
            // The gradients are mutated so that changing their radius and center does not change
            // the shared state of other drawables loaded from the same resources.
            backgroundDrawables = new Drawable[3];
            backgroundDrawables[normalIndex] = getResources().getDrawable(R.drawable.call_gradient_white).mutate();
            backgroundDrawables[pressedIndex] = getResources().getDrawable(R.drawable.call_gradient_green).mutate();
            backgroundDrawables[activeIndex] = getResources().getDrawable(R.drawable.call_gradient_hilite).mutate();
            // Worked example: on a 480 x 800 display each gradient gets radius 240 and center y =
            // -(480 * 0.40) / 800 = -0.24, which puts the gradient's center above the top edge.
            for (int i = 0; i < backgroundDrawables.length; ++i) {
                ((GradientDrawable) backgroundDrawables[i]).setGradientRadius(displayWidth / 2);
                ((GradientDrawable) backgroundDrawables[i]).setGradientCenter(0.5f, -((displayWidth * 0.40f) / display.getHeight()));
            }
            // The three toggle buttons keep their on/off state as a Boolean tag, which
            // toggleButtonState flips and updateButtonBackground reads; each one starts FALSE.
            ImageButton btn = (ImageButton) findViewById(R.id.btnBluetooth);
            btn.setOnClickListener(this);
            btn.setTag(Boolean.FALSE);
            btn = (ImageButton) findViewById(R.id.btnSpeaker);
            btn.setOnClickListener(this);
            btn.setTag(Boolean.FALSE);
            btn = (ImageButton) findViewById(R.id.btnMute);
            btn.setOnClickListener(this);
            btn.setTag(Boolean.FALSE);
            btn = (ImageButton) findViewById(R.id.btnEndCall);
            btn.setOnClickListener(this);
            ImageButton addCall = (ImageButton) findViewById(R.id.btnAddCall);
            // The keypad exists only in some layouts; btnDial1 is checked on behalf of the whole
            // set.
            if (findViewById(R.id.btnDial1) != null) {
                findViewById(R.id.btnDial1).setOnClickListener(this);
                findViewById(R.id.btnDial2).setOnClickListener(this);
                findViewById(R.id.btnDial3).setOnClickListener(this);
                findViewById(R.id.btnDial4).setOnClickListener(this);
                findViewById(R.id.btnDial5).setOnClickListener(this);
                findViewById(R.id.btnDial6).setOnClickListener(this);
                findViewById(R.id.btnDial7).setOnClickListener(this);
                findViewById(R.id.btnDial8).setOnClickListener(this);
                findViewById(R.id.btnDial9).setOnClickListener(this);
                findViewById(R.id.btnDialStar).setOnClickListener(this);
                findViewById(R.id.btnDial0).setOnClickListener(this);
                findViewById(R.id.btnDialPound).setOnClickListener(this);
            }
            TextView phoneText = (TextView) findViewById(R.id.phonenumTxt);
            phoneText.setText("");
            TextView nameText = (TextView) findViewById(R.id.callscreen_name);
            nameText.setText("");
            callStruct = null;
            callStartTime = 0;
            // Keys are matched without regard to case. A callnumber extra overrides the number
            // taken from the URI, and callstruct carries the incoming call's data.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Set<String> keys = extras.keySet();
                for (String key : keys) {
                    if (key.equalsIgnoreCase("callnumber")) {
                        this.phoneNumber = extras.getString(key);
                    } else if (key.equalsIgnoreCase("callstruct")) {
                        callStruct = (CallInfo) extras.getSerializable(key);
                    }
                }
            }
            this.contactValues = null;
            if ((this.phoneNumber.compareTo("110") == 0) || (this.phoneNumber.compareTo("111") == 0)) {
            }
            // Numbers shorter than 7 characters get a disabled add-call button, so a 5-digit
            // number cannot be re-placed through CallActionHelper.
            if (this.phoneNumber.length() != 0) {
                if (this.phoneNumber.length() < 7) {
                    addCall.setEnabled(false);
                } else {
                    addCall.setOnClickListener(this);
                }
                if ((this.phoneNumber != null) && (this.phoneNumber.compareTo("") != 0)) {
                    String formattedNumber = "+" + this.phoneNumber;
                    nameText.setText("+" + PhoneNumberUtils.formatNumber(this.phoneNumber));
                    phoneText.setText("");
                    ImageView imageView = (ImageView) findViewById(R.id.profilepic);
                    // The lookup uses the "+" form. A result with a name shows that name and its
                    // displaynumber. Otherwise a non-empty callerName from callStruct is shown.
                    // Without any result the formatted number stays in the name field.
                    contactValues = PhoneUtils.lookupContact(this, formattedNumber, imageView);
                    contactName = "";
                    if (contactValues != null) {
                        if (contactValues.containsKey("name")) {
                            contactName = contactValues.getAsString("name");
                            nameText.setText(contactName);
                            phoneText.setText(contactValues.getAsString("displaynumber"));
                        } else if (callStruct != null) {
                            if (callStruct.callerName.length() > 0) {
                                contactName = callStruct.callerName;
                                nameText.setText(contactName);
                                phoneText.setText(contactValues.getAsString("displaynumber"));
                            }
                        }
                    }
                }
                // The contact's state picks the frame of the caller's picture: 2 when synced, 1
                // when only known, 0 for neither (see ContactTypeTask).
                long userId = AppUtils.getUserId(this.phoneNumber);
                boolean contactSynced = ContactSyncManager.isSyncedContact(userId);
                boolean contactExists = ContactSyncManager.isKnownContact(userId);
                if (contactSynced) {
                    updateContactType(2);
                } else if (contactExists) {
                    updateContactType(1);
                } else {
                    updateContactType(0);
                }
                // The controller is also handed to rms.dynamicinfo as its call listener.
                callController = new CallController(this.dataStore, this);
                this.rms.dynamicinfo.setCallListener(callController);
                IntentFilter statusFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
                statusFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                registerReceiver(statusReceiver, statusFilter);
                // The intent action must be present here. ACTION_ANSWER marks an incoming call,
                // and this block performs the same steps as startIncomingAlert and then updates
                // the Bluetooth state.
                if (intent.getAction().compareTo(Intent.ACTION_ANSWER) == 0) {
                    callActive = true;
                    callEnded = false;
                    timeoutHandler.removeCallbacks(incomingTimeout);
                    showSlidingTab();
                    showToast("Incoming call");
                    ImageButton encAudioButton = (ImageButton) findViewById(R.id.btnAddCall);
                    encAudioButton.setEnabled(false);
                    encAudioButton.setOnClickListener(null);
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    // Ringtone mode while waiting; answering switches to MODE_IN_CALL, and
                    // disconnectCall switches back to MODE_NORMAL.
                    audioManager.setMode(AudioManager.MODE_RINGTONE);
                    ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
                    if (ringtone != null) {
                        ringtone.play();
                    }
                    vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator != null) {
                        // The thread only starts when the ringer's vibrate setting asks for
                        // vibration.
                        if (shouldVibrate()) {
                            vibrateThread = new VibrateThread(this, (byte) 0);
                            vibrateThread.start();
                        }
                    }
                    // After 60 s without a slide, IncomingTimeoutTask logs a missed call and
                    // closes the screen.
                    timeoutHandler.postDelayed(incomingTimeout, 60000);
                    updateBluetoothState();
                } else {
                    // Outgoing calls start at once when they are paid or when UiManager is in
                    // state 2. Otherwise the alert is shown first.
                    if (paidCall || (UiManager.getInstance().getState() == 2)) {
                        getActionBarHelper();
                    } else {
                        if (haveNumber || (intent.getAction().compareTo(Intent.ACTION_ANSWER) != 0)) {
                            UiManager.getInstance().showAlert();
                        }
                    }
                }
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Starts the outgoing call. It first secures the network, with a Wi-Fi lock or the mobile
     * preference, then asks the controller to call the user id derived from the number, and
     * finally posts the notification and the Bluetooth state. Without a controller only the
     * network step runs.
     */
    public final void getActionBarHelper() {
        acquireWifiLock();
        long userId = AppUtils.getUserId(this.phoneNumber);
        if (callController != null) {
            callController.startCall(userId, contactName, paidCall);
            updateBluetoothState();
        }
    }

    /**
     * Posts the ongoing notification, then aligns the Bluetooth button with whether a paired
     * headset exists. A found headset can only turn the button on. When none is found, the
     * button's tag is left as it is and only the title strip returns to the normal gradient.
     */
    private void updateBluetoothState() {
        showCallNotification();
        boolean hasHeadset = false;
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mAdapter != null) {
            mAdapter.getState();
            Set<BluetoothDevice> actives = mAdapter.getBondedDevices();
            if (actives != null) {
                hasHeadset = isBluetoothHeadsetConnected();
            }
        }
        if (hasHeadset) {
            final View button = findViewById(R.id.btnBluetooth);
            Object tag = button.getTag();
            Boolean active = Boolean.FALSE;
            if (tag instanceof Boolean) {
                active = (Boolean) tag;
            }
            if (active != hasHeadset) {
                button.setTag(hasHeadset);
                runOnUiThread(new ButtonStateUpdater(this, button));
            }
        } else {
            RelativeLayout actionBar = (RelativeLayout) findViewById(R.id.calltitlestrip);
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(backgroundDrawables[normalIndex]);
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Returns true at the first bonded device whose full class is AUDIO_VIDEO_HANDSFREE or
     * AUDIO_VIDEO_WEARABLE_HEADSET. No adapter, no bonded set or no match gives false. Being
     * paired is enough; the device does not need to be connected.
     */
    private static boolean isBluetoothHeadsetConnected() {
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mAdapter != null) {
            mAdapter.getState();
            Set<BluetoothDevice> actives = mAdapter.getBondedDevices();
            if (actives != null) {
                Iterator<BluetoothDevice> iterator = actives.iterator();
                while (iterator.hasNext()) {
                    BluetoothDevice deviceList = iterator.next();
                    BluetoothClass devclass = deviceList.getBluetoothClass();
                    if (devclass != null) {
                        int majorClass = devclass.getDeviceClass();
                        if (BluetoothClass.Device.Major.AUDIO_VIDEO == devclass.getMajorDeviceClass()) {
                            boolean headset = (BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE == majorClass)
                                    || (BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET == majorClass);
                            if (headset) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Being static, it needs only the application object to remove the call notification, and it
     * creates the shared manager on first use.
     */
    public static void cancelNotification(BraroTec mainApp) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) mainApp.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        notificationManager.cancel("BraroTec", NOTIFICATION_ID);
    }

    /**
     * Replaces the ongoing notification by cancelling it and posting it again under the same tag
     * and id. Tapping it brings the running screen to the front (REORDER_TO_FRONT with SINGLE_TOP)
     * instead of opening a new instance.
     */
    private void showCallNotification() {
        cancelNotification(this.app);
        if (notificationManager == null) {
            notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        notificationVisible = true;
        String formattedNumber = "+" + phoneNumber;
        String title = formattedNumber;
        if (contactName.length() > 0) {
            title = contactName;
        }
        if ((phoneNumber.length() < 7) && (contactName.length() > 0)) {
            title = contactName;
        }
        // The ticker shows the contact name when there is one, otherwise "+" and the number.
        Notification notification = new Notification(R.drawable.actionbar_logo, ((contactName.length() > 0) ? contactName : formattedNumber)
                , System.currentTimeMillis());
        Intent notificationIntent = new Intent(app, BraroTecVoIPCallScreen.class);
        notificationIntent.setFlags(notificationIntent.getFlags() | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notification.contentIntent = PendingIntent.getActivity(app, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        // DEFAULT_ALL without sound and vibrate leaves only the default lights; FLAG_ONGOING_EVENT
        // keeps the notification in place while the call lasts.
        notification.defaults = Notification.DEFAULT_ALL & ~Notification.DEFAULT_SOUND;
        notification.defaults &= ~Notification.DEFAULT_VIBRATE;
        notification.sound = null;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_ONGOING_EVENT;
        // With a name the text reads "Name (+4915112345678)". A number shorter than 7 characters
        // shows just the name, or "BraroTec Call" when there is no name.
        String contentText = formattedNumber;
        if (contactName.length() > 0) {
            contentText = contactName + " (" + formattedNumber + ")";
        }
        if (phoneNumber.length() < 7) {
            contentText = (contactName.length() > 0) ? contactName : "BraroTec Call";
        }
        notification.setLatestEventInfo(app, "Current Call", contentText, notification.contentIntent);
        notificationManager.notify("BraroTec", NOTIFICATION_ID, notification);
    }

    /**
     * Adds this call to UiManager's missed calls, with the number in "+" form.
     */
    private void notifyCallManager() {
        String formattedNumber = "+" + phoneNumber;
        UiManager.getInstance().addMissedCall(contactName, formattedNumber);
    }

    /**
     * Delivers status updates to the running screen. When errorCode is present, the statusMessage
     * text is shown as a dialog, which ErrorMessageTask skips if the screen is finishing.
     * Otherwise a non-null text is shown as a toast. Only the presence of errorCode is checked,
     * never its value.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.hasExtra(STATUS_MESSAGE_EXTRA)) {
            String message = intent.getStringExtra(STATUS_MESSAGE_EXTRA);
            if (intent.hasExtra(ERROR_CODE_EXTRA)) {
                runOnUiThread(new ErrorMessageTask(this, message));
            } else {
                if (message != null) {
                    showToast(message);
                }
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Tears down in order: end the call (a no-op once callController is null), remove the
     * notification, detach the event listener and unregister the receiver. The receiver is nulled
     * so it cannot be unregistered twice.
     */
    @Override
    protected void onDestroy() {
        disconnectCall(false, 0);
        cancelNotification(this.app);
        CallbackRegistry.setListener(null);
        if (statusReceiver != null) {
            try {
                unregisterReceiver(statusReceiver);
            } catch (IllegalArgumentException e) {
                // not registered: the screen closed before a call was set up
            }
            statusReceiver = null;
        }
        super.onDestroy();
        BraroTecVoIPCallScreen.activeInstanceCount--;
    }

    /**
     * While ringing, leaving the screen posts the notification and hides the slider, which
     * onResume shows again. The overlay and the proximity listener are always removed, so no black
     * overlay outlives the visible screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (callActive) {
            if (!notificationVisible) {
                showCallNotification();
            }
            hideSlidingTab();
        }
        removeProximityOverlay();
        SensorManager sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.unregisterListener(this);
        // The tone generator is recreated in onResume
        synchronized (toneLock) {
            if (toneGenerator != null) {
                toneGenerator.release();
                toneGenerator = null;
            }
        }
    }

    /**
     * The DTMF setting is read again on every resume, so a change made while the screen was paused
     * takes effect. If the ToneGenerator constructor throws, the generator stays null and keypad
     * tones are silent.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (callActive) {
            showSlidingTab();
        }
        dtmfToneEnabled = (Settings.System.getInt(getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1);
        synchronized (toneLock) {
            if (toneGenerator == null) {
                try {
                    toneGenerator = new ToneGenerator(VOICE_STREAM, TONE_VOLUME);
                    setVolumeControlStream(VOICE_STREAM);
                } catch (RuntimeException e) {
                    toneGenerator = null;
                }
            }
        }
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
    }


    /**
     * Sets this screen as click listener on all twelve keypad buttons; every one of them must
     * exist in the layout.
     */
    private void setDtmfClickListeners() {
        findViewById(R.id.btnDial1).setOnClickListener(this);
        findViewById(R.id.btnDial2).setOnClickListener(this);
        findViewById(R.id.btnDial3).setOnClickListener(this);
        findViewById(R.id.btnDial4).setOnClickListener(this);
        findViewById(R.id.btnDial5).setOnClickListener(this);
        findViewById(R.id.btnDial6).setOnClickListener(this);
        findViewById(R.id.btnDial7).setOnClickListener(this);
        findViewById(R.id.btnDial8).setOnClickListener(this);
        findViewById(R.id.btnDial9).setOnClickListener(this);
        findViewById(R.id.btnDialStar).setOnClickListener(this);
        findViewById(R.id.btnDial0).setOnClickListener(this);
        findViewById(R.id.btnDialPound).setOnClickListener(this);
    }

    /**
     * Consumes the camera, call, mute, media play/pause, headset-hook and media-stop keys. The
     * volume keys are consumed only when volumeKeyMode is 1, and Home only while ringing. Every
     * other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (volumeKeyMode == 1) {
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_CALL:
                return true;
            case KeyEvent.KEYCODE_HOME:
                if (callActive) {
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_MUTE:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                return true;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private static void onKeysHandled() {
    }

    /**
     * The call key is consumed on release as well as on press.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CALL:
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Ends a ringing call that was not answered. callEnded is set first, so that the
     * disconnectCall reached through finish and onDestroy logs nothing more. It then stops the
     * ringing, sets call status 2, writes a call-log entry of type 3, adds a missed call to
     * UiManager and removes the pending timeout.
     */
    final void hangUpCall() {
        callEnded = true;
        callActive = false;
        stopRingAndVibration();
        dataStore.setCallStatus((short) 2);
        PhoneUtils.addCallLog(this, phoneNumber, 3, new Date().getTime(), 0);
        String formattedNumber = "+" + phoneNumber;
        UiManager.getInstance().addMissedCall(contactName, formattedNumber);
        if (incomingTimeout != null) {
            timeoutHandler.removeCallbacks(incomingTimeout);
        }
        finish();
    }

    /**
     * Performs the same ringing setup as the ACTION_ANSWER block in onCreate, but without the
     * Bluetooth update. Removing the pending timeout before posting keeps at most one 60 s timer.
     */
    private void startIncomingAlert() {
        callActive = true;
        callEnded = false;
        timeoutHandler.removeCallbacks(incomingTimeout);
        showSlidingTab();
        showToast("Incoming call");
        ImageButton encAudioButton = (ImageButton) findViewById(R.id.btnAddCall);
        encAudioButton.setEnabled(false);
        encAudioButton.setOnClickListener(null);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_RINGTONE);
        ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        if (ringtone != null) {
            ringtone.play();
        }
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            if (this.shouldVibrate()) {
                vibrateThread = new VibrateThread(this, (byte) 0);
                vibrateThread.start();
            }
        }
        timeoutHandler.postDelayed(incomingTimeout, 60000);
    }

    /**
     * Follows the system's vibrate setting for the ringer.
     */
    private boolean shouldVibrate() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        return audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER);
    }

    /**
     * Makes this screen the slider's change and trigger listener and shows the slider and its
     * panel; hideSlidingTab detaches both.
     */
    private void showSlidingTab() {

        SlidingTab slidingTab = (SlidingTab) findViewById(R.id.sliding_tab);
        slidingTab.setOnChangeListener(this);
        slidingTab.setOnTriggerListener(this);
        slidingTab.setVisibility(View.VISIBLE);
        findViewById(R.id.sliding_tab_panel).setVisibility(View.VISIBLE);
    }

    /**
     * Any exception, such as a missing slider view, is swallowed, so callers from onPause or
     * DisconnectTask carry on.
     */
    private void hideSlidingTab() {
        try {
            SlidingTab slidingTab = (SlidingTab) findViewById(R.id.sliding_tab);
            slidingTab.setOnChangeListener((SlidingTabChangeListener) null);
            slidingTab.setOnTriggerListener((SlidingTabTriggerListener) null);
            slidingTab.setVisibility(View.GONE);
            findViewById(R.id.sliding_tab_panel).setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }

    private AlertDialog createCallDialog(String msg) {
        return AppUtils.createAlertDialog(msg, this);
    }

    /**
     * Back does nothing while the call rings. When a controller exists, the task moves to the
     * background and the screen stays alive; only without a controller does back close the screen
     * normally.
     */
    @Override
    public void onBackPressed() {
        if (!callActive) {
            if (callController != null) {
                moveTaskToBack(true);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Callable from any thread, because the toast is posted to the UI thread. The helpers below
     * post their work the same way.
     */
    public final void showToast(String message) {
        runOnUiThread(new StatusMessageTask(this, message));
    }

    private void updateContactType(int contactState) {
        runOnUiThread(new ContactTypeTask(this, contactState));
    }

    private void showErrorMessage(String message) {
        runOnUiThread(new ErrorMessageTask(this, message));
    }

    public final void refreshDisplay() {
        runOnUiThread(new RefreshTask(this));
    }

    private void showDisconnected() {
        runOnUiThread(new DisconnectTask(this));
    }

    public final void updateCallState(int state) {
        runOnUiThread(new CallStateTask(this, state));
    }

    private static void onUiTasksPosted() {
    }

    private static long getActiveInstanceCount() {
        return activeInstanceCount;
    }

    /**
     * A non-zero code ends the call as a local hang-up with close type 0. Code 0 is ignored, and
     * the message is not shown.
     */
    @Override
    public final void onCallError(int errorCode, String message) {
        if (errorCode != 0) {
            disconnectCall(false, 0);
        }
    }

    /**
     * Reacts only to ImageButtons. End call finishes at once when no call was started and
     * disconnects otherwise. Mute, Bluetooth and speaker flip their tag and apply it, and keypad
     * buttons play a tone and type the digit.
     */
    @Override
    public void onClick(View currentView) {
        if (currentView instanceof ImageButton) {
            switch (currentView.getId()) {
                case R.id.btnEndCall:
                    if (callController == null) {
                        finish();
                    } else {
                        disconnectCall(false, 0);
                    }
                    break;
                case R.id.btnMute:
                    boolean muteStatus = toggleButtonState(currentView);
                    updateButtonBackground(currentView);
                    // The new tag value is what goes to dataStore, so the button and the mute
                    // state stay in step.
                    dataStore.setMute(muteStatus);
                    break;
                case R.id.btnBluetooth:
                    boolean btOn = toggleButtonState(currentView);
                    updateButtonBackground(currentView);
                    // Bluetooth and speaker exclude each other: turning one on clears the other's
                    // tag and redraws it.
                    if (btOn && (findViewById(R.id.btnSpeaker) instanceof ImageButton)) {
                        ((ImageButton) findViewById(R.id.btnSpeaker)).setTag(Boolean.FALSE);
                        updateButtonBackground((ImageButton) findViewById(R.id.btnSpeaker));
                    }
                    // SCO start and stop exist from API level 8 (FROYO); setBluetoothScoOn is
                    // applied on every version.
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                        if (btOn) {
                            audioManager.startBluetoothSco();
                        } else {
                            audioManager.stopBluetoothSco();
                        }
                    }
                    audioManager.setBluetoothScoOn(btOn);
                    break;
                case R.id.btnSpeaker:
                    boolean speakerOn = toggleButtonState(currentView);
                    updateButtonBackground(currentView);
                    if (speakerOn && (findViewById(R.id.btnBluetooth) instanceof ImageButton)) {
                        ((ImageButton) findViewById(R.id.btnBluetooth)).setTag(Boolean.FALSE);
                        updateButtonBackground((ImageButton) findViewById(R.id.btnBluetooth));
                    }
                    AudioManager audioManager2 = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    audioManager2.setStreamSolo(0, false);
                    audioManager2.setSpeakerphoneOn(speakerOn);
                    break;
                case R.id.btnDial1:
                    this.playDtmfTone(ToneGenerator.TONE_DTMF_1);
                    this.sendDtmfKey(KeyEvent.KEYCODE_1);
                    break;
                case R.id.btnDial2:
                    this.playDtmfTone(ToneGenerator.TONE_DTMF_2);
                    this.sendDtmfKey(KeyEvent.KEYCODE_2);
                    break;
                case R.id.btnDial3:
                    this.playDtmfTone(ToneGenerator.TONE_DTMF_3);
                    this.sendDtmfKey(KeyEvent.KEYCODE_3);
                    break;
                case R.id.btnDial4:
                    this.playDtmfTone(ToneGenerator.TONE_DTMF_4);
                    this.sendDtmfKey(KeyEvent.KEYCODE_4);
                    break;
                case R.id.btnDial5:
                    this.playDtmfTone(ToneGenerator.TONE_DTMF_5);
                    this.sendDtmfKey(KeyEvent.KEYCODE_5);
                    break;
                case R.id.btnDial6:
                    this.playDtmfTone(ToneGenerator.TONE_DTMF_6);
                    this.sendDtmfKey(KeyEvent.KEYCODE_6);
                    break;
                case R.id.btnDial7:
                    this.playDtmfTone(ToneGenerator.TONE_DTMF_7);
                    this.sendDtmfKey(KeyEvent.KEYCODE_7);
                    break;
                case R.id.btnDial8:
                    this.playDtmfTone(ToneGenerator.TONE_DTMF_8);
                    this.sendDtmfKey(KeyEvent.KEYCODE_8);
                    break;
                case R.id.btnDial9:
                    this.playDtmfTone(ToneGenerator.TONE_DTMF_9);
                    this.sendDtmfKey(KeyEvent.KEYCODE_9);
                    break;
                case R.id.btnDialPound:
                    this.playDtmfTone(ToneGenerator.TONE_DTMF_P);
                    this.sendDtmfKey(KeyEvent.KEYCODE_POUND);
                    break;
                case R.id.btnDial0:
                    this.playDtmfTone(ToneGenerator.TONE_DTMF_0);
                    this.sendDtmfKey(KeyEvent.KEYCODE_0);
                    break;
                case R.id.btnDialStar:
                    this.playDtmfTone(ToneGenerator.TONE_DTMF_S);
                    this.sendDtmfKey(KeyEvent.KEYCODE_STAR);
                    break;
                // The number is handed to CallActionHelper first, and then this call is ended with
                // close type 0.
                case R.id.btnAddCall:
                    CallActionHelper.placeCall(phoneNumber, this, rms, dataStore);
                    disconnectCall(false, 0);
                    break;
            }
        }
    }

    /**
     * Flips a Boolean tag and returns the new value; a view without a Boolean tag is left
     * unchanged and yields false. Example: a FALSE tag becomes TRUE and the method returns true.
     */
    private static boolean toggleButtonState(View view) {
        boolean status = false;
        Object tag = view.getTag();
        if (tag instanceof Boolean) {
            Boolean active = (Boolean) tag;
            view.setTag(Boolean.valueOf(active = !active));
            status = active;
        }
        return status;
    }

    /**
     * Stores the tag and redraws on the UI thread only when the value changes; a tag that is not a
     * Boolean counts as FALSE.
     */
    private void setButtonChecked(View view, boolean checked) {
        Object tag = view.getTag();
        Boolean active = Boolean.FALSE;
        if (tag instanceof Boolean) {
            active = (Boolean) tag;
        }
        if (active != checked) {
            view.setTag(checked);
            runOnUiThread(new ButtonStateUpdater(this, view));
        }
    }

    /**
     * Uses the highlighted background when the tag is TRUE and the plain one otherwise. The
     * padding is set again because setBackgroundResource takes the padding of the new drawable.
     * Example: at density 2.0 the button gets 20 px top and bottom and 14 px left and right.
     */
    private void updateButtonBackground(View view) {
        Object tag = view.getTag();
        if (tag instanceof Boolean) {
            Boolean active = (Boolean) tag;
            if (active) {
                view.setBackgroundResource(R.drawable.callbtn_round_hilite);
            } else {
                view.setBackgroundResource(R.drawable.callbtn_round);
            }
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm);
            int hpad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, dm);
            view.setPadding(hpad, pad, hpad, pad);
        }
        if (view.getId() == R.id.btnBluetooth) {
            // The title strip is tinted while Bluetooth audio is on
            Drawable drawable = backgroundDrawables[normalIndex];
            if (tag instanceof Boolean) {
                Boolean active = (Boolean) tag;
                // A reference comparison. It matches because every tag here is Boolean.FALSE,
                // Boolean.valueOf or an autoboxed value, and all of these use the cached Boolean
                // instances.
                if (Boolean.TRUE == active) {
                    drawable = backgroundDrawables[pressedIndex];
                }
            }
            RelativeLayout actionBar = (RelativeLayout) findViewById(R.id.calltitlestrip);
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(drawable);
            }
        }
    }

    /**
     * Sends a synthetic key-down to the number_input TextView, so the digit appears in that field.
     */
    private void sendDtmfKey(int code) {
        KeyEvent kevent = new KeyEvent(KeyEvent.ACTION_DOWN, code);
        TextView tview = (TextView) findViewById(R.id.number_input);
        tview.onKeyDown(code, kevent);
    }

    /**
     * Plays only when the dialing-tone setting is on and the ringer is in normal mode; silent or
     * vibrate mode stays quiet. A null generator, because creation failed or onPause released it,
     * skips the tone.
     */
    private void playDtmfTone(int tone) {
        if (dtmfToneEnabled) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int ringerMode = audioManager.getRingerMode();
            if ((ringerMode == AudioManager.RINGER_MODE_SILENT) || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
                return;
            }
            synchronized (toneLock) {
                if (toneGenerator != null) {
                    toneGenerator.startTone(tone, TONE_DURATION_MS);
                }
            }
        }
    }

    /**
     * Clearing vibrating ends VibrateThread's loop at its next check, up to 2 s later, while
     * vibrator.cancel stops the current buzz at once.
     */
    private void stopRingAndVibration() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
        if (vibrateThread != null) {
            vibrating = false;
            vibrateThread = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    /**
     * Handles the slider for a ringing call; ringing, the timeout and the slider are cleared first
     * in every case. Target 0 answers: MODE_IN_CALL, the notification, the network lock, then
     * answerCall with callStruct and status 1. Target 1 rejects with status 0 and a rejected
     * call-log entry, then finishes. Any other target only stops the ringing.
     */
    @Override
    public final void onSlidingTabTriggered(View view, int triggeredTarget) {
        if (view instanceof SlidingTab) {
            stopRingAndVibration();
            timeoutHandler.removeCallbacks(incomingTimeout);
            hideSlidingTab();
            callActive = false;
            if (triggeredTarget == 0) {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                if (!notificationVisible) {
                    showCallNotification();
                }
                acquireWifiLock();
                if (callController != null) {
                    callController.answerCall(callStruct);
                    dataStore.setCallStatus((short) 1);
                }
            } else {
                if (1 == triggeredTarget) {
                    dataStore.setCallStatus((short) 0);
                    // logged here as rejected; disconnectCall then logs nothing more
                    callEnded = true;
                    PhoneUtils.addCallLog(this, phoneNumber, android.provider.CallLog.Calls.REJECTED_TYPE, new Date().getTime(), 0);
                    finish();
                }
            }
        }
    }

    /**
     * Returns audio to its normal state: speaker, SCO and microphone mute off, normal mode.
     * disconnectCall runs the same steps inline.
     */
    private void resetAudioRouting() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(false);
        audioManager.setBluetoothScoOn(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            audioManager.stopBluetoothSco();
        }
        audioManager.setMicrophoneMute(false);
        audioManager.setStreamSolo(0, false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    /**
     * Behaves exactly like disconnectCall(false, 0) whatever fromRemote is.
     */
    private void endCallSilently(boolean fromRemote) {
        disconnectCall(false, 0);
    }

    @Override
    public final void onCallDismissed() {
    }

    /**
     * Runs only while callController is non-null and nulls it partway through, so a later call,
     * such as onDestroy after a hang-up, does nothing. It restores the network, resets audio, ends
     * the engine call, logs the call and closes UiManager's session. Close type 0 shows a toast
     * and finishes after 2 s, type 1 finishes after 10 s, and any other value schedules no finish.
     */
    private void disconnectCall(boolean remote, int closeType) {
        if (callController != null) {
            callHandler = null;
            if ((wifiLock != null) && (wifiLock.isHeld())) {
                wifiLock.release();
            }
            // Restores the Wi-Fi sleep policy only if acquireWifiLock saved one.
            if (savedWifiSleepPolicy >= 0) {
                try {
                    Settings.System.putInt(getContentResolver(),
                            Settings.System.WIFI_SLEEP_POLICY,
                            savedWifiSleepPolicy);
                } catch (Exception e) {
                }
            }
            // Sets the network preference back to Wi-Fi, undoing the mobile preference that
            // acquireWifiLock may have set.
            try {
                ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkPreference(ConnectivityManager.TYPE_WIFI);
            } catch (Exception e) {
            }
            if (closeType == 0) {
                showToast("Call Ended");
            }
            runOnUiThread(new CallEndedUpdater(this));
            rms.dynamicinfo.setCallEnded(true);
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setSpeakerphoneOn(false);
            audioManager.setBluetoothScoOn(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                audioManager.stopBluetoothSco();
            }
            audioManager.setMicrophoneMute(false);
            audioManager.setStreamSolo(0, false);
            audioManager.setMode(AudioManager.MODE_NORMAL);


            runOnUiThread(new DisconnectTask(this));

            callController.endCall(remote);
            // Nulling the controller here is what makes a second disconnectCall, and the
            // RefreshTask timer, do nothing.
            callController = null;

            // A short end-of-call buzz runs only when the ringer is in normal mode; any failure is
            // swallowed.
            try {
                AudioManager amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int rmode = amanager.getRingerMode();
                if ((rmode == AudioManager.RINGER_MODE_SILENT)
                        || (rmode == AudioManager.RINGER_MODE_VIBRATE)) {
                } else {
                    final Context closeContext = this;
                    Thread vthread = new RingerVibrateThread(this, closeContext);
                    vthread.start();
                }
            } catch (Exception mex) {
            }

            cancelNotification(this.app);

            // A call still ringing, neither answered nor rejected, is closed as missed through
            // hangUpCall, which also calls finish.
            if (callActive && !callEnded) {
                hangUpCall();
            } else {
                if (!callEnded) {
                    // Otherwise, unless the call has already been logged, numbers longer than 7
                    // characters are logged: type 2 without a callStruct, type 1 with one.
                    // Example: an 8-digit number gets an entry and a 7-digit number does not.
                    if (phoneNumber.length() > 7) {
                        if (callStruct == null) {
                            PhoneUtils.addCallLog(this, phoneNumber, 2, new Date().getTime(), callStartTime);
                        } else {
                            PhoneUtils.addCallLog(this, phoneNumber, 1, new Date().getTime(), callStartTime);
                        }
                    }
                }
            }

            // Closes and clears any session UiManager still holds, so the next call starts
            // without one.
            CallSession curSession = UiManager.getInstance().getCurrentSession();
            if (curSession != null) {
                curSession.close();
                UiManager.getInstance().setCurrentSession((CallSession) null);
            }
            callStartTime = 0;
            // The finish is delayed so that the "Call Ended" title and toast remain visible for a
            // while: 10 s for close type 1, 2 s for type 0.
            if (1 == closeType) {
                uiHandler.postDelayed(finishRunnable, 10 * 1000);
            } else {
                if (closeType == 0) {
                    uiHandler.postDelayed(finishRunnable, 2 * 1000);
                }
            }
        }
    }

    private static void onCallClosed() {
    }

    /**
     * Adds the overlay when a reading below 1.0 follows a far reading (above 1.0) or an unknown
     * one (-1), and removes it when a reading rises above 1.0. Example: -1 to 0.0 adds it, 0.0 to
     * 5.0 removes it, and 0.0 to 0.5 or 5.0 to exactly 1.0 change nothing. A repeat of the last
     * value is ignored.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.values != null) {
            if (lastProximityValue != event.values[0]) {
                // Cover the screen while the phone is held close to the face
                if (((lastProximityValue > 1.0f) || (lastProximityValue < 0.0f))
                        && (event.values[0] < 1.0f)) {
                    if (windowManager == null) {
                        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    }
                    if (proximityOverlay == null) {
                        proximityOverlay = new LinearLayout(this);
                        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.FILL_PARENT,
                                ViewGroup.LayoutParams.FILL_PARENT);
                        proximityOverlay.setLayoutParams(params);
                    }
                    // TYPE_PRIORITY_PHONE places the overlay above the call screen; being opaque,
                    // fully dimmed and at the lowest brightness, it blacks out the display while
                    // the phone is held near the face.
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.FILL_PARENT,
                            WindowManager.LayoutParams.FILL_PARENT,
                            WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                    WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES |
                                    WindowManager.LayoutParams.FLAG_FULLSCREEN |
                                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                            PixelFormat.OPAQUE);
                    params.alpha = FULL_ALPHA;
                    params.gravity = Gravity.CENTER;
                    params.dimAmount = 1.0f;
                    params.screenBrightness = 0.01f;
                    try {
                        windowManager.addView(proximityOverlay, params);
                    } catch (Exception e) {
                        lastProximityValue = -1.0f;
                    }
                } else {
                    if ((event.values[0] > 1.0f)) {
                        removeProximityOverlay();
                    }
                }
                // The new reading is stored whether or not the overlay was added or removed, so
                // the next event is compared with it.
                lastProximityValue = event.values[0];
            }
        }
    }

    /**
     * Performs the same overlay setup as the near branch of onSensorChanged, as a method of its
     * own.
     */
    private void addProximityOverlay() {
        if (windowManager == null) {
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        }
        if (proximityOverlay == null) {
            proximityOverlay = new LinearLayout(this);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT);
            proximityOverlay.setLayoutParams(params);
        }
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                PixelFormat.OPAQUE);
        params.alpha = FULL_ALPHA;
        params.gravity = Gravity.CENTER;
        params.dimAmount = 1.0f;
        params.screenBrightness = 0.01f;
        try {
            windowManager.addView(proximityOverlay, params);
        } catch (Exception e) {
            lastProximityValue = -1.0f;
        }
    }

    /**
     * Removal errors, such as an overlay that was never added, are swallowed and set the reading
     * back to unknown. The view object is kept so it can be added again.
     */
    private void removeProximityOverlay() {
        if (proximityOverlay != null) {
            try {
                windowManager.removeView(proximityOverlay);
            } catch (Exception e) {
                lastProximityValue = -1.0f;
            }
        }
    }

    /**
     * Builds a fresh full-size LinearLayout as the overlay's content.
     */
    private void createProximityOverlay() {
        proximityOverlay = new LinearLayout(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        proximityOverlay.setLayoutParams(params);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * With a connection type other than 0, only the network preference is switched to mobile. With
     * type 0 a Wi-Fi lock is created, first in high-performance mode and in full mode if that
     * throws or gives null, and acquired if not already held. The current sleep policy is then
     * saved and set to never sleep. Failures are swallowed.
     */
    private void acquireWifiLock() {
        if (CallbackRegistry.getConnectionType() != 0) {
            try {
                ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkPreference(ConnectivityManager.TYPE_MOBILE);
            } catch (Exception e) {
            }
        } else {
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            boolean success = true;
            try {
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "BraroTecWifiLock");
            } catch (Exception e) {
                success = false;
            }
            if ((success == false) || (wifiLock == null)) {
                try {
                    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "BraroTecWifiLock");
                } catch (Exception e) {
                }
            }
            if ((wifiLock != null) && !wifiLock.isHeld()) {
                wifiLock.acquire();
            }
            // Keep Wi-Fi awake during the call; the previous policy is restored on disconnect
            try {
                // If the setting does not exist, the saved value stays -1 and disconnectCall
                // restores nothing.
                savedWifiSleepPolicy = Settings.System.getInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY);
            } catch (Settings.SettingNotFoundException e) {
            }
            try {
                Settings.System.putInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reverses acquireWifiLock: it releases the lock if held, restores a saved sleep policy and
     * prefers Wi-Fi again; disconnectCall runs the same three steps inline.
     */
    private void releaseWifiLock() {
        if ((wifiLock != null) && (wifiLock.isHeld())) {
            wifiLock.release();
        }
        if (savedWifiSleepPolicy >= 0) {
            try {
                Settings.System.putInt(getContentResolver(),
                        Settings.System.WIFI_SLEEP_POLICY,
                        savedWifiSleepPolicy);
            } catch (Exception e) {
            }
        }
        try {
            ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkPreference(ConnectivityManager.TYPE_WIFI);
        } catch (Exception e) {
        }
    }

    /**
     * Starts the short end-of-call buzz unless the ringer is silent or on vibrate, the same check
     * disconnectCall runs inline.
     */
    private void startRingerCheck(Context closeContext) {
        AudioManager amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int rmode = amanager.getRingerMode();
        if ((rmode == AudioManager.RINGER_MODE_SILENT)
                || (rmode == AudioManager.RINGER_MODE_VIBRATE)) {
        } else {
            Thread vthread = new RingerVibrateThread(this, closeContext);
            vthread.start();
        }
    }

    /** Ends the call as the message says (CallController posts it when the engine ends the call). */
    static class CallHandler extends Handler {
        private final BraroTecVoIPCallScreen screen;

        /**
         * The byte argument is ignored.
         */
        CallHandler(BraroTecVoIPCallScreen screen, byte unused) {
            this.screen = screen;
        }

        /**
         * Runs on the looper of the thread that created the handler, which is the thread that ran
         * onCreate.
         */
        @Override
        public void handleMessage(Message msg) {
            screen.handleCallMessage(msg);
        }
    }

    /** Vibrates in a 1 s on, 1 s off pattern while the call rings. */
    static class VibrateThread extends Thread {
        private final BraroTecVoIPCallScreen screen;

        VibrateThread(BraroTecVoIPCallScreen screen, byte unused) {
            super("CallVibrate");
            this.screen = screen;
            // Setting the flag here, before start, means a stopRingAndVibration that runs right
            // after construction still stops the loop.
            screen.vibrating = true;
        }

        public void run() {
            // The loop stops when vibrating is cleared, the vibrator is null or the thread is
            // interrupted. vibrate returns at once, so each pass is a 1 s buzz inside a 2 s sleep.
            while (screen.vibrating && screen.vibrator != null) {
                screen.vibrator.vibrate(1000);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /** Nobody answered within 60 s: the call is missed. */
    static class IncomingTimeoutTask implements Runnable {
        private final BraroTecVoIPCallScreen screen;

        IncomingTimeoutTask(BraroTecVoIPCallScreen screen) {
            this.screen = screen;
        }

        public void run() {
            // The state is checked again when the task runs, so a call answered or ended in the
            // meantime is left alone.
            if (screen.callActive && !screen.callEnded) {
                screen.hangUpCall();
            }
        }
    }

    /** A Bluetooth device came or went: the Bluetooth button follows. */
    static class StatusReceiver extends BroadcastReceiver {
        private final BraroTecVoIPCallScreen screen;

        StatusReceiver(BraroTecVoIPCallScreen screen) {
            this.screen = screen;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while the screen is finishing are ignored.
            if (!screen.isFinishing()) {
                screen.updateBluetoothState();
            }
        }
    }

    /**
     * Posted on uiHandler by disconnectCall and run 2 s or 10 s after the call ends.
     */
    static class AutoFinishTask implements Runnable {
        private final BraroTecVoIPCallScreen screen;

        AutoFinishTask(BraroTecVoIPCallScreen screen) {
            this.screen = screen;
        }

        public void run() {
            screen.finish();
        }
    }

    /** The number fits several countries: the user picks one, and the call screen opens for it. */
    static class NumberRetryTask implements Runnable {
        private final BraroTecVoIPCallScreen screen;
        private final PhoneNumberParser parser;

        NumberRetryTask(BraroTecVoIPCallScreen screen, PhoneNumberParser parser) {
            this.screen = screen;
            this.parser = parser;
        }

        /**
         * Relaunches this activity with the original intent, keeping its action and extras, but
         * with a tel URI of "+" and the chosen candidate; this instance then finishes. Cancelling
         * the list only finishes. candidateLabels and candidateNumbers are read at the same index.
         */
        public void run() {
            new AlertDialog.Builder(screen).setTitle("Call which number?")
                    .setItems(parser.candidateLabels, new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int which) {
                            Intent intent = new Intent(screen.getIntent());
                            intent.setData(Uri.fromParts("tel", "+" + parser.candidateNumbers[which], null));
                            screen.startActivity(intent);
                            screen.finish();
                        }
                    }).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                        public void onCancel(android.content.DialogInterface dialog) {
                            screen.finish();
                        }
                    }).show();
        }
    }

    /**
     * Redraws a button from its Boolean tag on the UI thread, so code off that thread can request
     * the change.
     */
    static class ButtonStateUpdater implements Runnable {
        private final BraroTecVoIPCallScreen screen;
        private final View button;

        ButtonStateUpdater(BraroTecVoIPCallScreen screen, View button) {
            this.screen = screen;
            this.button = button;
        }

        public void run() {
            screen.updateButtonBackground(button);
        }
    }

    static class ErrorMessageTask implements Runnable {
        private final BraroTecVoIPCallScreen screen;
        private final String message;

        ErrorMessageTask(BraroTecVoIPCallScreen screen, String message) {
            this.screen = screen;
            this.message = message;
        }

        public void run() {
            // Skips the dialog once the screen is finishing, since a dialog cannot show for an
            // activity whose window is going away.
            if (!screen.isFinishing()) {
                screen.createCallDialog(message).show();
            }
        }
    }

    static class StatusMessageTask implements Runnable {
        private final BraroTecVoIPCallScreen screen;
        private final String message;

        StatusMessageTask(BraroTecVoIPCallScreen screen, String message) {
            this.screen = screen;
            this.message = message;
        }

        public void run() {
            android.widget.Toast.makeText(screen, message, android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    /** Frames the caller's picture: green for a user of the app, blue for a phone contact. */
    static class ContactTypeTask implements Runnable {
        private final BraroTecVoIPCallScreen screen;
        private final int contactState;

        ContactTypeTask(BraroTecVoIPCallScreen screen, int contactState) {
            this.screen = screen;
            this.contactState = contactState;
        }

        public void run() {
            View pic = screen.findViewById(R.id.profilepic);
            if (pic != null) {
                // Any state other than 1 or 2 sets a background of 0, which is fully transparent.
                pic.setBackgroundColor(contactState == 2 ? 0xff43a047 : contactState == 1 ? 0xff1e88e5 : 0);
            }
        }
    }

    /** Shows the connected call's duration; repeats each second while the call is up. */
    static class RefreshTask implements Runnable {
        private final BraroTecVoIPCallScreen screen;

        RefreshTask(BraroTecVoIPCallScreen screen) {
            this.screen = screen;
        }

        /**
         * Worked example: 125 s after callStartTime, 125 / 60 = 2 and 125 % 60 = 5, so the title
         * shows 2:05. The task posts itself again each second and stops once callStartTime is 0 or
         * the controller is gone.
         */
        public void run() {
            if (screen.callStartTime > 0 && screen.callController != null) {
                long seconds = (System.currentTimeMillis() - screen.callStartTime) / 1000;
                screen.setTitle(String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60));
                screen.uiHandler.postDelayed(this, 1000);
            }
        }
    }

    /** The call is over: the call buttons stop working. */
    static class DisconnectTask implements Runnable {
        private final BraroTecVoIPCallScreen screen;

        DisconnectTask(BraroTecVoIPCallScreen screen) {
            this.screen = screen;
        }

        /**
         * Hides the slider and disables the in-call buttons; the end-call button is disabled by
         * CallEndedUpdater instead.
         */
        public void run() {
            screen.hideSlidingTab();
            int[] ids = {R.id.btnMute, R.id.btnSpeaker, R.id.btnBluetooth, R.id.btnAddCall};
            for (int id : ids) {
                View v = screen.findViewById(id);
                if (v != null) {
                    v.setEnabled(false);
                }
            }
        }
    }

    /** The call's state (1 connecting, 3 ringing, 5 connected) in the title. */
    static class CallStateTask implements Runnable {
        private final BraroTecVoIPCallScreen screen;
        private final int state;

        CallStateTask(BraroTecVoIPCallScreen screen, int state) {
            this.screen = screen;
            this.state = state;
        }

        public void run() {
            // Any state number other than 5 or 3 shows "Connecting".
            screen.setTitle(state == 5 ? "Connected" : state == 3 ? "Ringing" : "Connecting");
        }
    }

    static class CallEndedUpdater implements Runnable {
        private final BraroTecVoIPCallScreen screen;

        CallEndedUpdater(BraroTecVoIPCallScreen screen) {
            this.screen = screen;
        }

        /**
         * Runs on the UI thread from disconnectCall; disabling the end-call button stops the ended
         * call from being ended again.
         */
        public void run() {
            screen.setTitle("Call Ended");
            View end = screen.findViewById(R.id.btnEndCall);
            if (end != null) {
                end.setEnabled(false);
            }
        }
    }

    /** A short buzz tells the user the call ended. */
    static class RingerVibrateThread extends Thread {
        private final Context context;

        /**
         * The screen argument is not kept; only the context is used to reach the vibrator.
         */
        RingerVibrateThread(BraroTecVoIPCallScreen screen, Context context) {
            super("CallEndVibrate");
            this.context = context;
        }

        public void run() {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                // One 100 ms buzz; the thread ends right after starting it.
                v.vibrate(100);
            }
        }
    }
}
