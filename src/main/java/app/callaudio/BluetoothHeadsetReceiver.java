/*
 * Tracks wired and Bluetooth headset state from system broadcasts and reports changes to a single
 * HeadsetStateListener. register() stores the AudioManager and context in static fields, may start
 * SCO, and subscribes to plug, ACL, bond and SCO/headset actions, which onReceive dispatches one
 * by one. If AppUtils.supportsFragments() is true, the constructor asks for a HEADSET profile
 * proxy, and that proxy arrives later through a callback that runs updateHeadsetState. An ACL
 * connect starts a thread that keeps calling startSco while mScoConnectedCounter is positive, and
 * an SCO-connected broadcast or release() zeroes the counter to end it. notifyListener and
 * updateHeadsetState read the static mAudioManager, so it must already be set by register when
 * they run.
 */
package app.callaudio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.text.TextUtils;

import java.util.List;

import app.util.AppUtils;
import app.util.DeviceUtils;

/**
 * Silences warnings from the deprecated SCO actions and AudioManager SCO calls used below.
 */
@SuppressWarnings({ "deprecation"})

public class BluetoothHeadsetReceiver extends BroadcastReceiver{


	// Only one listener is held; while it is null, state is still recorded but nothing is
	// delivered.
	public HeadsetStateListener mListener;

	// Stays null until onServiceConnected delivers the proxy, and is set back to null by
	// disconnectProfile.
	public BluetoothHeadset mHeadset;
	// When false, an ACL connect neither marks the headset connected nor starts the SCO retry
	// thread, and updateHeadsetState does not start SCO.
	public boolean mAutoConnectEnabled;
	// Set true by ACL connect, SCO connect or a non-empty device list from the proxy; set false by
	// ACL disconnect or an empty list.
	public boolean mHeadsetConnected;
	// True only after an SCO_AUDIO_STATE_CONNECTED broadcast; any other SCO state clears it.
	public boolean mScoOn;
	// Device taken from the last ACL_CONNECTED intent; release passes it to stopVoiceRecognition.
	public BluetoothDevice mDevice;
	public BluetoothAdapter mBluetoothAdapter;

	// Static, so it is shared by every instance; register overwrites it on each call.
	public static AudioManager mAudioManager;
	// The constructor sets this only while it is null, but register always replaces it.
	public static Context mContext;

	public final int mSdk;
	public final int mBTHeadSetFlag;
	// Retries left for the SCO thread. It is volatile so the loop sees resets made on other
	// threads, and every write happens under the lock on this.
	public volatile int mScoConnectedCounter; 

	public static BluetoothHeadsetReceiver instance;

	public static final String HEADSET_PLUG_ACTION = "android.intent.action.HEADSET_PLUG";


	// Log tag.
	public static String TAG = "HeadsetReceiver"; 


	// Together with mLastState this drops repeated Bluetooth notifications: mNotified says whether
	// one was ever sent, and mLastState holds the value last sent.
	public boolean mNotified;
	public boolean mLastState;
	// Last wired plug state passed to notifyListener, whether or not the listener was called.
	public boolean mWiredPlugged;

	// Receives the headset kind (true for Bluetooth, false for wired) and its new connected state.
	public interface HeadsetStateListener{
		void onStateChanged(boolean isBluetoothHeadSet, boolean connected);
	}

	// Errors from the adapter lookup or the proxy request are swallowed, which can leave
	// mBluetoothAdapter null so later profile calls return early.
	public BluetoothHeadsetReceiver(Context context){

		mListener = null;
		mHeadset = null;
		mAutoConnectEnabled = true;
		mHeadsetConnected = false;
		mScoOn = false;
		mDevice = null;
		mBluetoothAdapter = null; 
		mSdk = DeviceUtils.getDisplayType();
		mBTHeadSetFlag = DeviceUtils.getOrientationFlag(true);

		mNotified = false;
		mLastState = false;
		mWiredPlugged = false;

		if(mContext == null){
			mContext = context;
		}
		try {
			this.mBluetoothAdapter = DeviceUtils.getBluetoothAdapter(mContext);
			this.connectProfile();

		} catch (Exception e) {
		}

	} 


	// Closes the HEADSET proxy. Clearing mHeadset afterwards turns updateHeadsetState into a no-op
	// until a new proxy arrives.
	public void disconnectProfile(){

		if(!AppUtils.supportsFragments())
			return;

		if(mBluetoothAdapter != null)
			mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mHeadset);
		mHeadset = null;
	}


	public boolean isWiredPlugged(){
		return mWiredPlugged;
	}


	public boolean isHeadsetConnected() {
		return mHeadsetConnected;
	}


	public boolean isScoOn() {
		return mScoOn;
	}


	// Only requests SCO; the actual result comes back later as an SCO audio-state broadcast.
	// Exceptions, including a null mAudioManager before register, are swallowed.
	public void startSco(){

		try{
			mAudioManager.startBluetoothSco();
			mAudioManager.setBluetoothScoOn(true);
		}
		catch(Exception e){} // do nothing

	}



	// Zeroing the counter first makes the retry loop exit at its next check, so it does not start
	// SCO again after stopSco. unregisterReceiver throws if register was never called.
	public void release (){

		synchronized(this){
			mScoConnectedCounter = 0;
		}

		if(AppUtils.supportsFragments()){
			if(mHeadset != null){
				mHeadset.stopVoiceRecognition(mDevice);	
			}
		}


		this.stopSco();

		// Stop receiving headset state changes.
		mContext.unregisterReceiver(this);
		this.disconnectProfile();
	}


	public void stopSco(){

		try{
			mAudioManager.stopBluetoothSco();
			mAudioManager.setBluetoothScoOn(false);
		}
		catch(Exception e){} // do nothing
	}


	@Override
	public void onReceive(Context context, Intent intent) {

		// A null intent or an empty action is ignored.
		if(intent == null){
			return;
		}

		String action = intent.getAction();

		if(TextUtils.isEmpty(action)){
			return;
		}
		String message = "Intent: " + action;

		if(action.equals(HEADSET_PLUG_ACTION)){

			boolean plugged = this.parseWiredPlug(context, intent);
			this.notifyListener(false, plugged);

		}
		else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {

			// With auto-connect off, an ACL connect changes no state at all.
			if(!mAutoConnectEnabled){
				return;
			}

			mDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			// Keep requesting SCO for a while after the device connects
			final Runnable runnable = new Runnable() {

				@Override
				public void run() {

					// Waits 5 s, then makes one startSco attempt per second while the counter is
					// positive. Starting from 20, that is at most 20 attempts, about 25 s in all,
					// and fewer if the counter is zeroed.
					AppUtils.sleep(5000L);

					while(mScoConnectedCounter > 0){
						startSco();

						// Checked again under the lock because an SCO connect or release may have
						// zeroed the counter since the loop test; this keeps it from going below
						// zero.
						synchronized(BluetoothHeadsetReceiver.this){
							if(mScoConnectedCounter > 0)
								mScoConnectedCounter--;
						}

						AppUtils.sleep(1000L);
					}

				}

			};

			// Set before the thread starts so the first loop test sees a positive count. A second
			// ACL connect resets it to 20 and starts another thread that shares the same counter.
			synchronized(this){
				mScoConnectedCounter = 20;
			}

			new Thread(runnable).start();		

			mHeadsetConnected = true;

		}
		else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {

			mHeadsetConnected = false;
		}
		else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)){

			this.handleDeviceEvent(context, intent);
		}

		else if(action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED) || action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)){

			// A missing extra gives -1, which falls into the else branch and is treated as not
			// connected.
			int scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
			message = "Sco state: " + scoState;

			if(AudioManager.SCO_AUDIO_STATE_CONNECTED == scoState){

				message = "Sco connected, mScoConnectedCounter = " + mScoConnectedCounter;

				// Stops the retry thread, since SCO is up.
				synchronized(this){
					mScoConnectedCounter = 0;
				}

				mHeadsetConnected = true;
				mScoOn = true;

				mAudioManager.setBluetoothScoOn(true);

				this.notifyListener(true, true);
			}else{

				// Covers connecting, disconnected, error and missing states alike.
				message = "Sco state: " + scoState + " (connecting (2) or disconnected(0))";

				mScoOn = false;
				this.notifyListener(true, false);
			}

		}

		else if(AppUtils.supportsNotifications() && action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)){

			int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);

			message = "\nAction = " + action + " State = " + state;


			if(state == BluetoothHeadset.STATE_CONNECTED){
				message = "Headset connected Sco: " +  mAudioManager.isBluetoothScoOn(); 
			}
			else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
				message = "Headset disconnected Sco: " +  mAudioManager.isBluetoothScoOn();
			}
		}

		else if(AppUtils.supportsNotifications() && action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)){

			int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);

			message = "Action = " + action + "\nState = " + state;

			if(state == BluetoothHeadset.STATE_AUDIO_CONNECTED){
				message = "Headset audio connected Sco: " + mAudioManager.isBluetoothScoOn();
			}
			else if(state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED){
				message = "Headset audio disconnected Sco: " + mAudioManager.isBluetoothScoOn();
			}
		}

	}

	// Returns true only when the "state" extra is 1. A value of 0, a missing extra (-1) or any
	// other value returns false.
	public boolean parseWiredPlug (Context context, Intent intent){

		int state = intent.getIntExtra("state", -1);
		String headSetName = intent.getStringExtra("name");
		int hasMicrophone = intent.getIntExtra("microphone", -1);

		String message;


		switch (state){
		case 0: 
			message = "headset " + headSetName + " unPlugged, has microphone: " + hasMicrophone;
			break;
		case 1: 
			message = "headset " + headSetName + " Plugged, has microphone: " + hasMicrophone;
			break;
		}

		if(1 == state){
			return true;
		}
		return false;
	}


	// Creates the instance on first call only, so later contexts are ignored. The check and the
	// assignment are not synchronized.
	public static BluetoothHeadsetReceiver getInstance(Context context){

		if(instance == null){
			instance  = new BluetoothHeadsetReceiver(context);
		}
		return instance;
	}

	// Returns early with no adapter or with Bluetooth off. Otherwise the proxy arrives
	// asynchronously in onServiceConnected.
	public void connectProfile(){

		if(!AppUtils.supportsFragments()){
			return;
		}

		if(mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()){
			return;
		}

		BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener(){

			@Override
			public void onServiceConnected(int profile, BluetoothProfile proxy) {

				if (profile == BluetoothProfile.HEADSET){
					if(null != proxy){

						mHeadset = (BluetoothHeadset)proxy;
						updateHeadsetState();
					}

				}
			}


			@Override
			public void onServiceDisconnected(int profile) {

				if (profile == BluetoothProfile.HEADSET){
					// Losing the proxy is reported as a Bluetooth disconnect, but mHeadset keeps
					// the old proxy.
					notifyListener(true, false);
				}
			}
		};

		// Establish connection to the proxy.
		this.mBluetoothAdapter.getProfileProxy(mContext, serviceListener, BluetoothProfile.HEADSET);
	}


	public void setListener(HeadsetStateListener aListener) {
		this.mListener = aListener;
	}

	public void setAutoConnect(boolean isAutoConnectEnabled) {
		this.mAutoConnectEnabled = isAutoConnectEnabled;
	}

	// For Bluetooth, a true state is replaced by isBluetoothScoAvailableOffCall(), and a result
	// equal to the last one sent is dropped. For example, two SCO-disconnected broadcasts in a row
	// deliver only the first. Wired states are stored without this check.
	private void notifyListener(final boolean isBluetoothHeadSet, boolean connected){

		boolean isSpeacker = mAudioManager.isSpeakerphoneOn();
		String message = "Notify - Headset Type BT: " + isBluetoothHeadSet + " State: " + connected + " Sco: " + mAudioManager.isBluetoothScoOn() + " Speaker: " + isSpeacker;

		if(isBluetoothHeadSet){

			// A connected BT headset only counts when SCO is usable off call
			if(connected){
				connected = mAudioManager.isBluetoothScoAvailableOffCall();
			}

			if(mNotified && mLastState == connected){
				message = "Not sending to listener: BT: " + isBluetoothHeadSet + " State: " + connected + " Sco: " + mAudioManager.isBluetoothScoOn();
				return;
			}
			mNotified = true;
			mLastState = connected;
		}
		else{
			mWiredPlugged = connected;
		}

		// Returns after the dedupe state is updated, so a change hidden while speakerphone is on
		// is not re-sent if the same value comes again later.
		if(isSpeacker)
			return;

		if(null != mListener){
			mListener.onStateChanged(isBluetoothHeadSet, connected);
		}
	}

	// On a bond change, re-reads the proxy's device list if a proxy exists; otherwise it reports
	// the current SCO-on flag as the Bluetooth state.
	public void handleDeviceEvent(Context context, Intent intent) {

		BluetoothDevice bTDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);


		if(null != bTDevice && null != mHeadset) {
			updateHeadsetState();
		}

		else if(null != bTDevice){			

			this.notifyListener(true, mAudioManager.isBluetoothScoOn());
		}

	}


	// With connected devices it only marks the headset connected and may start SCO; the listener
	// hears of it later from the SCO-connected broadcast. With none, it reports a disconnect right
	// away.
	public void updateHeadsetState(){

		if(mHeadset == null){
			return;
		}
		List<BluetoothDevice> activeDevices = mHeadset.getConnectedDevices();
		int numberOfDevices = activeDevices.size();

		if(numberOfDevices > 0){

			String message = "BT Devices connected: sco " + mAudioManager.isBluetoothScoOn();

			mHeadsetConnected = true;


			if(mAutoConnectEnabled){

				if(!mAudioManager.isBluetoothScoOn()){
					this.startSco();
				}
			}
		}
		else{
			mHeadsetConnected = false;
			this.notifyListener(true, false);
		}

	}

	public void register(Context context, AudioManager audioManager) {

		mAudioManager = audioManager;
		mContext = context;

		// A null AudioManager is looked up from the system service instead.
		if(mAudioManager == null)
			mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);


		if(mAudioManager.isBluetoothScoAvailableOffCall()){
			startSco();
		}

		DeviceUtils.hasBluetoothAudioConnected(context);

		IntentFilter filter = new IntentFilter();

		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

		// Which SCO action is used, and whether the profile actions are added, depends on
		// supportsNotifications; onReceive checks the same flag for the profile actions.
		if(AppUtils.supportsNotifications()){			
			filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
			filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
			filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
		}

		else{
			filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
		}
		
		context.registerReceiver(this, filter);
	}

}
