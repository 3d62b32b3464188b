/*
 * Sends one outgoing SMS at a time through the platform SmsManager and reports the outcome to a
 * SendListener and a StatusListener, retrying some failures. sendSms checks for a SIM and
 * registers a SentReceiver and a DeliveryReceiver. queueSms then posts the number and text to a
 * background HandlerThread, whose SmsSendHandler calls sendTextMessage with broadcast
 * PendingIntents. A 30 second failureRunnable reports a timeout unless the sent broadcast cancels
 * it first. SentReceiver either reschedules queueSms with a delay taken from retryDelays or ends
 * the attempt, and DeliveryReceiver ends it after delivery.
 */
package app.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.telephony.SmsManager;

import app.util.DeviceUtils;

import com.brarotec.android.MainApplication;

public class NativeSmsManager {
    public static final String TAG = "NativeSMSManager";

    public static final int
            ERROR_NO_TELEPHONY = 101,
            ERROR_SEND_FAILED = 102,
            ERROR_TIMEOUT = 103,
            ERROR_RADIO_OFF = 104,
            RESULT_DELIVERED = 105,
            ERROR_NULL_PDU = 106,
            ERROR_UNKNOWN = 199,
            STATE_QUEUED = 201,
            STATE_SENT = 202
            ;

    public static final String ACTION_SMS_SENT = "SMS_SENT";
    public static final String ACTION_SMS_DELIVERED = "SMS_DELIVERED";
    /**
     * Indexed by maxRetries minus retriesLeft after SentReceiver's decrement, so the first sent
     * result reads index 1 and index 0 is not reached.
     */
    public int retryDelays[] = {0, 10000, 20000, 60000, 120000};

    public static NativeSmsManager instance = null;

    public interface StatusListener {
        void onStatusChanged(int status, String phone, String message);
    }

    public SendListener listener = null;
    public StatusListener statusListener = null;
    public Handler handler = new Handler();
    public Runnable timeoutTask = null;
    public Context context = null;
    public int maxRetries = 5;
    /**
     * Counts down once per sent broadcast; only sendSms resets it, so retries posted by
     * SentReceiver draw on one shared budget.
     */
    public int retriesLeft = maxRetries;
    /**
     * Cleared by queueSms and set to the wall-clock time just before sendTextMessage.
     */
    public long sentAt = 0;

    public SentReceiver sentReceiver = null;
    public DeliveryReceiver deliveredReceiver = null;

    // Fires when no SEND result arrived in time
    public Runnable failureRunnable = new Runnable() {
        @Override
        public void run() {
            // Drops any pending retry and both receivers before reporting, so no later broadcast
            // for this attempt is handled. Phone and message are reported as empty strings because
            // this runnable holds neither, and unlike notifyListeners it leaves the listeners set.
            if (timeoutTask != null) {
                handler.removeCallbacks(timeoutTask);
            }
            releaseReceivers();
            if (listener != null) {
                listener.onSendResult(ERROR_TIMEOUT, "", "");
            }
            if (statusListener != null) {
                statusListener.onStatusChanged(ERROR_TIMEOUT, "", "");
            }
        }
    };

    /** Unregisters the sent and delivery receivers, if any, and forgets them. */
    private void releaseReceivers() {
        if (sentReceiver != null) {
            try {
                // Unregistering a receiver the context no longer holds throws; the exception is
                // swallowed so the field is still cleared.
                context.unregisterReceiver(sentReceiver);
            } catch (Exception ignored) {

            }
            sentReceiver = null;
        }
        if (deliveredReceiver != null) {
            try {
                context.unregisterReceiver(deliveredReceiver);
            } catch (Exception ignored) {

            }
            deliveredReceiver = null;
        }
    }

    /**
     * Creates the singleton lazily with the application context; the constructor also assigns
     * instance, so constructing one directly replaces the singleton.
     */
    public static NativeSmsManager getInstance() {
        if (instance == null) {
            synchronized (NativeSmsManager.class) {
                if (instance == null) {
                    instance = new NativeSmsManager(MainApplication.getAppContext());
                }
            }
        }

        return instance;
    }

    public NativeSmsManager(Context ctx) {
        instance = this;
        context = ctx;
    }

    public boolean sendSms(String phone, String message){

        // Cancels a retry still pending from an earlier send, then unregisters the old receivers
        // so each action ends up with only the registration made below.
        if (timeoutTask != null) handler.removeCallbacks(timeoutTask);

        if(sentReceiver != null) {
            try {
                context.unregisterReceiver(sentReceiver);
            }
            catch (Exception ignored){

            }
        }

        if(deliveredReceiver!= null) {
            try {
                context.unregisterReceiver(deliveredReceiver);
            }
            catch (Exception ignored){

            }
        }

        // A fresh send gets the full budget of maxRetries sent results.
        retriesLeft = maxRetries;

        // Numbers get the international prefix: "15550100" becomes "+15550100", while one already
        // starting with + is kept as is.
        if (!phone.startsWith("+")) {
            phone = "+" + phone;
        }

        // Without a SIM both listeners receive ERROR_NO_TELEPHONY with the prefixed number, and no
        // new receiver is registered.
        if (!DeviceUtils.hasSim(context)) {
            if (listener != null) {
                listener.onSendResult(ERROR_NO_TELEPHONY, phone, message);
            }

            if (statusListener != null) {
                statusListener.onStatusChanged(ERROR_NO_TELEPHONY, phone, message);
            }
            return false;
        }

        // Receivers are registered before the message is queued, so a sent or delivered broadcast
        // cannot arrive before they listen.
        sentReceiver = new SentReceiver();
        context.registerReceiver(sentReceiver, new IntentFilter(ACTION_SMS_SENT));

        deliveredReceiver = new DeliveryReceiver();
        context.registerReceiver(deliveredReceiver, new IntentFilter(ACTION_SMS_DELIVERED));

        return queueSms(phone, message);
    }

    private boolean queueSms(String phone, String message){
        sentAt = 0;

        try {
            // The sending thread and its handler are created on first use and reused for every
            // later message, including retries.
            if(smsHandler == null) {
                HandlerThread thread = new HandlerThread("LooperForSMS");
                thread.start();

                smsHandler = new SmsSendHandler(context, thread.getLooper());
            }

            // 4 is the only what code SmsSendHandler acts on; the number and text travel to it in
            // a Bundle set as obj.
            Message handleMessage = new Message();
            handleMessage.what = 4;
            Bundle b = new Bundle();
            b.putString("phone", phone);
            b.putString("message", message);
            handleMessage.obj = b;
            smsHandler.sendMessage(handleMessage);
            return true;
        }
        catch (Exception ex){
            // Returns false only when creating the thread or posting fails; the send outcome
            // itself arrives later through the receivers.
            return false;
        }
    }


    public void setListener(SendListener listener) {
        maxRetries = 5; //reset counter when assigning a new listener
        this.listener = listener;
    }

    public void setStatusListener(StatusListener listener) {
        maxRetries = 5; //reset counter when assigning a new listener
        this.statusListener = listener;
    }

    /**
     * Each listener gets one callback and is then cleared, so later results reach no one until
     * setListener or setStatusListener is called again.
     */
    private void notifyListeners(int status, String phone, String message){
        if (listener != null) {
            listener.onSendResult(status, phone, message);
            listener = null;
        }

        if (statusListener != null) {
            statusListener.onStatusChanged(status, phone, message);
            statusListener = null;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            }},500);
    }


    public SmsSendHandler smsHandler = null;

    public class SmsSendHandler extends Handler {
        public Context context = null;

        public SmsSendHandler(Context context, Looper looper){
            super(looper);
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 4: {
                    Bundle b = (Bundle) msg.obj;
                    final String phone = b.getString("phone");
                    final String message = b.getString("message");

                    // The receivers read the number and text back from these extras. Request code
                    // 0 with FLAG_CANCEL_CURRENT replaces any earlier intent for the same action,
                    // so only the latest attempt's extras are delivered.
                    Intent sentIntent = new Intent(ACTION_SMS_SENT);
                    sentIntent.putExtra("number", phone);
                    sentIntent.putExtra("message", message);
                    PendingIntent sentPI = PendingIntent.getBroadcast(NativeSmsManager.this.context, 0, sentIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT);

                    Intent deliveryIntent = new Intent(ACTION_SMS_DELIVERED);
                    deliveryIntent.putExtra("number", phone);
                    deliveryIntent.putExtra("message", message);

                    int flag = PendingIntent.FLAG_CANCEL_CURRENT;

                    PendingIntent deliveredPI = PendingIntent.getBroadcast(NativeSmsManager.this.context, 0, deliveryIntent, flag);

                    try {
                        SmsManager sm = SmsManager.getDefault();

                        // If sendTextMessage throws, the failure is posted to the instance's
                        // handler, which releases the receivers and reports ERROR_SEND_FAILED; the
                        // break skips arming the timeout.
                        sentAt = System.currentTimeMillis();
                        sm.sendTextMessage(phone, null, message, sentPI, deliveredPI);
                    } catch (Exception e) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                releaseReceivers();
                                notifyListeners(ERROR_SEND_FAILED, phone, message);
                            }
                        });
                        break;
                    }

                    // Arms the 30 second timeout; SentReceiver cancels it as soon as a sent
                    // broadcast carrying a number arrives.
                    handler.postDelayed(failureRunnable, 30 * 1000);
                }
                break;
            }
        }
    }

    public class SentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            String phone = intent.getStringExtra("number");
            String message = intent.getStringExtra("message");

            // Broadcasts without a number are ignored and leave the timeout armed.
            if (phone == null || phone.length() == 0) {
                return;
            }

            final String number = phone;
            handler.removeCallbacks(failureRunnable);

            int resultCode = getResultCode();

            boolean retry = false;
            retriesLeft--;

            // Reads the delay before the switch; generic failure overrides it with a fixed 10
            // seconds.
            int retryDelay = retryDelays[maxRetries - retriesLeft];

            switch (resultCode) {

                case SmsManager.RESULT_ERROR_NULL_PDU: {
                    resultCode = SmsManager.RESULT_ERROR_NULL_PDU;
                    retry = true;
                }
                break;
                case SmsManager.RESULT_ERROR_RADIO_OFF: {
                    resultCode = SmsManager.RESULT_ERROR_RADIO_OFF;
                    retry = true;
                }
                break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE: {
                    retryDelay = 10 * 1000;
                    // Generic failure retries only while more than two attempts remain, that is
                    // when retriesLeft is 4 or 3 after the decrement.
                    if (retriesLeft > 2) {
                        retry = true;
                    }
                    resultCode = SmsManager.RESULT_ERROR_GENERIC_FAILURE;
                }
                break;
                case SmsManager.RESULT_ERROR_NO_SERVICE: {
                    resultCode = SmsManager.RESULT_ERROR_NO_SERVICE;
                    retry = true;
                }
                break;
                case 28: {
                    // reported unchanged, without a retry
                }
                break;
                // Success is reported as 0 rather than the platform's RESULT_OK value.
                case Activity.RESULT_OK: {
                    resultCode = 0;
                }
                break;
                default: {
                    retry = true;
                }
                break;
            }

            final String message2 = message;
            timeoutTask = new Runnable() {
                @Override
                public void run() {
                    //try to send the sms again.
                    queueSms(number, message2);
                }
            };

            // A retry needs both a retryable result and retriesLeft above 1. With a budget of 5,
            // retries are posted at retriesLeft 4, 3 and 2, waiting retryDelays[1], [2] and [3]:
            // 10, 20 and 60 seconds.
            if(retry && retriesLeft > 1) {
                handler.postDelayed(timeoutTask, retryDelay);
            }
            else {
                Context mContext = context;
                try {
                    mContext.unregisterReceiver(this);
                } catch (Exception e) {

                }
                sentReceiver = null;
                // Reads the broadcast's result code again because the local resultCode was set to
                // 0 on success.
                if (getResultCode() == Activity.RESULT_OK) {
                    // sent: the delivery receiver reports the outcome
                    return;
                }
                try {
                    mContext.unregisterReceiver(deliveredReceiver);
                } catch (Exception e) {

                }
                deliveredReceiver = null;

                // Failures are reported with the platform SmsManager code rather than this class's
                // ERROR_ constants.
                notifyListeners(resultCode, phone, message);
            }
        }
    }

    public interface SendListener {
        void onSendResult(int status, String phone, String message);
    }

    public class DeliveryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            String phone = intent.getStringExtra("number");
            String message = intent.getStringExtra("message");
            if (phone == null || phone.length() == 0) {
                return;
            }

            int resultCode = getResultCode();

            // Delivery results other than OK and CANCELED are reported as status 0.
            int status = 0;
            switch (resultCode) {
                case Activity.RESULT_OK:
                    status = RESULT_DELIVERED;
                    break;
                case Activity.RESULT_CANCELED:
                    status = ERROR_SEND_FAILED;
                    break;
            }

            Context mContext = context;

            try {
                mContext.unregisterReceiver(this);
            } catch (Exception e) {

            }
            deliveredReceiver = null;


            // A delivery result ends the attempt, so the sent receiver is removed too before the
            // listeners are notified.
            try {
                mContext.unregisterReceiver(sentReceiver);
            } catch (Exception e) {

            }
            sentReceiver = null;

            notifyListeners(status, phone, message);
        }
    }
}
