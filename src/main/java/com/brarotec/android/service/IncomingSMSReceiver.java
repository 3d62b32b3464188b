/*
 * Watches incoming text messages for ones that start with the token prefix. A "verify" message
 * queues its number with the sender in the RMS, starts sending the next queued token, aborts the
 * broadcast, and later deletes the message from the inbox. A "secure" message only sends the next
 * token. Tokens go out one at a time: canSendTokenSms is cleared when a token goes to the API and
 * set again by finishCurrentToken, which JNIToJavaInterface calls when the token request is
 * answered. initialize must run before any message arrives, because every path uses the static RMS
 * and API references.
 */
package com.brarotec.android.service;

import app.config.UiManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;

import com.brarotec.android.ApiClient;
import com.brarotec.android.BraroTec;
import com.brarotec.android.BraroTecRMS;
import com.brarotec.android.utils.CallbackRegistry;

/*
 * This class is the broadcast receiver which gets the incoming sms's.
 */
public class IncomingSMSReceiver extends BroadcastReceiver {

	public final static String TOKEN_PREFIX = "BraroTecToken";

	// Separates the token from the number in a queued SMS token entry.
	public static final String SEPARATOR = ",,";
	public static BraroTecRMS braroTecRms = null;
	public final static String VERIFY_COMMAND = "verify";
	public final static String SECURE_COMMAND = "secure";
	public static ApiClient api = null;
	private static boolean busy = false;
	public String lastSender = "";
	/**
	 * Address and number of the token in flight, kept so finishCurrentToken can remove that queue
	 * entry.
	 */
	private static String pendingTokenAddress = "";
	private static String pendingTokenNumber = "";
	/**
	 * Created with the receiver, so the delayed runnables run on the looper of the thread that
	 * built it.
	 */
	private Handler handler = new Handler();
	/*
	 * Method should be called prior using this class.
	 */
	public static void initialize(BraroTec app) {
		braroTecRms = app.getRms();
		api = app.getApiClient();
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		boolean ok = true;
		// ---get the SMS message passed in---
		Bundle bundle = intent.getExtras();
		String sender = "";
		String str = "";

		if (bundle != null) {
			try {
				// ---retrieve the SMS message received---
				Object[] pdus = (Object[]) bundle.get("pdus");
				// The sender comes from the first part only; the bodies of all parts are joined in
				// order and then trimmed.
				SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdus[0]);
				sender = sms.getOriginatingAddress();
				for (Object pdu : pdus)
					str += SmsMessage.createFromPdu((byte[]) pdu).getMessageBody();
				str = str.trim();
				ok = true;
			} catch (Exception e) {
				// A missing or malformed pdus extra causes the message to be ignored.
				ok = false;
			}
			if (ok && sender.length() != 0 && str.length() != 0) {
				// Dropping a leading plus still matches VerifyTokenRunnable's LIKE pattern, which
				// only requires the stored address to end with the sender.
				if (sender.startsWith("+")) {
					sender = sender.substring(1);
				}
				// Posted for every non-empty message, whether or not it is a token.
				UiManager.getInstance().postAlert(66, "");
				if (str.startsWith(TOKEN_PREFIX)) {
					int count = UiManager.getInstance().getState();
					// The token flags are set unless the UI state is 2.
					if (count != 2) {
						CallbackRegistry.setTokenReceived(true);
						CallbackRegistry.setTokenVerified(true);
					}
					str = str.substring(TOKEN_PREFIX.length()).trim();
					if (str.startsWith(VERIFY_COMMAND)) {
						// For example, the body "BraroTecToken verify 123" leaves "123" as the
						// number.
						String number = str.substring(VERIFY_COMMAND.length()).trim();
						braroTecRms.addSMSTokenNumber(number, sender);
						sendNextToken();
						// Only verify messages are withheld from lower-priority receivers of the
						// ordered broadcast.
						this.abortBroadcast();
						handler.postDelayed(new VerifyTokenRunnable(this, context, sender), 500);
					} else if (str.startsWith(SECURE_COMMAND)) {
						handler.postDelayed(new SecureTokenRunnable(this, context), 500);
					}
				}
			}
		}
	}

	public static void finishCurrentToken() {
		// Removes the finished entry, reopens sending, and sends the next queued token at once.
		braroTecRms.removeSMSTokenNumberAndMonitor(pendingTokenAddress, pendingTokenNumber);
		busy = false;
		braroTecRms.dynamicinfo.setCanSendTokenSms(true);
		sendNextToken();
	}

	public static void sendNextToken() {
		if (!busy && braroTecRms.dynamicinfo.canSendTokenSms()) {
			String query = braroTecRms.getNextSMSTokenNumber();
			if (query.length() != 0) {
				// Every entry must contain SEPARATOR: "A,,+123" gives address "A" and number
				// "123", but without a separator indexOf returns -1 and substring throws.
				int pivot = query.indexOf(SEPARATOR);
				pendingTokenAddress = query.substring(0, pivot);
				pendingTokenNumber = query.substring(pivot + 2);
				if (pendingTokenNumber.startsWith("+")) {
					pendingTokenNumber = pendingTokenNumber.substring(1);
				}
				// Cleared before the request, so no second token goes out until finishCurrentToken
				// runs.
				braroTecRms.dynamicinfo.setCanSendTokenSms(false);
				api.submitSMSToken(pendingTokenAddress, pendingTokenNumber);
			}
		}
	}

	private static void dispatchNextToken() {
		// Same steps as sendNextToken, but without the busy check.
		if (braroTecRms.dynamicinfo.canSendTokenSms()) {
			String query = braroTecRms.getNextSMSTokenNumber();
			if (query.length() != 0) {
				int pivot = query.indexOf(SEPARATOR);
				pendingTokenAddress = query.substring(0, pivot);
				pendingTokenNumber = query.substring(pivot + 2);
				if (pendingTokenNumber.startsWith("+")) {
					pendingTokenNumber = pendingTokenNumber.substring(1);
				}
				braroTecRms.dynamicinfo.setCanSendTokenSms(false);
				api.submitSMSToken(pendingTokenAddress, pendingTokenNumber);
			}
		}
	}
	
	
	/** Removes the token message from the phone's inbox once it has been handed on. */
	static class VerifyTokenRunnable implements Runnable {
		final IncomingSMSReceiver receiver;
		final Context context;
		final String sender;

		VerifyTokenRunnable(IncomingSMSReceiver receiver, Context context, String sender) {
			this.receiver = receiver;
			this.context = context;
			this.sender = sender;
		}

		public void run() {
			receiver.lastSender = sender;
			try {
				// Deletes inbox messages whose address ends with the sender and whose body starts
				// with the prefix; a failed delete is ignored.
				context.getContentResolver().delete(android.net.Uri.parse("content://sms/inbox"),
						"address LIKE ? AND body LIKE ?", new String[] {"%" + sender, TOKEN_PREFIX + "%"});
			} catch (Exception e) {
			}
		}
	}

	/** A "secure" token message lets the next queued token go out. */
	static class SecureTokenRunnable implements Runnable {
		final IncomingSMSReceiver receiver;
		final Context context;

		SecureTokenRunnable(IncomingSMSReceiver receiver, Context context) {
			this.receiver = receiver;
			this.context = context;
		}

		public void run() {
			dispatchNextToken();
		}
	}
}
