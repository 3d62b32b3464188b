/*
 * Passes phone call-state changes on to callbacks kept in one static list, under a single
 * TelephonyManager registration. addListener and removeListener call getInstance first so that the
 * static fields exist. The telephony listener is turned on when the list is empty and a callback
 * is added, and turned off when a removal empties the list. A change is forwarded only when its
 * number has more than two characters.
 */
package app.callaudio;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.brarotec.android.MainApplication;

import java.util.ArrayList;
import java.util.List;

public class CallStateListener extends PhoneStateListener{

	public static final String TAG = "CallStateReceiver";
	public static Context context;
	public static List<CallStateCallback> listeners;
	public static TelephonyManager telephonyManager;
	public static CallStateListener instance;

	/**
	 * Each construction replaces the static list, which drops any callbacks added before.
	 */
	public CallStateListener(Context context){
		instance = this;
		listeners = new ArrayList<CallStateCallback>();
		this.context = context;		

		telephonyManager = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public static CallStateListener getInstance(){
		return instance != null ? instance : new CallStateListener(MainApplication.getAppContext());
	}

	public static void removeListener(CallStateCallback listener){
		CallStateListener.getInstance();
		listeners.remove(listener);

		// The list allows duplicates and remove takes out one entry, so a callback added twice
		// must be removed twice before listening stops.
		if(listeners.size() == 0)
			telephonyManager.listen(instance, LISTEN_NONE);
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber){


		if(listeners.size() == 0){
			return;
		}

		// States with a null or short number, such as "" or "12", reach no callback.
		if(incomingNumber != null && incomingNumber.length() > 2){
			for(CallStateCallback listener: listeners){
				listener.onCallStateChanged(state, incomingNumber);
			}
		}

		super.onCallStateChanged(state, incomingNumber);
	}

	public static void addListener(CallStateCallback listener){
		getInstance();

		// Registers only on the first callback; later ones join the list that is already active.
		if(listeners.size() == 0){
			telephonyManager.listen(instance, LISTEN_CALL_STATE);
		}

		listeners.add(listener);
	}

	public interface CallStateCallback{
		public void onCallStateChanged(int state, String incomingNumber);
	}




}
