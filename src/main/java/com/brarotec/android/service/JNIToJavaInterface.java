/*
 * Receives calls from the native engine and turns events, status changes and login results into
 * response packets on a static queue of at most 30 entries. A single daemon ResponseDispatcher,
 * started by initialize, takes the packets in arrival order. It routes some ops to rates, SMS
 * results, credits, SMS tokens and contact sync, and then hands every packet to UiManager.
 * initialize must run before the engine calls in, because the handlers use the static RMS, API and
 * app references it sets. Audio calls are forwarded to AudioDeviceInfo.
 */
package com.brarotec.android.service;

import app.config.UiManager;
import android.os.Handler;

import com.brarotec.android.ApiClient;
import com.brarotec.android.BraroTec;
import com.brarotec.android.BraroTecRMS;
import com.brarotec.android.CallSettingsHelper;
import app.util.AppUtils;
import app.util.PhoneUtils;
import com.brarotec.android.voipcall.AudioDeviceInfo;
import com.brarotec.android.voipcall.CallController;

import java.util.Vector;

public class JNIToJavaInterface {

	static final int MAXQUEUESIZE = 30;
	/**
	 * Holds QueuedResponse entries; each Vector call is synchronized, and a consumer sleeps on
	 * waiter while the queue is empty.
	 */
	private static Vector messageQueue = new Vector();
	private static Object waiter = new Object();
	private static BraroTecRMS _BraroTecRMS = null;
	private static ApiClient _BraroTecAPI = null;
	private static BraroTec _theApp = null;
	/**
	 * Holds one listener at a time, and registering replaces the previous one; it is told of each
	 * accepted message and of a sent GCM token.
	 */
	private static APIRequestCompleteNotification APIRequestNotify = null;
	private Handler handler = new Handler();
	private static final int CAPI_STATUS_CONNECTFAILURE = 2;
	private static final int CAPI_STATUS_ONLINE         = 3;
	private static final int CAPI_STATUS_OFFLINE        = 4;
	private static final int CAPI_STATUS_UPDATE         = 5;
	private static final int CAPI_STATUS_MANDUPDATE     = 6;
	private static final int CAPI_STATUS_TOKENSENT      = 9;
	private static final int CAPI_STATUS_CALLNETWORKERROR = 7;
	private static final int CAPI_STATUS_NETUP          = 10;
	private static final int CAPI_STATUS_NETRESTART          = 11;

	/**
	 * Bit 0x10 of the login flags, tested in HandleLoginSuccess.
	 */
	private static final int LOGIN_FLAG_VERIFYCID       = (1 << 4); 

	public static void initialize(BraroTec app, BraroTecRMS rms) {
		_theApp = app;	
		_BraroTecRMS = rms;
		_BraroTecAPI = app.getApiClient();
		// Only the first call starts the dispatcher; later calls just replace the references.
		if (dispatcher == null) {
			dispatcher = new ResponseDispatcher();
			dispatcher.start();
		}
	}
		  
	public static void registerAPIRequestCompleteNotificationHandler(APIRequestCompleteNotification handler)
	{
		APIRequestNotify = handler;
	}
	//--------------------jni interface----------------------------------------//
	// Jni call functions always enqueue into the static messageQueue and
	// do not wait. getMessage blocks until a message is available.
	
	public static boolean putMessage(int requestOp, BraroTecAPIResponsePacketData data) {
		boolean success = false;
		// Returns false in this case. With 30 queued, 3 of them carrying local codes, 27 entries
		// remain, but the message passed in is still lost.
		if (messageQueue.size() == MAXQUEUESIZE) {
			// Queue full: drop local (client-side) results and reject the new message
			synchronized (messageQueue) {
				for (int index = messageQueue.size() - 1; index >= 0; index--) {
					QueuedResponse qfe = (QueuedResponse) messageQueue.elementAt(index);
					if (qfe.data.subresult > 1000) {
						messageQueue.removeElementAt(index);
					}
				}
			}

		} else {
			QueuedResponse qfe = new QueuedResponse(requestOp, data);
			messageQueue.addElement(qfe);
			// The listener runs on the engine's calling thread before the consumer is woken.
			if (APIRequestNotify != null) {
				APIRequestNotify.onRequestComplete();
			}
			synchronized (waiter) {
				waiter.notifyAll();
			}
			success = true;
		}
		return success;
	}

	public static QueuedResponse getMessage() {
		synchronized (waiter) {
			waiter.notifyAll();
			// Interrupts are ignored and the wait resumes.
			while (messageQueue.size() == 0) {
				try {
					waiter.wait();
				} catch (InterruptedException e) {
				}
			}
		}

		QueuedResponse message;

		// Takes the oldest entry first, so answers are handled in arrival order.
		message = (QueuedResponse) messageQueue.firstElement();
		messageQueue.removeElement(message);
		return message;
	}

	public static void HandleEvent(int resultcode, int subresult, int op, short credits, byte []requestdata, int len) {
		// A credit count of 0 or less leaves the stored credits unchanged.
		if (credits > 0)
		{
			_BraroTecRMS.updateCredits(credits); //update credits locally
		}
	    // Insufficient credits (19) or an invalid destination (26) also abort the current call
	    // before the answer is queued.
	    if (subresult == BraroTecAPIResponsePacketData.API_RES_INSUFFCREDITS 
	    		|| subresult == BraroTecAPIResponsePacketData.API_RES_INVALIDDEST) {
	      CallController controller = _BraroTecRMS.dynamicinfo.getCallController();
	      if (controller != null) {
	          controller.abortCall();
	      }
	    }
		// The op is narrowed to a byte and the dispatcher masks it with 0xFF, so 200 comes back as
		// 200 rather than -56.
		putMessage(op, new BraroTecAPIResponsePacketData(resultcode, subresult, (byte)op, requestdata, len));
	}

	public static void HandleStatus(int statusCode) {
		switch (statusCode) {
		case CAPI_STATUS_CONNECTFAILURE:
			// Queued as a failed answer to BraroTecServices.currentOp, but under queue op 0, so
			// only UiManager acts on it.
			putMessage(0, new BraroTecAPIResponsePacketData(BraroTecAPIResponsePacketData.API_RES_FAIL, BraroTecAPIResponsePacketData.API_RES_LOCAL_CONNECTIONERROR, (byte) BraroTecServices.currentOp, null, 0));
			break;
		case CAPI_STATUS_ONLINE:
			break;
		case CAPI_STATUS_NETUP:
			_BraroTecAPI.onNetworkUp();
			break;
		case CAPI_STATUS_NETRESTART:
			UiManager.getInstance().onNetworkRestart();
			break;
		case CAPI_STATUS_OFFLINE:
			UiManager.getInstance().setStatus(1);
			break;
		case CAPI_STATUS_MANDUPDATE:
			// Mandatory and optional updates differ only in the second flag, and both queue a
			// success answer for op 107.
			_BraroTecRMS.setUpdateStatus(true, true);
			putMessage(0, new BraroTecAPIResponsePacketData(BraroTecAPIResponsePacketData.API_RES_SUCCESS, BraroTecAPIResponsePacketData.API_RES_SUCCESS, (byte) 107, null, 0));
			break;
		case CAPI_STATUS_UPDATE:
			_BraroTecRMS.setUpdateStatus(true, false);
			putMessage(0, new BraroTecAPIResponsePacketData(BraroTecAPIResponsePacketData.API_RES_SUCCESS, BraroTecAPIResponsePacketData.API_RES_SUCCESS, (byte) 107, null, 0));
			break;
		case CAPI_STATUS_CALLNETWORKERROR:
			CallController controller = _BraroTecRMS.dynamicinfo.getCallController();
		    if (controller != null) {
		    	controller.showCallError("Network Error");
		    }
			break;
		case CAPI_STATUS_TOKENSENT:
			// Records that the token was sent and tells the listener, without queueing anything.
			_BraroTecRMS.setGCMTokenSent(true);
			if (null != APIRequestNotify) {
				APIRequestNotify.onRequestComplete();
			}			
			break;
		}
	}

	/**
	 * Stores the login record, registers the sync account (an existing account is left as it is),
	 * sets phone and flags, queues a successful OP_LOGIN answer, and always returns true.
	 */
	public static boolean HandleLoginSuccess(byte[] publickey,
			int keylength, long phone, short credits, short country, short loginFlags, short updateStatus) {
			int countryIndex = PhoneUtils.getCountryIndexByCode(country); 
			_BraroTecRMS.updateLoginRecord(publickey, AppUtils.numberToString(phone), keylength, country);
			// the sync account that the online contacts' profile rows are kept under
			android.accounts.AccountManager.get(_theApp).addAccountExplicitly(
					new android.accounts.Account("BraroTec", "com.brarotec.android"), null, null);
		
		    String phoneNumber = _BraroTecRMS.getPhone();
		    // A stored phone shorter than two characters is replaced by the number the engine
		    // reports.
		    if (phoneNumber.length() < 2) {
		    	phoneNumber = AppUtils.numberToString(phone);
		    }
		    // A non-zero updateStatus leaves the stored update flags untouched.
		    if (updateStatus == 0) {
		      _BraroTecRMS.setUpdateStatus(false, false);
		      _BraroTecRMS.setUpdateAlreadyShown(false);
		    }
		    // For example, flags 0x12 keep 0x10 after masking, so caller-id verification is
		    // required; flags 0x02 clear it.
		    if ((0x10 & loginFlags) == LOGIN_FLAG_VERIFYCID) {
		    	_BraroTecRMS.dynamicinfo.setVerifyCallerIdRequired(true);
		    } else {
		    	_BraroTecRMS.dynamicinfo.setVerifyCallerIdRequired(false);
		    }
		    _BraroTecRMS.updatePhoneSettingsRecord(country, countryIndex, phoneNumber);    
		    _BraroTecRMS.updateCredits(credits);

		    putMessage(ApiClient.OP_LOGIN, new BraroTecAPIResponsePacketData(
		            BraroTecAPIResponsePacketData.API_RES_SUCCESS, BraroTecAPIResponsePacketData.API_RES_SUCCESS, 
		            (byte) ApiClient.OP_LOGIN, null, 0));
		    return true;
	}

	public static void resetQ() {
		try {
			// Waiters are not woken, so a dispatcher blocked on the empty queue keeps waiting.
			messageQueue.removeAllElements();
		} catch (Exception e) {
			// Ignore
		}
	}

	public static boolean HandleCallStatus(byte call_status, int callerId, int quality) {
		CallController controller = _BraroTecRMS.dynamicinfo.getCallController();
	    if (controller != null) {
	          controller.updateCallStatus(call_status, callerId, quality);
	    }
	    return true;
	}

	
	public static int StartPlayer() {
		return AudioDeviceInfo.startPlayer();
	}

	public static int StartRecorder(int recordingFrequency) {
		return AudioDeviceInfo.startRecorder(recordingFrequency);
	}

	public static int InitializeAudioDevice() {
		// Maps success to 0 and failure to 1 for the native side.
		return (true == AudioDeviceInfo.initialize(_theApp) ? 0 : 1); 
	}

	public static void StopAudioDevice() {
		AudioDeviceInfo.stop();
	}

	private static ResponseDispatcher dispatcher = null;

	/** Hands each queued engine answer to the waiting screens (UiManager). */
	static class ResponseDispatcher extends Thread {
		ResponseDispatcher() {
			super("JNIToJavaInterface");
			// Runs as a daemon thread, so it does not keep the process from exiting.
			setDaemon(true);
		}

		public void run() {
			while (true) {
				QueuedResponse response = getMessage();
				// A zero-length answer passes null on.
				byte[] data = (response.data.len > 0) ? response.data.data : null;
				// Routing uses the queued op, while UiManager below receives the packet's own op;
				// these differ for HandleStatus messages, which are queued under 0.
				if (response.op == 17) {
					CallSettingsHelper.onRates(response.data.getResult(), data);
				}
				if (response.op == 111) {
					com.brarotec.android.utils.RecipientSmsStore.onSendResult(response.data.getResult());
				}
				if (response.op == ApiClient.OP_GET_CREDITS) {
					_BraroTecAPI.onCredits();
				}
				if (response.op == ApiClient.OP_SMS_TOKEN) {
					IncomingSMSReceiver.finishCurrentToken();
				}
				// With null data, SyncContactsService ends up with an empty online list, so
				// writeProfiles deletes every profile row.
				if (response.op == 51 && _theApp != null) {
					// the app's users among the synced contacts (no data: none) go to the running sync
					_theApp.startService(new android.content.Intent(_theApp, com.brarotec.android.contactsync.SyncContactsService.class)
							.putExtra(com.brarotec.android.contactsync.SyncContactsService.EXTRA_SYNC_OP,
									com.brarotec.android.contactsync.SyncContactsService.OP_SET_ONLINE)
							.putExtra(com.brarotec.android.contactsync.SyncContactsService.EXTRA_SYNC_ONLINE, data));
				}
				// Every answer reaches UiManager after any routing above.
				UiManager.getInstance().onApiResponse(response.data.getOp() & 0xFF, response.data.getResult(),
						response.data.getSubResult());
			}
		}
	}

	/** An engine answer waiting in the message queue. */
	public static class QueuedResponse {
		/**
		 * The op the message was queued under, used for routing.
		 */
		public final int op;
		public final BraroTecAPIResponsePacketData data;

		QueuedResponse(int op, BraroTecAPIResponsePacketData data) {
			this.op = op;
			this.data = data;
		}
	}

	public interface APIRequestCompleteNotification {
		public abstract void onRequestComplete();
	}
}
