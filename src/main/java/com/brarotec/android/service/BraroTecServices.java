/*
 * Runs a long-lived Android service that owns the native engine and turns start intents into
 * engine calls. onCreate builds the engine objects, reads or probes codec support, hands audio and
 * device data to the engine, restores a saved session and sets up push registration, network
 * listening and a contacts observer. Each intent carrying an "op" code and a "params" bundle goes
 * through executeOperation, which calls the matching engine method and turns a negative status
 * into an event for the UI. A retry-later status parks the request until onRequestComplete replays
 * it. The network fields are shared state, re-sent to the engine on login and on network changes,
 * and onDestroy tears everything down and ends the process.
 */
package com.brarotec.android.service;

import app.config.UiManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.brarotec.android.ApiClient;
import com.brarotec.android.CallSession;
import com.brarotec.android.CallStatusUtil;
import com.brarotec.android.GCMIntentService;
import com.brarotec.android.MainGridActivity;
import com.brarotec.android.NetworkEventListener;
import com.brarotec.android.BraroTec;
import com.brarotec.android.BraroTecRMS;
import com.brarotec.android.contactsync.ContactSyncManager;
import com.brarotec.android.contactsync.SyncContactsService;
import com.brarotec.android.jni.JNIAPIGlue;
import com.brarotec.android.jni.JNIMain;
import app.util.AppUtils;
import com.brarotec.android.utils.CallbackRegistry;
import app.util.DeviceUtils;
import com.brarotec.android.utils.NetStateHelper;
import com.brarotec.android.utils.NetworkListener;
import com.brarotec.android.utils.StartupHelper;
import com.brarotec.android.voipcall.AudioDeviceInfo;
import com.brarotec.android.voipcall.CallInfo;
import com.brarotec.android.voipcall.CallListener;
import com.brarotec.android.voipcall.CodecSupport;
import com.brarotec.android.voipcall.BraroTecVoIPCallScreen;

import java.util.Arrays;

/**
 * Implements four callback interfaces so the engine, the network helper and the push and call code
 * can call back into this one service instance.
 */
public class BraroTecServices extends Service implements NetworkEventListener,
		JNIToJavaInterface.APIRequestCompleteNotification, NetworkListener, CallListener {
	
	/**
	 * The same id is used when onCreate and op 300 put the service in the foreground.
	 */
	public static final int NOTIFICATION_ID = 83739039;
	private static NetStateHelper netStateHelper = null;
	/**
	 * handleIntent accepts intents with this action and also intents with no action at all.
	 */
	public static String actionExecute = "com.brarotec.android.action.EXECUTE_TRINGMEAPI";
	/**
	 * Static, and read by ContactsObserver through the outer class; onDestroy closes it and sets
	 * it to null.
	 */
	private static BraroTecRMS rmsStore = null;
	private static Application application = null;
	private static AppStateHolder appStateHolder = null;
	private static JNIMain jniMain = null;
	static JNIAPIGlue jniApiGlue = null;
	/**
	 * Set on entry to executeOperation for every op, known or not, and reset to -1 on logout.
	 */
	public static int currentOp = -1;
	public static Notification notification = null;
	AsyncTask task;
	private ApiClient session = null;

	private CallbackRegistry networkMonitor = null;
	private Handler handler = null;
	private ContactsObserver contactObserver = null;

	/**
	 * Negative engine statuses matched by the final switch in executeOperation; -6 has no constant
	 * and ends in the default branch.
	 */
	private final int errorUnknown = -1;
	private final int errorInvalidArgs = -2;
	private final int errorBusy = -3;
	private final int errorRetryLater = -4;
	private final int errorNeedsLogin = -5;
	private final int errorNoNetwork = -7;
	private final int errorCancelled = -8;
	/**
	 * Holds one request deferred by errorRetryLater; a second deferral overwrites the first, and
	 * only values above 0 are replayed.
	 */
	private int pendingOp = -1;
	private Bundle pendingParams = null;
	/**
	 * Last known network, written by updateNetworkInfo and updateNetwork and passed to the engine
	 * at login; -1 means no network has been seen yet.
	 */
	short networkType = -1;
	String networkName = "";
	String networkGateway = "";

	private Handler uiHandler = new Handler();

	String networkKey = "";

	/**
	 * Filled by DeviceIdThread, so it can still be null right after onCreate returns.
	 */
	byte[] deviceIdBytes = null;

	private Runnable pollRunnable = new PollRunnable(this);

	/**
	 * 0 means no token sent yet; logout resets it so the next lock-screen refresh resends at once.
	 */
	private long lastGcmSentMillis = 0;

	public BraroTecServices() {
		super();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		jniMain = new JNIMain();
		jniApiGlue = new JNIAPIGlue();
		try {
			// A trailing '\0' is appended before the thread turns the id into bytes; an empty id
			// is skipped, and any exception leaves deviceIdBytes null.
			String deviceId =  DeviceUtils.getSerialOrRandomId();
			if (deviceId.length() > 0) {
				deviceId = deviceId + '\0';
				new DeviceIdThread(this, deviceId).start();
			}
		}
		catch (Exception e) {
		}

		// Static, so it is created once per process and reused if the service is created again.
		if (netStateHelper == null) {
			this.getApplicationContext();
			netStateHelper = new NetStateHelper();
		}

		if (rmsStore == null) {
			BraroTec app = (BraroTec) getApplication();
			rmsStore = app.getRms();
		}
		// Has to run after rmsStore is set, because buildNotification reads the notification
		// settings from it.
		buildNotification();

		// A negative stored value means codecs were never probed, which triggers the probe;
		// otherwise bit 8 decides c2cSupport, e.g. stored 9 gives 0 and stored 1 gives -1.
		short codecSupport = rmsStore.isJRCodecsSupported();
		short c2cSupport = 0;
		if (codecSupport < 0) {
			c2cSupport = CodecSupport.startProbe();
			CodecSupport.endProbe();
		} else {
			if ((codecSupport & 8) > 0)
				c2cSupport = 0;
			else
				c2cSupport = -1;
		}

		if (session == null) {
			BraroTec app = (BraroTec) getApplication();
			session = app.getApiClient();
		}

		BraroTec ringmeApp = (BraroTec) getApplication();
		appStateHolder = new AppStateHolder(ringmeApp);

		// After a probe the stored value is 1 or 0 from the probe result, plus 8 when startProbe
		// returned 0; e.g. both results 0 store 9, so the next start skips the probe.
		if (codecSupport < 0) {
			if (CodecSupport.getProbeResult() == 0) {
				codecSupport = 1;
			} else {
				codecSupport = 0;
			}
			if (c2cSupport == 0) {
				codecSupport = (short) (codecSupport | 8);
			}
			rmsStore.updateJRCodecsSupported(codecSupport);
		}
		
		// The callback bridge is initialized before the engine, and the engine before it receives
		// audio and device data.
		JNIToJavaInterface.initialize((BraroTec) getApplication(), rmsStore);
		jniMain.Initialize();
        // c2cSupport == 0 is passed as a flag to each of the four shared-buffer lookups.
        jniMain.setJavaAudioInfo(rmsStore.getAudioMode(), codecSupport,
                AudioDeviceInfo.getRecordBuffer(), AudioDeviceInfo.getRecordFrameSize(),
                AudioDeviceInfo.getRecordFrameCount(), AudioDeviceInfo.getSharedBuffer(0, c2cSupport == 0),
                AudioDeviceInfo.getSharedBuffer(1, c2cSupport == 0), AudioDeviceInfo.getSharedBuffer(2, c2cSupport == 0),
                AudioDeviceInfo.getSharedBuffer(3, c2cSupport == 0));
		jniMain.setDeviceInfo(rmsStore.getDeviceId(),DeviceUtils.getAppVersion(((BraroTec) getApplication()))
				, rmsStore.getIMEI(), DeviceUtils.getAndroidVersion(), 
				DeviceUtils.getSdkVersion(), rmsStore.getCountryCode(), 
				AppUtils.getCpuVendorId(), AppUtils.getCpuModelName());
		// If either of the first two push-library calls throws, push setup is skipped; otherwise
		// an empty registration id starts a registration, and a stored id is sent either directly
		// or through RegisterTask.
		boolean gcmReady = true;
		try {
			com.google.android.gcm.b.a(this);
			com.google.android.gcm.b.b(this);
		} catch (Exception e) {
			gcmReady = false;
		}
		if (gcmReady) {
            String regId = com.google.android.gcm.b.g(this);
            GCMIntentService.setListener(this);
            if (regId.equals("")) {
				com.google.android.gcm.b.a(this, new String[] {"YOUR_GCM_SENDER_ID"});
            } else if (com.google.android.gcm.b.j(this)) {
				sendGcmToken(regId, false);
            } else {
                task = new RegisterTask(this,this, regId);
                task.execute(new Void[] {null, null, null});
            }
		}

		// A UID above 0 means a user is stored, so that user is opened before the session is
		// restored.
		if (rmsStore.getUID() > 0) {
			StartupHelper.getInstance(this.getApplicationContext()).openUser(rmsStore.getUID());
		}

		// A non-empty cookie marks a saved session; if hasIMSIChanged reports true the user is
		// logged out and onCreate returns here, skipping the network, listener and
		// contacts-observer setup below.
		if (rmsStore.getCookie().length() > 0) {
			try {
				if (rmsStore.hasIMSIChanged()) {
					rmsStore.updateLogout();
					this.session.reset();
					UiManager.getInstance().showScreen(1);
					return;
				}
			} catch (Exception e) {
			}
			jniApiGlue.setLastKnownCredits(rmsStore.getCredits());
			// The name is passed empty and the random-call setting becomes 1 or 0.
			jniApiGlue.setCredentials(rmsStore.getEmail(),
					"", rmsStore.getPassword(), rmsStore.getCookieB(), rmsStore.getUID(), 
					(short) ((rmsStore.isRandomCallEnabled()) ? 1 : 0), (short) 0,
					AppUtils.getEmailStatus(rmsStore.getEmail()));
			ContactSyncManager.startSync(rmsStore.getUID(),this);
			// The service only goes to the foreground at start when the user enabled the app
			// notification.
			if(rmsStore.isApplicationNotificationEnabled()) {
				super.startForeground(NOTIFICATION_ID, notification);
			}
		}

		{
			// Any non-zero engine value counts as enabled.
			boolean isAudioEnabled = jniApiGlue.isAudioOptionEnabled() != 0;
			rmsStore.setAudioModeEnabled(isAudioEnabled);
		}

		// Must exist before ContactsObserver is built, since the observer delivers onChange on
		// this handler.
		handler = new Handler();
		updateNetworkInfo();

		{
			BraroTec app = (BraroTec) getApplication();
			networkMonitor = new CallbackRegistry(app);
			// The listener is set before notifyNetwork so that the initial notification reaches
			// this service.
			CallbackRegistry.setNetworkListener(this);
			CallbackRegistry.notifyNetwork(null, true);
		}
		
		{
			contactObserver = new ContactsObserver(this, handler);
			ContentResolver cr = getContentResolver();
			// Passing true also reports changes to descendant URIs of the phone data URI.
			cr.registerContentObserver(
	                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, true, contactObserver);
		}

		return;
	}

	/**
	 * Same registration sequence as in onCreate, used when the push status reports an error; a
	 * throwing setup call just returns.
	 */
	private void registerForGcm() {
		try {
			com.google.android.gcm.b.a(this);
			com.google.android.gcm.b.b(this);
		} catch (Exception e) {
			return;
		}
        String regId = com.google.android.gcm.b.g(this);
        GCMIntentService.setListener(this);
        if (regId.equals("")) {
			com.google.android.gcm.b.a(this, new String[] {"YOUR_GCM_SENDER_ID"});
        } else if (com.google.android.gcm.b.j(this)) {
			sendGcmToken(regId, false);
        } else {
            task = new RegisterTask(this,this, regId);
            task.execute(new Void[] {null, null, null});
        }
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId) {
		handleIntent(intent);
		return;
	}


	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		handleIntent(intent);
		// START_STICKY lets the system restart the service with a null intent, which handleIntent
		// ignores.
		return START_STICKY;
	}

	private void handleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if ((action == null) || (actionExecute.compareTo(action) == 0)) {
				// A missing "op" gives -1, which reaches the default case and does nothing; ops
				// that read params need a non-null bundle.
				int op = intent.getIntExtra("op", -1);
				Bundle params = intent.getBundleExtra("params");
				executeOperation(op, params);
			}
		}

		return;
	}

	private boolean registerApiHandler() {
		JNIToJavaInterface.registerAPIRequestCompleteNotificationHandler(this);
		return false;
	}

	@Override
	public final void onRequestComplete() {
		JNIToJavaInterface.registerAPIRequestCompleteNotificationHandler(null);
		if (pendingOp > 0) {
			int op = pendingOp;
			Bundle params = pendingParams;

			pendingOp = -1;
			pendingParams = null;
			executeOperation(op, params);
		}
	}

	private void executeOperation(int op, Bundle params) {
		int status = 0;
		int retStatus = 0;

		currentOp = op;

		switch (op) {
		case ApiClient.OP_LOGIN:
			// The session is marked active before the credentials go to the engine.
			rmsStore.dynamicinfo.setSessionActive(true);
			String email = params.getString("email");
			String password = params.getString("password");
            status = jniApiGlue.setCredentials(email, params
                    .getString("name"), password,
                    params.getByteArray("cookie"), params.getInt("uid"),
                    (short) ((rmsStore.isRandomCallEnabled()) ? 1 : 0),
                    params.getShort("enableemailsuggestion"),
					AppUtils.getEmailStatus(email));
			// A -1 status sends event 2 with code 14, or 27 when the password is empty, and
			// returns before the generic status mapping.
			if (-1 == status) {
				int rmsError = 14;
				if (password.length() == 0) {
					rmsError = 27;
				}
				JNIToJavaInterface.HandleEvent(2, rmsError, op, (short) 0, null, 0);
				return;
			} else {
				jniApiGlue.setNetwork(networkName, networkType, networkKey, networkGateway);
			}
			break;
		case 3:
			status = jniApiGlue.c2c(params.getLongArray("phones"), 
					params.getInt("size"));
			break;
		case ApiClient.OP_SET_CALLER_ID:
			status = jniApiGlue.setCallerId(params.getLong("phone"));
			break;
		case ApiClient.OP_VERIFY_CALLER_ID:
			status = jniApiGlue.verifyCallerId(params.getInt("code"), 0);
			break;
		case ApiClient.OP_GET_CREDITS:
			status = jniApiGlue.getCredits();
			break;
		case ApiClient.OP_RESET_PASSWORD:
			// Code 0 starts a reset and shows screen 23; a positive code completes it and logs in
			// with a zeroed 16-byte cookie and uid 0. The case always returns, so the generic
			// mapping below is skipped.
			int changePasswordCode = params.getInt("code");
			status = jniApiGlue.resetPassword(changePasswordCode,
					params.getString("useremail"),
					params.getString("password"));
			if (status == 0) {
				if (changePasswordCode == 0) {
					rmsStore.resetPasswordChangeInitiated(true);
					UiManager.getInstance().showScreenWithEmail(23, params.getString("useremail"));
				} else if (changePasswordCode > 0) {
					/*
					 * Complete the login procedure with the new password
					 */
					byte[] cookie = new byte[16];
					Arrays.fill(cookie, (byte) '\0');
					String loginUserEmail = params.getString("useremail");
					status = jniApiGlue.setCredentials(loginUserEmail, "",
							params.getString("password"), cookie, 0, (short) 0,
							(short) 0, AppUtils.getEmailStatus(loginUserEmail));
					jniApiGlue.setNetwork(networkName, networkType, networkKey, networkGateway);
					Toast.makeText(((BraroTec) getApplication()),
							"Password successfully set, logging in, please wait ..", Toast.LENGTH_LONG).show();
					UiManager.getInstance().closeScreen(24);
				}
			} else {
				if (changePasswordCode > 0) {
					UiManager.getInstance().showAlertDialog("Verification Failed", "Invalid code, please re-enter");
					UiManager.getInstance().showScreenWithEmail(23, params.getString("useremail"));
				} else {
					Toast.makeText(((BraroTec) getApplication()),
							"Server is busy, retry after some time", Toast.LENGTH_LONG).show();
				}
			}
			return;
		case 17:
			status = jniApiGlue.getRates(params.getLongArray("phones"), 
					params.getInt("count"));
			break;
		case 51:
			status = jniApiGlue.addContacts(params.getLongArray("phones"),
					params.getInt("count"));
			break;
		case ApiClient.OP_DEL_CONTACTS:
			status = jniApiGlue.delContacts(params.getLongArray("phones"),
					params.getInt("count"));
			break;
		case 61:
			status = jniApiGlue.sendContact(params.getLongArray("phones"),
					params.getInt("count"), params.getString("name"),
					params.getString("useremail"));
			break;
		case 65:
			status = jniApiGlue.verifyCIDviaSMS(
					params.getLong("phone"));
			break;
		case ApiClient.OP_SMS_TOKEN:
			status = jniApiGlue.receivedSMSToken(
					params.getLong("phone"),
					params.getString("token"));
			break;
		case 67:
			status = jniApiGlue.CIDSMSSendStatus(params.getShort("status"));
			break;
		case ApiClient.OP_CANCEL:
			status = jniApiGlue.cancel(params.getShort("op"));
			break;
		case 106:
			status = jniApiGlue.ignore();
			break;
		case 109:
			status = jniApiGlue.getURLs();
			break;
		case 111:
			rmsStore.dynamicinfo.setSmsIdle(false);
			status = jniApiGlue.sms(
					params.getLongArray("phones"),
					params.getInt("size"),
					params.getString("message"),
					params.getInt("offset"));
			break;
		case 256:
			// The byte is widened to int, then cast to short for the engine.
			int lCallType = params.getByte("paid");
			status = jniApiGlue.call(params.getLong("phone"),(short)lCallType);
			break;
		case 257:
			status = jniApiGlue.callHangup(1);
			break;
		case ApiClient.OP_ANSWER:
			status = jniApiGlue.answer(params.getShort("accept"));
			break;
		case 259:
			status = jniApiGlue.enableChitChat(params.getShort("enable"));
			break;
		case ApiClient.OP_LOGOUT:
			// logout; falls through to leave the foreground state as well
			ContactSyncManager.stopSync();
			this.stopService(new Intent(this, SyncContactsService.class));
			stopJni();
			rmsStore.dynamicinfo.setSessionActive(false);
			// Clearing the pending request keeps a deferred op from replaying after logout.
			pendingOp = -1;
			pendingParams = null;
			currentOp = -1;
			CallSession.close();
			lastGcmSentMillis = 0;
			UiManager.getInstance().setState(1);
			CallStatusUtil.updateStatus(true,0L);
			UiManager.getInstance().onLogoutDone();
		// Reached directly and by fall-through from logout, so both leave the foreground state.
		case 301:
			super.stopForeground(true);
			break;
		case ApiClient.OP_NETWORK_REFRESH:
			updateNetworkInfo();
			break;
		case 262:
			// The network is refreshed before the call is set up; on status 0 the call screen
			// opens with the call id cut to an int and a null name replaced by "".
			updateNetworkInfo();
			status = jniApiGlue.setupIncomingCall(params.getLong("regaddr"),
					params.getLong("callid"),
					params.getShort("txcodec"),
					params.getShort("rxcodec"));
			if (status == 0) {
				UiManager.getInstance().onIncomingCallSetUp(this);
				String remoteName = (params.getString("name") == null) ? "" : params.getString("name");
				CallInfo callStruct = new CallInfo((int)(params.getLong("callid")), params.getShort("rxcodec"),
					params.getShort("txcodec"), params.getString("callerid"), remoteName);
				Intent intentNew = new Intent(Intent.ACTION_ANSWER);
				intentNew.setClass(this, BraroTecVoIPCallScreen.class);
				intentNew.setData(Uri.fromParts("tel", params.getString("callerid"), null));
				intentNew.putExtra("callstruct", callStruct);
				// NEW_TASK is needed because the activity is started from a service context.
				intentNew.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intentNew);
			}
			break;
		case 263:
			status = jniApiGlue.inForeground(params.getShort("foreground"));
			break;
		case ApiClient.OP_AUDIO_MODE:
			jniApiGlue.setAudioMode(params.getInt("audiomode"));
			break;
		case ApiClient.OP_MUTE:
			jniApiGlue.muteMicrophone(params.getShort("mute"));
			break;
		case 300:
			super.startForeground(NOTIFICATION_ID, notification);
			break;
		default:
			break;
		}

		// Only ops below 256 report failures here, so call ops never send this event; e.g.
		// errorBusy (-3) sends event 1 with code 2 and the current credits.
		if ((status < 0) && (op < 256)) {
			switch (status) {
			case errorCancelled:
			case errorNoNetwork:
				retStatus = 1;
				break;
			case errorNeedsLogin:
				retStatus = 21;
				break;
			case errorRetryLater:
				// retry once the pending API request completes
				pendingOp = op;
				// The bundle is kept by reference until onRequestComplete replays it.
				pendingParams = params;
				JNIToJavaInterface.registerAPIRequestCompleteNotificationHandler(this);
				return;
			case errorBusy:
				retStatus = 2;
				break;
			case errorInvalidArgs:
				retStatus = 1003;
				break;
			case errorUnknown:
			default:
				retStatus = 1;
				break;
			}

			JNIToJavaInterface.HandleEvent(1,
					retStatus, op, rmsStore.getCredits(), null, 0);
		}
	}

	private void updateNetworkInfo() {
		// A negative connection type leaves all network fields and the engine unchanged.
		int res = CallbackRegistry.getConnectionType();
		String gateway = "", name = "";
		short netType = -1;

		if (res >= 0) {
			// Type 0 is Wi-Fi: the BSSID is the name and the DHCP gateway is turned into a string;
			// any other type uses the operator name, an empty gateway and the type itself.
			if (res == 0) {
				netType = 0;
				WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
				name = wifi.getConnectionInfo().getBSSID();
				gateway = CallbackRegistry
						.ipToString(wifi.getDhcpInfo().gateway);
			} else {
				name = ((TelephonyManager) this
						.getSystemService(Context.TELEPHONY_SERVICE))
						.getNetworkOperatorName();
				gateway = "";
				netType = (short) res;
			}
			networkName = name;
			networkType = netType;
			networkKey = AppUtils.getNetworkKey();
			networkGateway = gateway;
			jniApiGlue.setNetwork(name, netType, networkKey, gateway);
		}
	}

	private boolean isSameNetwork() {

		return (AppUtils.getNetworkKey().compareTo(networkKey) == 0);
	}

	@Override
	public boolean stopService(Intent arg0) {
		return super.stopService(arg0);
	}

	@Override
	public void onDestroy() {

		// The engine is de-initialized first; System.exit at the end ends the process, so every
		// static field starts fresh on the next start.
		jniMain.DeInitialize();
		jniMain = null;

		if (task != null) {
			task.cancel(true);
		}
		task = null;
		try {
			com.google.android.gcm.b.d(this.getApplicationContext());
		} catch (Exception e) {
		}
		ContactSyncManager.stopSync();
		UiManager.getInstance().release();
		this.stopService(new Intent(this, SyncContactsService.class));
		GCMIntentService.setListener(null);
		CallbackRegistry.setNetworkListener(null);
		if (null != networkMonitor) {
			networkMonitor.unregister();
		}
		networkMonitor = null;
		StartupHelper.getInstance(this).closeUser();
		if (null != rmsStore)
			rmsStore.Close();
		rmsStore = null;
		super.stopForeground(true);
		super.onDestroy();
		System.runFinalization();
		System.exit(0);
	}

	private static void setApplication(Application instance) {
		application = instance;
	}

	@Override
	public Context getApplicationContext() {
		// Falls back to the static application when the superclass throws or returns null; that
		// field is only set through setApplication.
		Context superApp = null;
		try {
			superApp = super.getApplicationContext();
		} catch (Exception e) {
		}
		Context appContext = superApp == null ? application : superApp;
		return appContext;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns a plain Binder with no methods, so binding clients get no interface.
		return new Binder();
	}
	
	@Override
	public final void updateNetwork(boolean networkAvailable, short type,
			String name, String gateway) {
		// A cookie shorter than 2 characters means no login, and the update is ignored, fields
		// included.
		if (rmsStore.getCookie().length() < 2) {
			return;
		}
		this.networkName = name;
		this.networkType = type;
		this.networkGateway = gateway;

		if (rmsStore.dynamicinfo.isSessionActive()) {
			if (networkAvailable) {
				// Removing before posting means repeated network-up events within 2 seconds end in
				// one refresh.
				uiHandler.removeCallbacks(pollRunnable);
				if (rmsStore.dynamicinfo.isSessionActive()) {
					uiHandler.postDelayed(pollRunnable, 2000);
				}
			} else {
				// On loss the pending refresh is cancelled only if the registry also reports no
				// connection.
				if (!CallbackRegistry.isConnected((BraroTec) getApplication())) {
					uiHandler.removeCallbacks(pollRunnable);
				}
			}
		}

		return;
	}

	private void schedulePoll() {
		if (rmsStore.dynamicinfo.isSessionActive()) {
			uiHandler.postDelayed(pollRunnable, 50);
		}
	}

	private static void stopJni() {
		jniApiGlue.stop(0);
	}

	@Override
	public final void onLocationUpdate(short status, short isKnownLocation,
			short latitude, short longitude, float latitudeReference,
			float longitudeReference, float dAreaCodeRef) {
		jniApiGlue.sendLocationInfo(status, isKnownLocation, latitude, longitude,
				latitudeReference,longitudeReference,dAreaCodeRef);


		return;
	}

	@Override
    public final void onNetworkRefresh() {
		updateNetworkInfo();
        return;
    }

	@Override
    public final void onGcmRefresh(boolean connectionPresent, boolean isLockScreen) {
    	// isLockScreen turns on the 15-minute resend in sendGcmToken.
    	sendGcmToken(com.google.android.gcm.b.g(this), isLockScreen);
    }

	@Override
	public final void onPushStatusChanged(boolean registered, boolean error) {
		if (error) {
			// An error restarts registration; otherwise the current token is offered for sending.
			registerForGcm();
		} else {
			sendGcmToken(com.google.android.gcm.b.g(this), false);
		}
	}

    // Resends the token when it changed, or on request after 15 minutes
    private void sendGcmToken(String token, boolean isLockScreen) {
    	// An empty token is never sent.
    	if (token.length() == 0)
    		return;
    	boolean timerRefresh = false;
		long currentTime = System.currentTimeMillis();
    	// 15*60*1000 is 900000 ms; with lastGcmSentMillis 0 the first lock-screen call always
    	// resends.
    	if (isLockScreen && ((currentTime - lastGcmSentMillis) > (15*60*1000))) {
    		timerRefresh = true;
    	}

    	if (rmsStore.isGCMTokenChanged(token) || timerRefresh) {
    		lastGcmSentMillis = System.currentTimeMillis();
    		// The token is marked as not sent before it goes to the engine.
    		rmsStore.setGCMTokenSent(false);
    		jniApiGlue.setGCMToken(token, (short) token.length());
    	}
    }

	private synchronized void buildNotification(){
		// This local shadows the static application field.
		Context  application = getApplication();
		Intent notificationIntent = new Intent(application, MainGridActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | 
				Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		notification = new Notification(2130837690, "", System.currentTimeMillis());
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notificationIntent = new Intent(this, MainGridActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_IMMUTABLE);

		notification.contentIntent = contentIntent;
		notification.when = 0;
		// Replaces the Notification built above, keeping only its content intent.
		notification = new Notification.Builder(application).setSmallIcon(2130837690)
				.setContentTitle("BraroTec").setContentText("Free Calls & Messaging! - Tap here")
				.setContentIntent(contentIntent).setOngoing(true).build();
		notification.flags |= Notification.FLAG_NO_CLEAR;
		
		// The icon and the when value both follow the same show setting from rmsStore.
		notification.icon = ((rmsStore.isApplicationNotificationShow() ? 2130837690 : 2130837512 ));
		
		long time = 0;
		

		// Build.VERSION.SDK is parsed as an int to choose between two fixed when values.
		if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD){
			time = -9223372036854775807L;
		} else{
			time = Long.MAX_VALUE;
		}

		notification.when = rmsStore.isApplicationNotificationShow() ? System.currentTimeMillis() : (time);		
	}

	/** Keeps the application the service runs for. */
	static class AppStateHolder {
		final BraroTec app;

		AppStateHolder(BraroTec app) {
			this.app = app;
		}
	}

	/** Hands the engine the current network again, posted after the network came back. */
	static class PollRunnable implements Runnable {
		final BraroTecServices service;

		PollRunnable(BraroTecServices service) {
			this.service = service;
		}

		public void run() {
			service.updateNetworkInfo();
		}
	}

	/** Keeps the device id, off the start-up path. */
	static class DeviceIdThread extends Thread {
		final BraroTecServices service;
		final String deviceId;

		DeviceIdThread(BraroTecServices service, String deviceId) {
			this.service = service;
			this.deviceId = deviceId;
		}

		public void run() {
			// getBytes uses the platform default charset.
			service.deviceIdBytes = deviceId.getBytes();
		}
	}

	/** Registers the push token with the server through the engine, off the main thread. */
	static class RegisterTask extends AsyncTask<Void, Void, Void> {
		final Context context;
		final BraroTecServices service;
		final String regId;

		RegisterTask(Context context, BraroTecServices service, String regId) {
			this.context = context;
			this.service = service;
			this.regId = regId;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Sends the token with the lock-screen flag off, then marks the registration as done
			// on the server through GCMRegistrar.
			service.sendGcmToken(regId, false);
			com.google.android.gcm.GCMRegistrar.setRegisteredOnServer(context, true);
			return null;
		}
	}

	/** Re-syncs the contacts of the signed-in user when the phone's contacts change. */
	static class ContactsObserver extends android.database.ContentObserver {
		final BraroTecServices service;

		ContactsObserver(BraroTecServices service, Handler handler) {
			super(handler);
			this.service = service;
		}

		@Override
		public void onChange(boolean selfChange) {
			// Reads the static rmsStore, which is null after onDestroy, so the null check keeps
			// late callbacks from syncing.
			if (rmsStore != null && rmsStore.getUID() > 0) {
				ContactSyncManager.startSync(rmsStore.getUID(), service);
			}
		}
	}
}
