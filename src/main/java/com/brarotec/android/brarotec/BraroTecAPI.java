package com.brarotec.android.brarotec;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;

import app.config.UiManager;
import app.callaudio.CallStateListener;
import app.callaudio.LocationTracker;
import app.callaudio.NetworkStateReceiver;
import app.contacts.ContactsManager;
import app.gcm.GcmHelper;
import app.session.SettingsManager;
import app.session.SettingsStore;
import app.sms.NativeSmsManager;
import app.util.AppUtils;
import app.util.CrashLogger;
import app.util.DeviceUtils;
import app.util.HttpUtils;
import app.util.NetworkUtils;
import app.util.NotificationHelper;
import app.util.PhoneUtils;

import com.brarotec.android.MainApplication;
import com.brarotec.android.activities.MainActivity;
import com.brarotec.android.jni.JNIAPI;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Timer;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Single client for the server API. It queues requests, parses replies into the shared Response,
 * and reacts to network, location and call-state changes.
 */
public class BraroTecAPI implements NetworkStateReceiver.NetworkChangeListener, LocationTracker.LocationCallback, CallStateListener.CallStateCallback {
	public static String TAG = "API";
	public static final int AUDIOMODE_AUTO = 0;
	public static final int AUDIOMODE_ENHANCED = 1;
	public static final int AUDIOMODE_OPENSLES = 2;
	public static final int AUDIOMODE_JAVA = 3;
	public static final int KEEP_ALIVE_TIME = 10;
	public static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
	public static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
	/**
	 * The pool runs NUMBER_OF_CORES threads and holds at most two waiting tasks. Further tasks are
	 * rejected, and execute reports that.
	 */
	public static int QUEUE_CAPACITY = 2;
	public ThreadPoolExecutor mThreadPool;
	public BlockingQueue<Runnable> mWorkQueue = null;
	public boolean mLogoutInvoked = false;

	public static boolean mResponseReceived = false;
	public static BraroTecAPI _instance = null;

	/**
	 * Orders favorite ids by contact name, ignoring case. Every compared key must be present in
	 * the given favorites map, or the name lookup fails and compare throws.
	 */
	public class FavoritesComparator implements java.util.Comparator {
		public HashMap<Long, ContactInfo> favorites;
		
		public FavoritesComparator(HashMap<Long, ContactInfo> favorites) {
			this.favorites = favorites;
		}
		
		@Override
		public int compare(Object lhs, Object rhs) {
			int result = favorites.get(lhs).name.compareToIgnoreCase(favorites.get(rhs).name);
			// Equal names must not merge different contacts in the sorted map
			if (result == 0)
				result = ((Long) lhs).compareTo((Long) rhs);
			return result;
		}
	}
	
	public interface ContactsReceiver {
		public void onContactsChanged(Map<Long, ContactInfo> sortedContacts);
	}
	
	public interface RecentsReceiver {
		public void onRecentsChanged(List<ContactInfo> recents);
	}
		
	public Gson mGson = null;
	
	public ContactsReceiver mContactsReceiver = null;
	public RecentsReceiver mRecentReceiver = null;
	
	public Response mResponse = null;
	/**
	 * A separate object that keeps copies of the key fields only. With instance creation on, the
	 * parsed reply is mResponse itself, so comparing mResponse with itself would never find a
	 * change.
	 */
	public Response mPrevResponse = new Response();
	
	public SettingsStore mSettings = null;
	
	public boolean jsonPopulationByInstanceCreation = false; // Create and use the Response object directly in JSON, instead of creating separate objects and copying later

    public JNIAPI mJni = null;
    public boolean mJNICookieUpdated = false;
  
    public Field[] mFields;
    
	public static final int LOGINFLAG_EXTRAINFO	= 1;
	public static final int LOGINFLAG_REFERRALINFO	= 2;

	public static final int USERFLAG_FEMALE       = 0x00000004;
	public static final int USERFLAG_HASPIC       = 0x00000008;
	public static final int USERFLAG_PAYPAL       = 0x00040000;
	public static final int USERFLAG_NETBANKING   = 0x00080000;
	public static final int USERFLAG_MADEPAYMENT  = 0x00400000;
	
	public static String mDefaultPaymentURL = "https://api.voiceapp.example/payment/";
	
    public static long mCallPlacedTime = 0;
    public int mAudioMode= AUDIOMODE_AUTO;
    public int MAX_RECENT_ENTRIES = 25;

    public boolean m_connected;
    public boolean m_wifi;
    public boolean m_fastConnection;
    public int m_networkType;
    public String m_networkName;
    public String m_gateway;
    public String m_ipaddress;
    
    public long mLastResponseTime = 0;
    public long mLastCallbackTime = 0;
    
	public String mConnError = "{\"result\":\"CONNFAIL\", \"subresult\":\"\", \"error\":\"Connection Timeout\"}";
	public String mNoNetError = "{\"result\":\"CONNFAIL\", \"subresult\":\"NONETWORK\", \"error\":\"No Network\"}";
	public SettingsManager mRMS;
	
	public FavoritesComparator mComparator = null;

	public boolean mNewVersion = false;

	public Timer mExitTimer = null;
	
	// Field names match the keys of the server JSON
	public static class KbEntry
	{
		public int a = 0;
		public String b = null;
		public int c = 0;
	}
	
	public static class SupportKbList {
		public KbEntry[] a;
	}
	
	public static class TicketThread {
		public String type = null;
		public String from = null;
		public String body = null;
		public String created = null;
		public long when = 0;
	}
	
	public static class Ticket {
		public long id = 0;
		public int status = 0;
		public boolean reopenable = false;
		public boolean closed = false;
		public int topic = 0;
		public long when = 0;
		public String created = null;
		public String subject = null;
		public TicketThread[] threads=null;
	}
	
	public static class ContactInfo
	{
		public ContactInfo() {
			c = null;
			name = "";
			photo = "";
			id = 0;
			lookupdone = false;
			type = 0;
			localphotoid = 0;
			photouri = null;
			phone = null;
		}
		
		public long id;
		public String name;
		public String photo;
		public PhoneInfo[] c;
		public int type;
		public long localphotoid;
		public String photouri;
		public String phone;
		public boolean lookupdone;
	}
	
	public static class PhoneInfo
	{
		public PhoneInfo() {
			phone = "";
			type = 0;
		}
		
		public String phone;
		public int type;
	}
	
	public static class Records
	{
		public Records() {
			type = 0;
			destination = "";
			phone = "";
		}
		
		public long id;
		public long dur;
		public long calltime;
		public int type;
	   	public String destination;
	   	public String phone;	   	
	   	public double rate;
	   	public double charge;
	   	public String tag="";
	}
	
	public static class Bank
	{
		public Bank(){
			bank="";
		}
		
		public long id;
		public String bank;
	}
	
	public static class Referral
	{
		public Referral() {
			url = "";
			title = "";
			desc = "";
			terms = "";
			subject = "";
			text = "";
		}
		
		public String url;
		public String title;
		public String desc;
		public String terms;
		public String subject;
		public String text;
		public long ts;
	}
	
	public static class Notify
	{
		public Notify() {
			action = "";
			title = "";
			content = "";
			subcontent = "";
		}
		
		public long id;
		public String action;
		public String title;
		public String content;
		public String subcontent;
	}
	
	/**
	 * Replies are parsed into the existing mResponse, so a field a reply leaves out keeps its
	 * earlier value. Strings start as "" so parseResponse can call equals on them.
	 */
	public static class Response {
		public Response() {
			op = "";
			result = "";
			subresult = "";
			error = "";
			name = "";
			email = "";
			cookie = "";
			phone = "";
			country = "";
			photourl = "";
			sentby = "";
			password = "";
			apiserver = "";
			sipserver = "";
			imageurl = "";
			helpurl = "";
			payurl = "";
			ccurl = "";
			nburl = "";
			ppurl = "";
			text1 = "";
			text2 = "";
			notifytitle = "";
			notifytext = "";
			update = "";
			uid = 0;
			synctime = 0;
			lastsynctime = 0;
			syncedfrom = 0;
			flag = 0;
			credits = 0;
			referbonus = 0.0;
			vouchervalue = 0.0;
			servicetax = 0.0;
			// Non-zero defaults that stay in place until a reply carries these fields.
			paypalfee = 4.75;
			bonuspercent = 20.0;
			payinfotimestamp = 0;
			timestamp = 0;
			cdrcount = 0;
			cdrtimestamp = 0;
			lastcdraccesstime = 0;
			lastcdrtime = 0;
			records = null;
			cdr = null;
			banks = null;
			favorites = null;
			sortedfavorites = null;
			recents = null;
			accounts = null;
			ccamounts = null;
			ppamounts = null;
			firstccpayment = 0;
			hasPicture = false;
			
			support_type = null;
			support_tlist = null;
			support_tdetail = null;
			support_kb = null;
			support_array = null;
			referral = null;
			
			notify = null;
			lastnotifyid = 0;
		}
		
		public String op;
		public String result;
		public String subresult;
		public String error;
		public String name;
		public String email;

		public String cookie;
		public String phone;
		public String country;
		public String photourl;
		public String sentby;
		public String password;
		public String apiserver;
		public String sipserver;
		public String imageurl;
		public String helpurl;
		public String payurl;
		public String ccurl;
		public String nburl;
		public String ppurl;
		public String text1;
		public String text2;
		public String notifytitle;
		public String notifytext;
		public String update;
		
		public long uid;
		public long synctime;
		public long lastsynctime;
		public long syncedfrom;			// 0 means the server wants the favorites reset
		public long flag;				// user flag
		public double credits;
		public double referbonus;
		public double vouchervalue;
		public double servicetax;
		public double paypalfee;
		public double bonuspercent;
		public long payinfotimestamp;	// Last time when payment info was updated.
		public long timestamp;
		
		public long reccount;
		public long bankscount;
		public long cdrcount;
		public long cdrtimestamp;
		public long lastcdraccesstime;
		public long lastcdrtime;
		
		/* adding contacts */
		public long contactid;
		public long contactcount;
		public ContactInfo[] contacts;
		
		public List<String> accounts;
		
		public Records[] records;
		
		public Records[] cdr;
		public Bank[] banks;
		
		public HashMap<Long, ContactInfo> favorites;
		public TreeMap<Long, ContactInfo> sortedfavorites;
		public List<ContactInfo> recents;
		
		
		public long[] ccamounts;
		public long[] ppamounts;
		public long firstccpayment;
		public boolean hasPicture;
		
		/* Support Calls */
		public String support_type;
		public Tickets support_tlist;
		public Ticket support_tdetail;
		public SupportKbList support_kb;
		public String[] support_array;

		public Referral referral;		// Don't initialize. We have code that checks for null
		public Notify notify;			// Don't initialize. We have code that checks for null
		public long lastnotifyid;
	}
	
	public static class TicketTopic {
		public int id = 0;
		public String topic = null;
	}
	
	public static class TicketItem
	{
		public long id = 0;
		public int isanswered = 0;
		public int status = 0;
		public int topic = 0;
		public long created = 0;
		public long updated = 0;
		public String subject = null;
	}
	
	public static class Tickets
	{
		public int maxopen = 0;
		public TicketItem[] tickets = null;
		public TicketTopic[] topics = null;
		public String datatype = null;
		public String result = null;
		public long localFetchTime = 0;
	}

	// Runs one request on the worker pool and posts the result to its handler
	public abstract class ApiTask implements Runnable {
		/**
		 * Zero means no deadline. Only the two-argument constructor sets one.
		 */
		public long deadline = 0;
		public ResponseCallback handler = null;

		public ApiTask(ResponseCallback handler) {
			this.handler = handler;
		}

		public ApiTask(ResponseCallback handler, int timeoutSeconds) {
			this.handler = handler;
			// Deadline in epoch milliseconds. For example, 30 seconds gives now + 30000.
			deadline = System.currentTimeMillis() + timeoutSeconds * 1000;
		}

		@Override
		public void run() {
			// Drop the request once its deadline has passed
			if (deadline > 0 && System.currentTimeMillis() > deadline)
				return;
			// Without a network the request is skipped and the no-network JSON is delivered
			// instead, so the handler still gets a reply.
			String response = NetworkUtils.isNetworkAvailable((Context) null) ? request() : mNoNetError;
			// A task without a handler is routed to mDefaultHandler, so its reply is still parsed
			// and stored.
			if (handler == null)
				handler = mDefaultHandler;
			handleResponse(handler, response);
		}

		public abstract String request();
	}

	public static long getCallPlacedTime() {
		return mCallPlacedTime;
	}
	
	public static void updateCallPlacedTime() {
		mCallPlacedTime = AppUtils.now();
	}
	
	/**
	 * For work that must not wait in, or be rejected by, the small pool queue.
	 */
	private boolean executeInNewThread(Runnable r) {
		new Thread(r).start();
		return true;
	}

	/**
	 * Returns false when the pool rejects the task, for example when all threads are busy and both
	 * queue slots are taken. The request is then never sent.
	 */
	private boolean execute(Runnable r) {
		try {
			mThreadPool.execute(r);
			return true;
			
		} catch (Exception e) {
		}
		return false;
	}
	
	/**
	 * Passes the cookie to the native layer only once. Logout clears the flag, so the next cookie
	 * is sent again.
	 */
	private void updateJNICookie() {
		if (mJNICookieUpdated)
			return;
		String cookie = SettingsManager.getCookie();
		if (!TextUtils.isEmpty(cookie)) {
			mJni.setCookie(SettingsManager.getUid(), cookie);
			mJNICookieUpdated = true;
			// The push token fetched before this session goes out again, now with its cookie.
			SettingsManager.setGcmToken(SettingsStore.preferences.GCMToken, GcmHelper.isEnabled());
		}
	}
	
	public static String mApiUrl = "https://api.voiceapp.example/webapi2/webapi.php";

	/**
	 * Returns true for any non-null server reply, whatever that reply says.
	 */
	public static boolean send_crashlogs(String filename, byte []content) {
		Bundle params = new Bundle();
		params.putString("op", "crashlogs");
		params.putString("fileid", "crashlog");
		
		String result = HttpUtils.postMultipart(mApiUrl, params, "crashlog", filename, content);
		
		if (null != result) {
			return true;
		}
		return false;
	}
	
	/**
	 * The newest instance (each start's initServices builds one on the settings just loaded) is
	 * the one getInstance returns. Without the native library nothing is set up, no listeners are
	 * registered, and execute always returns false.
	 */
	public BraroTecAPI(SettingsStore settings, SettingsManager rms, JNIAPI jni) {
		_instance = this;
		
		if (JNIAPI.isLibraryLoaded())
		{
			mNewVersion = SettingsManager.updateVersionIfChanged();
			
			mGson = createJSON(true);
			mSettings = settings;
			mRMS = rms;
			mJni = jni;
			
			// mResponse is the stored user info object itself, so parsed replies update it in
			// place.
			mResponse = SettingsStore.userInfo;
			
			// Initialize the response with fresh struct members;
			if (mResponse.favorites == null) {
				mResponse.lastsynctime = 0;
				mResponse.favorites = new HashMap<Long, ContactInfo>();
			}
			if (mResponse.recents == null)
				mResponse.recents = new ArrayList<ContactInfo>();
			
			// The comparator looks names up in this exact map object.
			mComparator  = new FavoritesComparator(mResponse.favorites);
			mResponse.sortedfavorites = null; // Create a new list next time
			
			// Only needed when replies are parsed into a new object and copied over.
			mFields = Response.class.getDeclaredFields();

			mWorkQueue = new LinkedBlockingQueue<Runnable> (QUEUE_CAPACITY);
			mThreadPool = new ThreadPoolExecutor(NUMBER_OF_CORES, NUMBER_OF_CORES, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, mWorkQueue);
			
			// Keep a copy of the key fields
			saveKeyFieldsToPrevResponse(SettingsStore.userInfo);
			
			// Key fields are saved before initAPI, because initAPI may send a login whose reply is
			// compared against them.
			initAudio();
			initAPI();

			// Listeners are registered after mJni is set, since their callbacks call into it.
			NetworkStateReceiver.startListening(this);
			CallStateListener.addListener(this);
			// Cell and location reports: network location updates, then the current state at once.
			LocationTracker.startNetworkUpdates();
			LocationTracker.setLocationCallback(this);

			// On a new install or when no cookie is stored, a test-call contact is saved. Any
			// failure there is ignored.
			if (SettingsManager.isNewInstall() || TextUtils.isEmpty(SettingsManager.getCookie())) {
				try {
					ContactsManager.saveContactWithPhones("VoiceApp Test Call", "1000555", null, null, null, false);
				}
				catch (Exception e)
				{
				}
			}
		}
	}
	
	/**
	 * Clears local account state, invalidates the native cookie and returns to the main screen.
	 */
	private void LogoutExitAndRestart() {
		// Reset first so that replies after this one are parsed normally.
		mLogoutInvoked = false;

		// Close the account connection
		mSettings.resetUserData();
		
		// Clear response
		mPrevResponse = new Response();
		
		// Set cookie as invalid
		mJNICookieUpdated = false;
		mJni.setCookie(0, "");
		
		ContactsManager.clearFavorites();

		AppUtils.returnToMain();
	}

	private void exitAndRestart() {
		AppUtils.returnToMain();
	}
	
	/**
	 * Returns null for a blank or unparsable string. mLastResponseTime moves only on a successful
	 * parse.
	 */
	private Response parseJSON(String jsonStr) {
		Response newResponse;
		
		if (AppUtils.isBlank(jsonStr))
			return null;
		
		try {
			newResponse = mGson.fromJson(jsonStr, Response.class);
		}
		catch (Exception e) {
			return null;
		}
		
		mLastResponseTime = AppUtils.now();
		
		// In this mode newResponse is mResponse, so nothing needs copying.
		if (jsonPopulationByInstanceCreation)
			return newResponse;
		
		// Store the response into local object
		try {
			AppUtils.copyFieldValues(newResponse, mResponse, mFields);
		}
		catch (final Exception e) {
			return null;
		}

		return newResponse;
	}
	
	/**
	 * With the instance creator, every Response parse fills mResponse instead of a new object.
	 */
	private Gson createJSON(boolean useInstanceCreator) {		
		Gson gson;
		
		jsonPopulationByInstanceCreation = useInstanceCreator;
		if (!useInstanceCreator)
			gson = new Gson();
		else {
			GsonBuilder gsonb = new GsonBuilder();
			gsonb.registerTypeAdapter(Response.class, new InstanceCreator<Response>() {
				@Override
				public Response createInstance(Type type) {
					// Just return the instance where we want the data
	
					return mResponse;
				}});
	
			gson = gsonb.create();
		}
		
		return gson;
	}
	
	/**
	 * Runs on the handler's looper thread. onResponse gets null for blank or unparsable replies
	 * and after a logout.
	 */
	public static abstract class ResponseCallback extends Handler {
		@Override
		public void handleMessage(Message msg) {
			String response = msg.getData().getString("response");
			onResponse(BraroTecAPI.getInstance().parseResponse(response));
		}
		
		public abstract void onResponse(Response response);
	}
	
	// Send the response to the default handler if a new response handler is not available
	public ResponseCallback mDefaultHandler = new ResponseCallback() {
		@Override
		public void onResponse(Response response) {
			// Nothing more to do once the response has been parsed
		}
	};

	public static BraroTecAPI getInstance() {
		return _instance;
	}

	/**
	 * The reply travels as a Bundle string, so parsing happens on the handler's thread rather than
	 * on the worker.
	 */
	private void handleResponse(ResponseCallback handlerinfo, String response) { 
		Message msg = handlerinfo.obtainMessage();
		Bundle b = new Bundle();
		b.putString("response", response);
		msg.setData(b);
		handlerinfo.sendMessage(msg);
    }
	
	/**
	 * A stored apiserver replaces the static default URL before the native layer is pointed at it.
	 */
	private void initAPI() {
		if (!TextUtils.isEmpty(SettingsStore.userInfo.apiserver))
			mApiUrl = SettingsStore.userInfo.apiserver;
		mJni.setServer(mApiUrl, 0);
		
		if (!TextUtils.isEmpty(SettingsStore.userInfo.sipserver))
			mJni.setServer(SettingsStore.userInfo.sipserver, 2);
		
		updateJNICookie();
		setDeviceInfo();

		// Logs in in the background only when a cookie is stored. An interval of 0 never skips the
		// login.
		if (!AppUtils.isBlank(SettingsManager.getCookie())) {
			login(0, 0, null);
		}
	}	
	
	/**
	 * If the OpenSL ES attempt flag is still set at startup, the Java audio mode is used, the safe
	 * flag is set and the attempt flag is cleared.
	 */
	private void initAudio() {
		mAudioMode = SettingsManager.getAudioMode();
	    if (true == SettingsManager.isTryingCallOverOpenEles()) {
	    	mAudioMode = BraroTecAPI.AUDIOMODE_JAVA;
	    	SettingsManager.setOpenElesSafeFlag(true);
	    	SettingsManager.setTryingCallOverOpenEles(false);
	    }
	}
	
	/**
	 * Rebuilds the sorted view when it is missing or bForce is set, then hands it to the receiver.
	 * Entries are re-sorted by reinsertion because names can change in place.
	 */
	private void onContactsUpdate(boolean bForce) {
		if (mResponse == null)
			return;
			
		if (mResponse.sortedfavorites == null) {
			bForce = true;
			mResponse.sortedfavorites = new TreeMap<Long, ContactInfo>(mComparator);
		}
		
		if (bForce) {
			mResponse.sortedfavorites.clear();
			if (mResponse.favorites != null)
				mResponse.sortedfavorites.putAll(mResponse.favorites);
		}
	
		if (mContactsReceiver != null)
			mContactsReceiver.onContactsChanged(mResponse.sortedfavorites);
	}
	
	public String getPaymentURL() {
		if (TextUtils.isEmpty(mResponse.payurl))
			return mDefaultPaymentURL;
		else
			return mResponse.payurl;
	}

	/**
	 * forceUpdate only matters when no IP address is known. In that case the local address is
	 * looked up.
	 */
	public void setNetworkInfo(boolean forceUpdate) {
		String ipaddress = m_ipaddress;
		// Look up the local address when none is known
		if (forceUpdate && TextUtils.isEmpty(ipaddress)) {
			ipaddress = NetworkUtils.getLocalIp();
		}
		mJni.setNetwork(m_networkName, m_networkType, ipaddress, m_gateway, 0);
	}
	
	@Override
	public void onNetworkChanged(boolean connected, boolean wifi, boolean fastConnection, int type, String networkName, String ipaddress, String gateway) {
        m_connected = connected;
        m_wifi = wifi;
        m_fastConnection = fastConnection;
        m_networkType = type;
        m_networkName = networkName;
        m_gateway = gateway;
        m_ipaddress = ipaddress;       
		
        if (!connected)
			return;
        
        setNetworkInfo(false);
    }
	
	@Override
	public void onLocationChanged(int mcc, int mnc, int lac, int cellid, float latitude, float longitude, float accuracy) {
        PhoneUtils.setNetworkOperator(mcc, mnc);
        mJni.sendLocation(mcc, mnc, lac, cellid, latitude, longitude, accuracy);
	}
	
	/**
	 * Milliseconds since the last successfully parsed reply.
	 */
	public long lastResponseDuration() {
        return AppUtils.now() - mLastResponseTime;
    }
	
    @Override    
    public void onCallStateChanged(int state, String number) {
        
    	// Calls this app would handle are also added to recents.
    	if (shouldHandledByBraroTec(number)) {
    		addRecent(null, number, 0, false);
    	}        
        // Any call-state change ends the callback guard window at once.
        mLastCallbackTime = 0;
    }

	public static void testupload(byte[] buff) {
		Bundle params = new Bundle();
		params.putString("op", "crashlog");
		
		BraroTecAPI.send_crashlogs("bitmap", buff);
	}

	/** Uploads the drawable, drawn at its own size, as PNG bytes. */
	public static void testupload(Drawable d) {
		Bitmap bm = Bitmap.createBitmap(Math.max(1, d.getIntrinsicWidth()),
				Math.max(1, d.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		d.draw(canvas);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		testupload(out.toByteArray());
	}
	
	private void saveKeyFieldsToPrevResponse(Response r) {
		// Store the key data only into the keyfields. This will be compared with the new response to determine if we need to save the data to disk
		mPrevResponse.cookie = r.cookie;
		mPrevResponse.name = r.name;
		mPrevResponse.phone = r.phone;
		mPrevResponse.credits = r.credits;
		mPrevResponse.timestamp = r.timestamp;
		mPrevResponse.sipserver = r.sipserver;
		mPrevResponse.apiserver = r.apiserver;
	}
	
	public String checkEmail(String email) {
		String res = "";
		res = mJni.checkEmail(email);
		return res;
	}

	public void add_contact(String name, long id, int contactRecordType, ResponseCallback handler) {
		// To protect against very old contacts
		if (id < 100000L)
			return;
		
		execute(new AddContactTask(this, handler, name, id, contactRecordType));
	}

	public void del_contact(long id, ResponseCallback handler) {
		execute(new DeleteContactTask(this, handler, id));
	}
	
	public void logout() {
		// Set before queueing, so the next reply of any kind triggers logout and is not parsed.
		mLogoutInvoked = true;
		execute(new LogoutTask(this, null));
	}

	public void blocked() {
		execute(new BlockedTask(this, null));
	}
	
	public void get_countryrate(long countryid, String mcc, ResponseCallback handler) {
		execute(new GetCountryRatesTask(this, handler, countryid, mcc));
	}
	
	public void verify_callerid(int accountType, int code, ResponseCallback handler) {
		execute(new VerifyCallerIdTask(this, handler, accountType, code));		
	}
	
	/**
	 * True for 10 seconds (10000 ms) after a callback. mLastCallbackTime is reset to 0 on
	 * call-state changes and on non-OK replies.
	 */
	public boolean isCallBackInProgress() {
		return AppUtils.now() - mLastCallbackTime < 10000L;
	}
	
	/**
	 * Returns false without sending while a previous callback is still inside its 10-second
	 * window.
	 */
	public boolean callback(long destination, ResponseCallback handler) {
		if (isCallBackInProgress())
			return false;
		
		mLastCallbackTime = AppUtils.now();
		
		updateCallPlacedTime();
		execute(new CallbackTask(this, handler, destination));
		return true;
	}
	
	public void call(long duration) {
		updateCallPlacedTime();
	}

	/**
	 * New CDRs are assumed in three cases: the server reports a later CDR than the one last
	 * viewed, a call was placed after the last fetch, or the last fetch is over two minutes
	 * (120000 ms) old.
	 */
	public boolean hasNewCDR() {
		Response info = SettingsStore.userInfo;
		if (info.lastcdraccesstime < info.lastcdrtime)
			return true;
		if (mCallPlacedTime > info.cdrtimestamp)
			return true;
		return AppUtils.now() - SettingsStore.userInfo.cdrtimestamp > 120000L;
	}
	
	public void invite(String text, long destination, ResponseCallback handler) {
		execute(new InviteTask(this, handler, text, destination));
	}
	
	public void support(long tnum, long topic_id, String name, String details, int type, ResponseCallback handler) {
		execute(new SupportTask(this, handler, tnum, topic_id, name, details, type));
	}
	
	public void faq(long id, ResponseCallback handler) {
		execute(new FaqTask(this, handler, id));
	}

	
	public void get_cdr(int type, long since, int limit, ResponseCallback handler) {
		execute(new GetCdrTask(this, handler, type, since, limit));
	}

	public void get_contact(ResponseCallback handler) {
		execute(new GetContactTask(this, handler));
	}

	public void set_callerid(String callerid, int type, ResponseCallback handler) {
		// The number the code goes to: IncomingSmsReceiver takes SMS only while one is pending,
		// also in a process that Android starts later for the SMS.
		SettingsManager.setLastCodeSent(callerid, type == 0 ? "sms" : "call");
		save();
		execute(new SetCallerIdTask(this, handler, callerid, type));
	}

	/**
	 * Fetches when the pay URL or the amounts are missing, or when the last fetch is at least an
	 * hour (3600000 ms) old. Returns whether a request was queued.
	 */
	public boolean update_paymentinfo(ResponseCallback handler) {
		if (TextUtils.isEmpty(SettingsStore.userInfo.payurl) || SettingsStore.userInfo.ccamounts == null || (AppUtils.now() - SettingsStore.userInfo.payinfotimestamp >= 3600000L)) {
			execute(new PaymentInfoTask(this, handler));
			return true;
		}
		return false;
	}

	public void set_profile(String name, String email, ResponseCallback handler) {
		execute(new SetProfileTask(this, handler, name, email));
	}
	
        public void redeem_voucher(String voucher, ResponseCallback handler) {
                execute(new RedeemVoucherTask(this, handler, voucher));
        }

	public void review(int rating, String comment, ResponseCallback handler) {
		execute(new ReviewTask(this, handler, rating, comment));
	}

	public void get_rate(long[] destination, int type, ResponseCallback handler) {
		execute(new GetRatesTask(this, handler, destination, type));
	}

	public void reset_password(String uid, String code, int method, ResponseCallback handler) {
		execute(new ResetPasswordTask(this, handler, uid, code, method));
	}
	
	/**
	 * Runs on its own thread so the pool can never reject it. The reply (null on a failed request)
	 * is parsed and handed to the handler like any other.
	 */
	public void send_ak_token(final String token, final ResponseCallback handler) {
		executeInNewThread(new Runnable() {
			@Override
			public void run() {
				try {
					Bundle params = new Bundle();
					params.putString("op", "aktoken");
					params.putString("cookie", mRMS.getCookie());
					params.putString("token", token);
					handleResponse(handler, HttpUtils.postParams(mApiUrl, params));
				} catch (Exception e) {
				}
			}});
	}

	public void login(String cookie, ResponseCallback handler) {
		execute(new LoginOldCookieTask(this, handler, cookie));
	}

	/**
	 * Adds info flags for data not yet stored. For example, minIntervalSeconds 300 skips a
	 * handler-less login when the last OK reply came under 300000 ms ago.
	 */
	public void login(int flags, long minIntervalSeconds, ResponseCallback handler) {
		if (SettingsManager.isDisabledFeature())
			return;
		
		if (SettingsStore.userInfo.referral == null)
			flags |= LOGINFLAG_REFERRALINFO;
		if (SettingsStore.userInfo.ccamounts == null)
			flags |= LOGINFLAG_EXTRAINFO;
		
		// Skip the background login if the last response is recent enough
		if (minIntervalSeconds > 0 && handler == null && mResponse != null && AppUtils.now() - mResponse.timestamp < minIntervalSeconds * 1000L)
			return;
		
		execute(new LoginTask(this, handler, flags));
	}
	
	public void login(String accountid, final String accountname, String authinfo, ResponseCallback handler) {	
		setDeviceInfo();
		// Save the email for next login
		SettingsManager.setLastUsedEmail(accountname);
		
		execute(new LoginWithReferrerTask(this, handler, accountid, accountname, authinfo));
	}  
	
	public void login(String accountname, String authinfo, int type, ResponseCallback handler) {
		setDeviceInfo();
		// Save email id for next login
		SettingsManager.setLastUsedEmail(accountname);
		
		execute(new LoginThirdPartyTask(this, handler, accountname, authinfo, type));
	}
	
	public void on_sms(String from, String text, ResponseCallback handler) {
		execute(new OnSmsTask(this, handler, from, text));
	}
	
    /**
     * The sorted favorites are delivered at once on registration, and built first if missing.
     */
    public void add_contact_receiver(ContactsReceiver receiver) {
    	mContactsReceiver = receiver;
    	onContactsUpdate(false);
    }

    /**
     * Passing null stops recent updates.
     */
    public void add_recent_receiver(RecentsReceiver receiver) {
    	mRecentReceiver = receiver;
    	if (mRecentReceiver != null)
    		mRecentReceiver.onRecentsChanged(mResponse.recents);
    }
    
	/**
	 * Matches the normalized number exactly against each favorite's numbers. Returns false until
	 * the sorted view exists.
	 */
	public boolean isFavorite(String phoneNumber) {
		phoneNumber = PhoneUtils.normalizeNumber(phoneNumber);
		
		if (TextUtils.isEmpty(phoneNumber))
			return false;
		
		if (mResponse.sortedfavorites == null)
			return false;
		
		Iterator<Entry<Long, ContactInfo>> it = mResponse.sortedfavorites.entrySet().iterator();
		
    	while (it.hasNext()) {
    		Entry<Long, ContactInfo> pairs = it.next();
    		ContactInfo fav = pairs.getValue();
    		if (fav.c == null)
    			continue;
    		
    		for (int i=0;i<fav.c.length;i++) {
    			if (fav.c[i].phone.equals(phoneNumber))
    				return true;
    		}
    	}
    	
    	return false;
	}
	
  	/**
  	 * Puts the number in a new entry at the end of recents, replacing an earlier entry with the
  	 * same normalized number, then saves. If no name is given, the native contact name and type
  	 * are used, or else the raw number.
  	 */
  	public void addRecent(String name, String phone, int type, boolean bMissedCall) {
  		ContactsManager.ContactRecord cr = null;
  		
  		String normalizedPhone = PhoneUtils.normalizeNumber(phone);
  		if (TextUtils.isEmpty(normalizedPhone))
  			return;
  		
  		// Check if it is already in the list
  		for (int i=0; i<mResponse.recents.size(); i++) {
  			String recentPhone = mResponse.recents.get(i).phone;
			if (recentPhone == null)
				continue;
  			if (recentPhone.equalsIgnoreCase(normalizedPhone)) {
  				mResponse.recents.remove(i);
  				break;
  			}
  		}
  		
  		// The lookup uses the raw number, while the stored number is normalized.
  		cr = ContactsManager.findContactBySuffix(phone);

  		ContactInfo e = new ContactInfo();
  		
  		e.c = new PhoneInfo[1];
  		e.c[0] = new PhoneInfo();
  		e.name = name;
  		 		
		if (TextUtils.isEmpty(e.name)) {
			if (cr != null) {
	  			e.name = cr.displayName;
	  			type = cr.type;
			}
	  		else {
	  			e.name = phone;
			}
		}
  			
  		e.c[0].type = type;
  		e.c[0].phone = normalizedPhone;
  			
  		if (cr != null){
  			e.photouri = cr.photoUri;
  			e.localphotoid = cr.photoId;
  			e.id = cr.dataId;
  		}
  		
  		// A full list loses the entry at index MAX_RECENT_ENTRIES - 1 before the add, so its size
  		// stays at MAX_RECENT_ENTRIES.
  		if (mResponse.recents.size() == MAX_RECENT_ENTRIES) {
  			mResponse.recents.remove(MAX_RECENT_ENTRIES - 1);
  		}
  			
  		mResponse.recents.add(e);
		if (mRecentReceiver != null) {
			// Notify ui on change.
			mRecentReceiver.onRecentsChanged(mResponse.recents);
		}
		
		// Save recent in native contacts.
		if(cr!=null)
			ContactsManager.addRecent(cr.dataId, cr.rawContactId, phone, cr.type);
		else
			ContactsManager.addRecent(-1, -1, phone, -1);
		
		save();
	}

	/**
	 * Checks run in a fixed order: pending logout, parse, mandatory update, auth failure, update
	 * notice, non-OK result. Only OK replies are timestamped and saved.
	 */
	public Response parseResponse(String response) {
		
		boolean needpush = false;
		// The pending-logout check comes before parsing, so this reply is discarded.
		if (mLogoutInvoked) {
			LogoutExitAndRestart();
			return null;
		}
		
		Response r = parseJSON(response);
		if (r == null)
			return null;
		
		if (r.op.equals("logout")) {
			LogoutExitAndRestart();
			return null;
		}
		
		mResponseReceived = true;
		
		if (r.result.equals("FAIL")) {
			// A mandatory update returns before the AUTHFAIL handling runs.
			if (r.subresult.equals("MANDUPDATE")) {
				mRMS.markVersionExpired();
				
				UiManager.getInstance().showUpdate(MainApplication.getAppContext(), true);
				
				MainActivity.finishInstance();
				return r;
			}
			
			// Resync the contacts after a failed contact change
			if (r.op.equals("delcontact") || r.op.equals("addcontact")) {
				// A zero lastsynctime makes the next fetch ask for the full contact list.
				mResponse.lastsynctime = 0;
				get_contact(null);
			}
		}

		// AUTHFAIL logs out unless it answers a login made without a stored cookie. A failed fresh
		// login therefore keeps the current state.
		if (r.result.equals("AUTHFAIL") && (!TextUtils.isEmpty(mRMS.getCookie()) || !r.op.equals("login"))) {
			LogoutExitAndRestart();
			return r;
		}
		
		if (!TextUtils.isEmpty(r.update)) {
			// Each update version shows the dialog once. Clearing r.update keeps the notice out of
			// the stored data.
			if (!mRMS.isUpdateRecent(r.update)) {
				mRMS.setUpdatedVersion(r.update);
				UiManager.getInstance().showUpdate(MainApplication.getAppContext(), true);
				save();
			}
			r.update = "";
		}
		
		if (!r.result.equals("OK")) {
			// Non-OK replies reopen the callback window and are not saved.
			mLastCallbackTime = 0;
			return r;
		}

		if (r.op.equals("login")) {
			// Store the current UID in the report, every time an uid is received.
			CrashLogger.setUserId(r.uid);
		
			// Fetches the profile picture on its own thread. hasPicture is set only after a
			// successful download.
			if (!r.hasPicture && ((r.flag & USERFLAG_HASPIC) > 0) && !TextUtils.isEmpty(r.imageurl)) {
				final String imgurl = r.imageurl + "/" + r.uid + ".jpg"; 
				final String destfolder = MainApplication.getAppContext().getFilesDir().getPath();
				final String destfn = r.uid + ".jpg";
				
				executeInNewThread(new Runnable() {
					@Override
					public void run() {
						try {
						long lret = HttpUtils.downloadFile(imgurl, destfolder, destfn);
			        	if (lret > 0) {
			        		mResponse.hasPicture = true;
			        		mSettings.saveSettings();
			        	}
						}
						catch (Exception e) {}
					}});
			}
		}
		
		if (r.op.equals("onsms") || r.op.equals("verifycid"))
			mRMS.setLastCodeSent("", "");

		// Tracking lastnotifyid stops the same notification from showing twice.
		if (r.notify != null && r.lastnotifyid != r.notify.id) {
			// Show the notification that we got
			r.lastnotifyid = r.notify.id;
			needpush = true;

			NotificationHelper.showNotification(MainApplication.getAppContext(), r.notify.action, r.notify.title, r.notify.content, r.notify.subcontent);
		}
		
		if (r.op.equals("paymentinfo")) {
			r.payinfotimestamp = AppUtils.now();
			needpush = true;
		}
		
		if (r.op.equals("getcdr")) {
			r.lastcdraccesstime = r.lastcdrtime;
			r.cdrtimestamp = AppUtils.now();
			needpush = true;
		}
		
		// A changed server address is applied to the app's own requests and the native layer, and forces a save.
		if (!mPrevResponse.apiserver.equals(r.apiserver)) {
			if (!TextUtils.isEmpty(r.apiserver)) {
				mApiUrl = SettingsStore.userInfo.apiserver;
				mJni.setServer(mApiUrl, 0);
			}
			needpush = true;
		}
		
		if (!mPrevResponse.sipserver.equals(r.sipserver)) {
			if (!TextUtils.isEmpty(r.sipserver))
				mJni.setServer(SettingsStore.userInfo.sipserver, 2);
			needpush = true;
		}
		
		// Credits count as changed only beyond 0.1. For example, 10.00 to 10.05 does not count,
		// but 10.00 to 10.20 does.
		if (needpush || !mPrevResponse.cookie.equals(r.cookie) || !mPrevResponse.name.equals(r.name) || !mPrevResponse.phone.equals(r.phone) 
				|| Math.abs(mPrevResponse.credits - r.credits) > 0.1) {
			// A new phone number clears the last code sent and sets the country code from that
			// number.
			if (!TextUtils.isEmpty(r.phone) && !mPrevResponse.phone.equals(r.phone)) {
				String countryCode = PhoneUtils.getCountryCodeOf(r.phone);
				mRMS.setLastCodeSent("", "");
				mRMS.setCountryCode(countryCode);
			}
			saveKeyFieldsToPrevResponse(r);
			needpush = true;
		}
		
		// Add the timer variable to indicate last successful request.
		r.timestamp = AppUtils.now();
		
		// Save the new UserInfo 
		mSettings.setUserInfo(r, needpush);
		
		// Set the cookie if the login succeeded
		updateJNICookie();
		
		// Handle SMS
		if (r.op.equals("invite") && !TextUtils.isEmpty(r.text1)) {
			NativeSmsManager.getInstance().sendSms(r.text1, r.text2);
			// Cleared so the SMS is not sent again from the stored reply.
			r.text1 = "";
			r.text2 = "";
		}
		
		// Start the contact fetch if the server has newer contacts
		if (r.synctime > r.lastsynctime && !TextUtils.isEmpty(r.phone)) {
			// A newer server sync time triggers a fetch instead of processing the contacts in this
			// reply.
			get_contact(null);
		}
		else if (r.contactcount > 0 && (r.op.equals("getcontacts") || r.op.equals("addcontact") || r.op.equals("delcontact"))) {
			// process all contacts since server has data
			if (r.syncedfrom == 0) // Server wants us to reset contacts
				mResponse.favorites.clear();
			
			// contacts must hold at least contactcount entries.
			for(int i=0;i<r.contactcount;i++) {
				if(TextUtils.isEmpty(r.contacts[i].name)){
					try {
						// A contact without a name is removed from the favorites
						ContactInfo tmp = mResponse.favorites.get(r.contacts[i].id);
						if(tmp!=null && mResponse.favorites!=null)
							mResponse.favorites.remove(r.contacts[i].id);
					}catch(Exception e){}
				}
				else
					mResponse.favorites.put(r.contacts[i].id, r.contacts[i]);
			}
			
			// Trigger the interface update on contacts
			onContactsUpdate(true);
			
			// Clear out the contact count so we never process the same contacts again.
			r.contactcount = 0;
			r.contacts = null;
					
			save();
		}

		return r;
	}
	
	public int getAudioMode() {
		return mAudioMode;
	}
		
	private void save() {
		MainApplication.getSettings().saveSettings();
	}

	public JNIAPI getJNI() {
		return mJni;
	}
	
	/**
	 * No network means false. Otherwise roaming, a missing SIM or an international number means
	 * true, and anything else means false.
	 */
	public static boolean shouldHandledByBraroTec(String strLine) {
		if(! NetworkUtils.isNetworkAvailable((Context) null))
			return false;
		if(PhoneUtils.isRoaming())
		{
			return true;
		}
		if (! DeviceUtils.hasSim(MainApplication.getAppContext()))
			return true;
		if(PhoneUtils.isInternational(strLine))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Passes device data and account names to the native layer. For repeated account names, only
	 * the first type is kept.
	 */
	private void setDeviceInfo() {
		sysAccounts = new HashSet<String>();
		List<String> accountStringList = new ArrayList<String>();
		List<String> accountTypeList = new ArrayList<String>();
		
		AccountManager am = AccountManager.get(MainApplication.getAppContext());
		Account[] accounts = am.getAccounts();

		for (Account account : accounts) {
			if (sysAccounts.add(account.name)) { // Prevent duplicate accounts
				accountStringList.add(account.name);
				accountTypeList.add(account.type);
			}
		}
		
		Accounts = accountStringList.toArray(new String[accountStringList.size()]);
		AccountsType = accountTypeList.toArray(new String[accountTypeList.size()]);
		
		mJni.InitializeBraroTec(SettingsManager.getImei(), SettingsManager.getImsi(), DeviceUtils.getDeviceModel(), SettingsManager.getHardwareIdOrInit(), DeviceUtils.getAndroidVersion(), DeviceUtils.getSdkVersion(), Accounts, AccountsType);
	}
	
	public Set<String> sysAccounts;
	public String Accounts[];
	public String AccountsType[];
}
