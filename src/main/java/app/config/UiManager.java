/*
 * Serves as the app's process-wide hub for its user interface. It starts each feature's activity
 * or fragment screen, builds and shows alert, choice and progress dialogs, and drives the legacy
 * screens and background service through intents. Activities register in activityStack through
 * onActivityAttached or registerScreen, and the dialog builders create their dialogs on the last
 * entry of that stack, so a dialog can exist only after some activity has registered. Methods that
 * may run off the UI thread first wait for a top activity that is not finishing, then post their
 * work with runOnUiThread. Engine answers reach onApiResponse, which reposts them to mainHandler
 * and routes them to screens by id, sharing legacyState, currentActivity and verifyTask with the
 * other legacy methods.
 */
package app.config;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import app.contact.dialog.AboutFragment;
import app.contact.dialog.AccountFragment;
import app.contact.dialog.AccountPickerFragment;
import app.contact.dialog.ContactDetailDialogFragment;
import app.contact.dialog.CountryPickerFragment;
import app.contact.dialog.NotifyDialogFragment;
import app.contact.dialog.RateListFragment;
import app.contact.dialog.CallRecordsFragment;
import app.contact.dialog.TicketDetailFragment;
import app.contact.dialog.TicketListFragment;
import app.contact.dialog.TicketNewFragment;
import app.contact.dialog.WebViewFragment;
import app.credentials.WelcomeConfig;
import app.session.AppConstants;
import app.session.SettingsManager;
import app.session.SettingsStore;
import app.util.Logger;
import app.toast.ToastHandler;
import app.ui.ThemedActivity;
import app.util.AppUtils;
import app.util.ByteStrings;
import app.util.DeviceUtils;
import app.util.NetworkUtils;
import app.util.PhoneUtils;

import com.brarotec.android.ApiClient;
import com.brarotec.android.MainApplication;
import com.brarotec.android.R;
import com.brarotec.android.activities.CallActivity;
import com.brarotec.android.activities.DialerActivity;
import com.brarotec.android.activities.GenericActivity;
import com.brarotec.android.activities.MainActivity;
import com.brarotec.android.activities.SettingsActivity;
import com.brarotec.android.activities.StartupActivity;
import com.brarotec.android.fragments.LoginFragment;
import com.brarotec.android.fragments.PaymentFragment;
import com.brarotec.android.fragments.ReferralFragment;
import com.brarotec.android.fragments.UpdateFragment;
import com.brarotec.android.brarotec.BraroTecAPI;

import java.util.List;
import java.util.Vector;

/**
 * The constructor is public and stores itself into instance, so getInstance returns whichever
 * UiManager was constructed most recently, not only the one it created itself.
 */
public class UiManager {
	
    public static UiManager instance; //singleton instance of UiManager    
    public static final String TAG = "UiManager";
    
	public static final int STATE_0 		= 0;
	public static final int STATE_1 		= 1;
	public static final int STATE_2 		= 2;
	public static final int STATE_3 		= 3;
	public static final int SCREEN_15 		= 15;
	public static final int SCREEN_14 		= 14;
		
	// Screen ids handled by navigateToScreen
	public static final int SCREEN_STARTUP 		= 0;
	/**
	 * Each SCREEN_ value is an id for navigateToScreen: 0 opens StartupActivity and any other
	 * value goes through legacyScreenClass. SCREEN_HOME (6), for example, resolves to a class
	 * name, while SCREEN_4 (4) has no mapping and opens nothing.
	 */
	public static final int SCREEN_16 		= 16;
	public static final int SCREEN_1 		= 1;
	public static final int SCREEN_2 		= 2;
	public static final int SCREEN_3 		= 3;
	public static final int SCREEN_4 		= 4;
	/**
	 * navigateDefaultScreen opens this screen in legacy mode, and onApiResponse opens it after the
	 * first successful login while legacyState is still 0.
	 */
	public static final int SCREEN_LEGACY_HOME 		= 5;
	public static final int SCREEN_HOME 		= 6;
	public static final int SCREEN_7 		= 7;
	public static final int SCREEN_8 		= 8;
	public static final int SCREEN_9 		= 9;
	public static final int SCREEN_10 		= 10;
	public static final int SCREEN_11 		= 11;
	public static final int SCREEN_12 		= 12;
	public static final int SCREEN_13 		= 13;
	
	public static final int SCREEN_18 		= 18;
	public static final int SCREEN_19 		= 19;
	public static final int SCREEN_20 		= 20;
	public static final int SCREEN_21 		= 21;
	public static final int SCREEN_22 		= 22;
	public static final int SCREEN_23 		= 23;
	public static final int SCREEN_24 		= 24;
	public static final int SCREEN_25 		= 25;
	public static final int SCREEN_26 		= 26;
	public static final int SCREEN_27 		= 27;
	public static final int SCREEN_28 		= 28;
	public static final int SCREEN_29 		= 29;
	public static final int SCREEN_30 		= 30;
	public static final int SCREEN_31 		= 31;
	/**
	 * legacyScreenIntent gives 32 the same class as 22 but sets the invite action and clears the
	 * flags, so this id always opens a fresh list.
	 */
	public static final int SCREEN_INVITE 		= 32;
	public static final int SCREEN_33 		= 33;
	public static final int SCREEN_34 		= 34;
	public static final int SCREEN_35 		= 35;
	public static final int SCREEN_36 		= 36;
	public static final int SCREEN_37 		= 37;
	public static final int SCREEN_38 		= 38;
	public static final int SCREEN_39 		= 39;
	
	/**
	 * Holds the id of the legacy screen registered last. pauseScreen resets it to -1 only when the
	 * paused id is still the current one.
	 */
	public int currentIndex = -1;
	
	public SettingsManager userPrefs = null;

    public static final int NOTIFICATION_ID = 88944394;
    /**
     * Request code for startSpeechRecognition. The recogniser's result comes back to the calling
     * activity's onActivityResult with this value.
     */
    public static final int SPEECH_REQUEST_CODE 	= 101;
    /**
     * The field is static but each constructor call reassigns it, so it follows the latest
     * instance.
     */
    public static NotificationManager notificationManager;
    
    public int counter = 0;
    public int ticks = 0;
    
    /**
     * getMode and getCurrentMode both return this static value. No method here assigns it, so it
     * keeps Java's default of 0 unless code outside this class sets it.
     */
    public static int mode; 

    public ServiceConnection serviceConnection = null;
   
    public String[] tabTitles = {"   All Contacts     ", "   Online Contacts     "};
    public MainApplication app = null;
    /**
     * The live ThemedActivities, oldest first: each adds itself through onActivityAttached when
     * created and removes itself when destroyed.
     */
    public Vector<Activity> activityStack = new Vector<Activity>();
    public Vector<Integer> pendingIds = null;
    public Dialog pendingDialog = null;
    public Context context;
    /**
     * All three handlers use the no-argument constructor, so each one binds to the looper of the
     * thread that builds UiManager. mainHandler carries the progress timeout, the delayed network
     * re-enable and engine answers.
     */
    public Handler mainHandler = null;
    public Handler backgroundHandler = null;
    public Handler timerHandler = null;
 
    /**
     * Stores the last star value picked in the rate dialog, rounded to a whole number. The Send
     * button submits this field; it does not read the bar again.
     */
    public int rating = 0;
    
    /**
     * createAlertDialog records every dialog it builds here. dismissCurrentDialog closes it only
     * on currentActivity, which registerScreen sets, so both fields must be set for that dismissal
     * to happen.
     */
    public Dialog currentDialog = null;
    public Activity currentActivity = null;
    
    public Dialog alertDialog = null;
    
    public boolean busy = false;
    
    public int 	lastStatus = -1;
    public String 	lastMessage = "";
    public long 	lastTime = 0;

    /**
     * Queue of numbers that still need an SMS invite. sendInvites appends to it and
     * InviteSmsThread sends and removes the head entry. Each Vector method is synchronized on its
     * own, so a single add or remove from either thread does not interleave with another.
     */
    public Vector<String> invitees = new Vector<String>();
    public InviteSmsThread inviteThread = null;
    /**
     * postToastMessage creates this on first use, on its own HandlerThread, and later calls reuse
     * it.
     */
    public ToastHandler toastHandler = null;
    public Toast toast;
	/**
	 * Non-null while the progress dialog exists. showProgress checks it to refuse a second dialog,
	 * and dismissProgress clears it.
	 */
	public Dialog progressDialog = null;
    
    /**
     * Creates the singleton lazily under the class lock. The constructor has already stored itself
     * into instance, so no assignment is needed here besides the new call.
     */
    public static UiManager getInstance() {
        if (instance == null) {
            synchronized (UiManager.class) {
                if (instance == null) {
                    instance = new UiManager();
                }
            }
        }
        return instance;
    }
  

	/**
	 * Removing and then adding moves an activity that is already listed to the end, so each
	 * activity appears once and the last entry is always the one attached most recently.
	 */
	public void onActivityAttached(ThemedActivity parent) {
		activityStack.remove(parent);
		activityStack.add(parent);
	}

	/**
	 * Reads the application context, the application object and the settings store from
	 * MainApplication. MainApplication must therefore be initialised before the first getInstance
	 * call, or getSystemService on a null context throws NullPointerException.
	 */
	public UiManager() {
		instance = this;
		mainHandler = new Handler();
		backgroundHandler = new Handler();
		timerHandler = new Handler();
		context = MainApplication.getAppContext();
		app = MainApplication.getInstance();
		userPrefs = MainApplication.getDataStore();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * The OK button of a restart-on-close alert and the credits dialog call this. With an empty
	 * body, closing those dialogs has no further effect.
	 */
	public void onReset() {
	}

	public int getCurrentIndex() {
		return currentIndex;
	}
  
	public int getMode() {
		return mode;
	}
	
	/**
	 * Blocks the calling thread until at least one activity is registered and the last one is not
	 * finishing, checking again every 200 ms. With no activity ever attached it does not return,
	 * so callers must be able to wait.
	 */
	public Activity getTopActivity() {
		Logger.builder("Activity stack size:").append(activityStack.size()).toString();
        while(activityStack.size() == 0) {
        	try {
        		synchronized (this) {
        			wait(200);
        		}
        	}
        	catch(Exception e) {}
        }
		Activity parent = activityStack.elementAt(activityStack.size() - 1);
		// A finishing activity leaves the stack only when it is destroyed, so the loop rereads the
		// last entry until that removal or a newer activity exposes a live one.
		while(parent.isFinishing()) {
        	try {
        		synchronized (this) {
        			wait(200);
        		}
        	}
        	catch(Exception e) {}
			parent = activityStack.elementAt(activityStack.size() - 1);
		}
		
		return parent;
	}
	
	public void startGenericActivity(Context context, int flags, Class fragmentClass, String fragmentTag, Uri uriData, Bundle args, boolean show, boolean finish) {
		GenericActivity.startGenericActivity(context, flags, fragmentClass, fragmentTag, uriData, args, show, finish);
	} 

	/**
	 * Reuses the caller's intent, keeping its action and extras, but points it at CallActivity and
	 * replaces its flags. NEW_TASK lets a non-activity context start it, and REORDER_TO_FRONT
	 * brings an existing CallActivity forward instead of stacking another.
	 */
	public void startCallWithIntent(Context context, Intent intent, String number) {
		if( TextUtils.isEmpty(number) )
			return;
		
		intent.setClass(context, CallActivity.class);
		intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
        Bundle b = new Bundle();
        b.putString("number", number);
        intent.putExtras(b);
		context.startActivity(intent);
	}
	
	/**
	 * Passes a null name, so startCall attaches only the number extra.
	 */
	public void callNumber(Context context, String number) {
		startCall(context, number, null, 0, 0, 0);
	}

	public void placeCall(Activity parent, String number) {
		callNumber(parent, number);
	}

	public void makeCall(Activity parent, String number, String name, long id, long rawId, int type) {
		startCall(parent, number, name, id, rawId, type);
	}
	
	/**
	 * A call from a call-record row, to the record's number under its contact's name.
	 */
	public void startCallFromRecord(Context context, long id, String name, String number, int type) {
		// A rawId of -1 marks that the record supplies no raw contact id.
		startCall(context, number, name, id, -1, type);
	}

	/**
	 * Picks the context in this order: the one given, then MainActivity's instance, then the
	 * application context. Only the last needs NEW_TASK, because the platform requires it when an
	 * activity is started from a non-activity context. An empty number starts nothing.
	 */
	public void startCall(Context context, String number, String name, long id, long rawId, int type) {
		if( TextUtils.isEmpty(number) )
			return;
		
		boolean isNew = false;
        if( context == null ) {
        	context = MainActivity.getInstance();
	        if( context == null ) {
	        	context = MainApplication.getAppContext();
	        	isNew = true;
	        }
        }
        
        Intent intent = new Intent(context, CallActivity.class);
        
        if( isNew ) {
			intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );        	
        }
        
        Bundle b = new Bundle();
        b.putString("number", number);
        // Name, id, rawid and type are attached together, and only when a name exists, so a call
        // without a name carries only the number.
        if( TextUtils.isEmpty(name) == false ) {
        	b.putString("name", name);
        	b.putLong("id", id);
        	b.putLong("rawid", rawId);
        	b.putInt("type", type);
        }
        
        intent.putExtras(b);
		context.startActivity(intent);
	}
	
	/**
	 * Starts the system recogniser for a result. If no recogniser is installed, the start throws
	 * ActivityNotFoundException, which is caught and reported with a long toast.
	 */
	public void startSpeechRecognition(ThemedActivity parent) {
	    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "en-US");
	    try {
	      parent.startActivityForResult(intent, SPEECH_REQUEST_CODE);
	    } catch (Exception e) {
	      Toast.makeText(parent, "Error initializing speech recognition engine.", Toast.LENGTH_LONG).show();	    	
	    }
	  }
	
	/**
	 * Chooses the next screen from saved profile data in a fixed order. No name opens the login
	 * fragment; a name with no phone opens the welcome flow; a name with a phone opens
	 * MainActivity. For example, a saved name with an empty phone ends in showWelcome.
	 */
	public void routeAfterLogin(final Activity parent) {
		String name = SettingsManager.getName();
		String phone = SettingsManager.getPhone();
		
		if( TextUtils.isEmpty( name ) ) {
			showActivity(parent, LoginFragment.class);
			return;
		}
		
		if( TextUtils.isEmpty( phone ) ) {
			// no phone number yet
			getInstance().showWelcome(parent);
			return;
		}
		
		// name and phone are set, go to main
		showMainActivity(parent);
	}

	/**
	 * True when another open screen waits below the login one, so login just closes itself.
	 */
	public boolean shouldReturnAfterLogin(Activity parent) {
		// Counts any other entry in activityStack that is not finishing, whatever its type. With
		// only the login activity in the stack, the result is false.
		for (Activity activity : activityStack) {
			if (activity != parent && !activity.isFinishing())
				return true;
		}
		return false;
	}

	public void startHome(Activity parent) {
		showMainActivity(parent);
	}
	
	public void showMoreOptions(FragmentActivity context, long android_id, String name, String value, int value_type) {
		showContactDialog(context, android_id, name, value, value_type);
	}

	public void showCallEntry(Context context, long android_id, String name, String value, int value_type) {
		// The context must be a ThemedActivity; any other context, such as the application, makes
		// this cast throw ClassCastException.
		showContactDialog((ThemedActivity) context, android_id, name, value, value_type);
	}

	public void startCallByContact(Context context, long android_id, String name, String value, int value_type) {
		showContactDialog((ThemedActivity) context, android_id, name, value, value_type);
	}

	/**
	 * Packs the contact's id, name, number and type into arguments and shows the detail dialog
	 * through the activity's support FragmentManager under a fixed tag.
	 */
	public void showContactDialog(FragmentActivity context, long android_id, String name, String value, int value_type) {
		final Bundle extras = new Bundle();
		extras.putLong("id", android_id);
		extras.putString("name", name);
		extras.putString("number", value);
		extras.putInt("type", value_type);
		
		ContactDetailDialogFragment dialog = new ContactDetailDialogFragment();
		dialog.setArguments(extras);
		dialog.show(context.getSupportFragmentManager(), "ContactDetailDialogFragment");
	}

	public void handleResponse(Context context, final BraroTecAPI.Response resp) {
		if( resp == null )
			return;
		if( resp.op.equals("login") ) {

		}
		else if( resp.op.equals("signup") ) {

		}
	}
	
	/**
	 * Shows a pending server notice only once. Title and text are copied out, cleared in userInfo
	 * and saved before the dialog appears, so a later call finds the title empty. An empty title
	 * means nothing is pending, even if text is present.
	 */
	public void showPendingNotification(ThemedActivity activity) {
		if( TextUtils.isEmpty( SettingsStore.userInfo.notifytitle ) )
			return;
		
		BraroTecAPI.Response userInfo = SettingsStore.userInfo;
		String title = userInfo.notifytitle;
		String text = userInfo.notifytext;
		userInfo.notifytitle = null;
		userInfo.notifytext = null;
		SettingsManager.saveSettings();

		showNotifyDialog(activity, title, text);
	}
	
	public void showNotifyDialog(ThemedActivity context, String title, String message) {
		final Bundle extras = new Bundle();
		extras.putString("title", title);
		extras.putString("text", message);
	
		NotifyDialogFragment dialog = new NotifyDialogFragment();
		dialog.setArguments(extras);
		dialog.show(context.getSupportFragmentManager(), "NotifyDialog");
	}
	
	/**
	 * Returns true only when it has also started MainActivity. A blank phone, or one PhoneUtils
	 * rejects, starts nothing and returns false.
	 */
	public boolean showMainIfValidPhone(Context context) {
		boolean validPhone = false;
		String phone = SettingsManager.getPhone();
		if( !AppUtils.isBlank(phone) && PhoneUtils.isValidNumber(phone) ) {
			showMainActivity(context);
			validPhone = true;
		}
		
		return validPhone;
	}
	
	public void showMainScreen(Activity parent) {
		showMainActivity(parent);
	}

	/**
	 * Sets no NEW_TASK flag, so context must be an activity for startActivity to succeed.
	 */
	public void showMainActivity(Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("exit", false);
		context.startActivity(intent);
	}
	
	public void showSettings(Context context) {
		Intent intent = new Intent(context, SettingsActivity.class);
		context.startActivity(intent);
	}
	
	public void openTicket(Activity parent, long ticketId, String subject) {
		showContactNote(parent, ticketId, subject);
	}

    /**
     * The id and name become the ticket detail fragment's id and subject arguments.
     */
    public void showContactNote(Context context, long android_id, String name) {
		Bundle args = new Bundle();
		args.putLong("id", android_id);
		args.putString("subject", name);
		
		startGenericActivity(context, 0, TicketDetailFragment.class, null, null, args, true, false);
    }
	
	public void showAbout(Context context) {
		startGenericActivity(context, 0, AboutFragment.class, null, null, null, true, false);
	}
	
	public void showWebView(Context context, String url) {
		Bundle args = new Bundle();
		args.putString("url", url);
		startGenericActivity(context, 0, WebViewFragment.class, null, null, args, true, false);
	}

	public void showNewTicket(Context context) {
		startGenericActivity(context, 0, TicketNewFragment.class, null, null, null, true, false);
	}

	public void openTicketScreen(Activity parent) {
		showNewTicket(parent);
	}
	
	public void showTicketList(Context context) {
		startGenericActivity(context, 0, TicketListFragment.class, null, null, null, true, false);
	}

	public void showAccount(Context context) {
		startGenericActivity(context, 0, AccountFragment.class, null, null, null, true, false);
	}
	
	public void showInfo(Context context) {
		startGenericActivity(context, 0, AboutFragment.class, null, null, null, true, false);
	}
	
	public void showReferral(Context context) {
		startGenericActivity(context, 0, ReferralFragment.class, null, null, null, true, false);
	}
	
	/**
	 * newTask adds FLAG_ACTIVITY_NEW_TASK so the update screen can also be opened from a
	 * non-activity context.
	 */
	public void showUpdate(Context context, boolean newTask) {
		int flags = newTask ? Intent.FLAG_ACTIVITY_NEW_TASK : 0;
		startGenericActivity(context, flags, UpdateFragment.class, null, null, null, true, false);
	}

	public void showDialer(Context context) {
		Intent intent = new Intent(context, DialerActivity.class);
		context.startActivity(intent);
	}
	
	/**
	 * Unlike the other feature screens here, this passes false for the show flag of
	 * startGenericActivity.
	 */
	public void showActivity(Context context, Class classToStart) {
		startGenericActivity(context, 0, classToStart, null, null, null, false, false);
	}

	public void showCountryPicker(ThemedActivity parent, CountryPickerFragment.OnCountrySelectedListener listener) {
		CountryPickerFragment cpf = new CountryPickerFragment();
		cpf.setOnCountrySelectedListener(listener);
		cpf.show(parent.getSupportFragmentManager(), "CountryListFragment");
	}
	
	public void showAccountPicker(ThemedActivity parent, AccountPickerFragment.AccountSelectListener listener, String title, String icon, String hint) {
		AccountPickerFragment apf = new AccountPickerFragment();
		Bundle b = new Bundle();
		b.putString("title", title);
		b.putString("description", icon);
		b.putString("other", hint);
		
		apf.setArguments(b);
		apf.setListener(listener);
		apf.show(parent.getSupportFragmentManager(), "AccountsListFragment");
	}
	
	/**
	 * showAlertDialog passes restartOnClose true and showMessage passes false. Both go through a
	 * thread that waits for a live top activity before showing anything.
	 */
	public void showAlertDialog(String title,  String message) {
		showMessageDialog(title, message, true);
	}
	
	public void showMessage(String title,  String message) {
		showMessageDialog(title, message, false);
	}
		
	public void showMessageDialog(String title,  String message, boolean restartOnClose) {
		showDialogInThread(title, message,  restartOnClose,  true);
	}
		
	/**
	 * Any failure, including an empty stack, is swallowed.
	 */
	public void sendTopActivityToBack() {
		try {
		  activityStack.elementAt(activityStack.size() - 1).moveTaskToBack(true);
		}
		catch(Exception e) {
			
		}
	}
	
	/**
	 * Builds on the last activity in the stack and records the result in currentDialog. With an
	 * empty stack elementAt throws, whereas the other builders return null. restartOnClose matters
	 * only through the OK button, which is added only when cancelable is false; a cancelable
	 * dialog has no button and closes through back or an outside touch.
	 */
	public Dialog createAlertDialog(final String title,  final String message, boolean cancelable, final boolean restartOnClose) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(activityStack.elementAt(activityStack.size() - 1));	    
    	builder.setCancelable(cancelable);
    	if( cancelable == false ) {
		    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   dialog.cancel();
		        	   currentDialog = null;
		        	   if( restartOnClose == true )
		        		   UiManager.getInstance().onReset();
		           }
		    });
    	}
    	
	    builder.setIcon(R.drawable.appicon);
	    builder.setTitle(title);
	    builder.setMessage(message);
	    
	    currentDialog = builder.create();
	    return currentDialog;
	}
	
	
	/**
	 * Passes the work to DialogShowThread so the caller never waits for a top activity. Note that
	 * DialogShowThread takes cancelable before restartOnClose, the reverse of this method's order.
	 */
	public void showDialogInThread(String title, String message, boolean restartOnClose, boolean cancelable) {
		DialogShowThread dst = new DialogShowThread(this, title, message, cancelable, restartOnClose);
		dst.start();
	}
	
	
	/**
	 * Delegates with cancellable set to true.
	 */
	public Dialog createDialog(String title, String message, String leftButtonTitle, DialogInterface.OnClickListener leftListener, String rightButtonTitle, DialogInterface.OnClickListener rightListener) {
		return createDialog(title, message, true, leftButtonTitle, leftListener, rightButtonTitle, rightListener);
	}
		
	/* Creates a generic message dialog with two actions. Note that this method does no pop-up the dialog */
	public Dialog createDialog(String title, String message, boolean cancellable, String leftButtonTitle, DialogInterface.OnClickListener leftListener, String rightButtonTitle, DialogInterface.OnClickListener rightListener) {
		return createDialogFull(title, message, cancellable, leftButtonTitle, leftListener, rightButtonTitle, rightListener, null, null);
	}
	
	/* Creates a generic message dialog with three actions. Note that this method does no pop-up the dialog */
	private Dialog createDialogFull(String titleStr, String messageStr, boolean cancellable, 
			String leftTitle, DialogInterface.OnClickListener leftListener, 
			String rightTitle, DialogInterface.OnClickListener rightListener,
			String midTitle, DialogInterface.OnClickListener midListener
			) {
	    
		// Returns null when no activity is registered, so callers check for null before calling
		// show. Each button appears only if its listener is non-null, and a missing title falls
		// back to Cancel, OK or None. Left becomes the negative button, right the positive and
		// middle the neutral, and these constants are what the listener receives as which.
		int size = activityStack.size();
	    if(size <= 0)
	    	return null;

	    AlertDialog.Builder builder = new AlertDialog.Builder(activityStack.elementAt(size-1));	    
	    builder.setCancelable(cancellable);
	    builder.setIcon(R.drawable.appicon);

	    builder.setTitle(titleStr);
	    builder.setMessage(messageStr);
	    
	    if( null != leftListener ) {
	    	if( null == leftTitle )
	    		leftTitle = "Cancel";
	    	builder.setNegativeButton(leftTitle, leftListener);
	    }
	    
	    if( null != rightListener ) {
	    	if( null == rightTitle )
	    		rightTitle = "OK";
	    	builder.setPositiveButton(rightTitle, rightListener);
	    }
	    
	    if( null != midListener ) {
	    	if( null == midTitle )
	    		midTitle = "None";
			builder.setNeutralButton(midTitle, midListener);
	    }
   
	    return builder.create();
	}
		
	//  Creates a custom dialog with only two options, LEFT option is always added at left side and RIGHT option will always be added at the right side 
	public Dialog createViewDialog(String title, View v, boolean cancellable, String leftTitle, DialogInterface.OnClickListener leftListener, String rightTitle, DialogInterface.OnClickListener rightListener) {
		return createViewDialog(title, v, cancellable, leftTitle, leftListener, rightTitle, rightListener, (DialogInterface.OnCancelListener) null);
	}
	
	//  Creates a custom dialog with only two options, LEFT option is always added at left side and RIGHT option will always be added at the right side 
	public Dialog createViewDialog(String title, View v, boolean cancellable, String leftTitle, DialogInterface.OnClickListener leftListener, String rightTitle, DialogInterface.OnClickListener rightListener, DialogInterface.OnCancelListener cancelListener) {
		return createViewDialog(title, v, cancellable, leftTitle, leftListener, rightTitle, rightListener, null, null, cancelListener);
	}
	
		
	//  Creates a custom dialog with three  options, LEFT option is always added at left side, 
	//  RIGHT option will always be added at the right side, MIDDLE option will always be added at the middle
	public Dialog createViewDialog(String title, View v, boolean cancellable, String leftTitle, DialogInterface.OnClickListener leftListener, String rightTitle, DialogInterface.OnClickListener rightListener, String midTitle, DialogInterface.OnClickListener midListener) {
	    
		DialogInterface.OnCancelListener cancelListener = null;
	    return createViewDialog(title, v, cancellable, leftTitle, leftListener, rightTitle, rightListener, midTitle, midListener, cancelListener);
	}

	//  Creates a custom dialog with three  options, LEFT option is always added at left side, 
	//  RIGHT option will always be added at the right side, MIDDLE option will always be added at the middle
	public Dialog createViewDialog(String titleStr, View view, boolean cancellable, 
			String leftTitle, DialogInterface.OnClickListener leftListener, 
			String rightTitle, DialogInterface.OnClickListener rightListener,
			String midTitle, DialogInterface.OnClickListener midListener,
			DialogInterface.OnCancelListener cancelListener
			) {
	    
		// Follows the same button rules as createDialogFull but shows the caller's view instead of
		// a message. The cancel listener runs only when the dialog can be cancelled, that is, when
		// cancellable is true.
		int size = activityStack.size();
	    if(size <= 0)
	    	return null;

	    AlertDialog.Builder builder = new AlertDialog.Builder(activityStack.elementAt(size-1));	    
	    builder.setCancelable(cancellable);
	    builder.setIcon(R.drawable.appicon);
	    builder.setTitle(titleStr);
	    
	    builder.setView(view);
	    
	    if( null != leftListener ) {
	    	if( null == leftTitle )
	    		leftTitle = "Cancel";
	    	builder.setNegativeButton(leftTitle, leftListener);
	    }
	    
	    if( null != rightListener ) {
	    	if( null == rightTitle )
	    		rightTitle = "OK";
	    	builder.setPositiveButton(rightTitle, rightListener);
	    }
	    
	    if( null != midListener ) {
	    	if( null == midTitle )
	    		midTitle = "None";
			builder.setNeutralButton(midTitle, midListener);
	    }
   
	    if( null != cancelListener ) {
	    	builder.setOnCancelListener(cancelListener);
	    }

	    return builder.create();
	}

	/* Creates a dialog with a message, one button per non-null option title and an optional checkbox with label.
	 * Clicks on the option buttons are passed to the given listener with the option index. */
	public Dialog createCheckboxDialog(String titleStr, String messageStr, boolean cancellable, 
			String[] optionalTitles, DialogInterface.OnClickListener optionalListener, DialogInterface.OnCancelListener cancelListener, CheckBox cb, String cbLabel
			) {
	    
		// Each non-null option title becomes a full-width Button tagged with its array index, not
		// an AlertDialog list item. A null leaves a gap in the indices but not in the layout: with
		// {null, "Enable 3G/4G", "Continue anyway"}, two buttons appear and report 1 and 2.
		// Returns null when no activity is registered.
		int size = activityStack.size();
	    if(size <= 0)
	    	return null;
	    	
	    Activity activity = activityStack.elementAt(size-1);
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(activity);	    
	    builder.setCancelable(cancellable);
	    builder.setIcon(R.drawable.appicon);

	    builder.setTitle(titleStr);
	    
	    // Prepare a LinearLayout container 
	    LinearLayout layout = new LinearLayout(activity);
	    layout.setOrientation(LinearLayout.VERTICAL);
	    layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
	    // Add the message on the top of the layout
		TextView textView = new TextView(activity);
		textView.setText(messageStr);
		LinearLayout.LayoutParams width1 = new LinearLayout.LayoutParams
	            (
	            		LinearLayout.LayoutParams.MATCH_PARENT,
	            		LinearLayout.LayoutParams.WRAP_CONTENT
	            );
		// Margins are given in sp and converted to pixels with the activity's display metrics, so
		// they scale with the user's font size.
		width1.bottomMargin = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_SP, 15, activity.getResources().getDisplayMetrics() );
		width1.leftMargin 	= (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_SP, 10, activity.getResources().getDisplayMetrics() );
		width1.rightMargin 	= (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_SP, 10, activity.getResources().getDisplayMetrics() );

		textView.setLayoutParams(width1);

		layout.addView(textView);
		
	    // Now populate all the specified list buttons to be displayed
	    Button[] buttons = new Button[optionalTitles.length];
		Button v;
	    
	    for(int i = 0; i < optionalTitles.length; i++) {
	    	if( optionalTitles[i] != null ) {
		    	v = new Button(activity);
			    v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		    	v.setText(optionalTitles[i]);
		    	v.setTag(Integer.valueOf(i));
			    
		    	layout.addView(v);
			    buttons[i] = v;
	    	}
		    else
		    	buttons[i] = null;
	    }
	    
	    // The caller creates the checkbox so its own click listener can read isChecked after the
	    // dialog closes. The label becomes an extra italic line under the checkbox and is left out
	    // when null or empty.
	    if( null != cb ) {
			LinearLayout.LayoutParams width2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			int padding = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_SP, 5, activity.getResources().getDisplayMetrics() );

			width2.setMargins(padding, padding, padding, padding);
		    cb.setLayoutParams(width2);

		    layout.addView(cb);


		    if( null != cbLabel && cbLabel.length() > 0 ) {
		    	TextView cbstr = new TextView(activity);
		    	cbstr.setTypeface(cbstr.getTypeface(), Typeface.ITALIC);
				cbstr.setText(cbLabel);
				LinearLayout.LayoutParams width3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				width3.topMargin 	= (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_SP, 10, activity.getResources().getDisplayMetrics() );
				width3.bottomMargin = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_SP, 5, activity.getResources().getDisplayMetrics() );
				width3.leftMargin 	= (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_SP, 5, activity.getResources().getDisplayMetrics() );
				width3.rightMargin 	= (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_SP, 5, activity.getResources().getDisplayMetrics() );

				cbstr.setLayoutParams(width3);
	
				layout.addView(cbstr);

		    }
	    }
	    
	    builder.setView(layout);
	    
	    builder.setOnCancelListener(cancelListener);
	    
	    // Button listeners are attached after create because DialogButtonListener needs the
	    // finished dialog in order to dismiss it.
	    AlertDialog dialog =  builder.create();
   
	    DialogButtonListener dialogButtonListener = new DialogButtonListener(this, activity, dialog, optionalListener);
	    for(int i = 0; i < buttons.length; i++) {
	    	if( null != buttons[i] )
	    		buttons[i].setOnClickListener(dialogButtonListener);
	    }
	    return dialog;
	}
	
	
	
	/**
	 * Exits early unless an activity is registered, the connection is reported slow and the prompt
	 * has not been turned off. getTopActivity below may then block until a live activity appears.
	 */
	public final void showSlowNetworkDialog(String message, final Context context, boolean prompt, boolean personal, boolean call) {
		
		if( activityStack.size() == 0 )
			return;
		
		// Check if we need to display slow connection warning dialog
		if( NetworkUtils.isSlowConnection(context) == false )
			return;
			
		if( NetworkUtils.isSlowNetworkPromptDisabled(context) == true )
			return;
		
		final Activity activity = getTopActivity();
		final CheckBox checkBox = new CheckBox(activity);
		checkBox.setText("Do not prompt again");
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	// The checkbox is read before the switch but applied after it. The default branch
	        	// returns first, so only the option ids 0 to 2 can turn off future prompts.
	        	boolean dontPromptAgain = checkBox.isChecked();
	        	switch(id) {
	        		default:
	        			return;
	        			
	        		case 0:
	        			NetworkUtils.setWifiEnabled(true);
	        			break;

	        		case 1:
	        			boolean failed = true;
				        Intent intent = new Intent(Intent.ACTION_MAIN);
				        intent.setClassName("com.android.phone", "com.android.phone.MobileNetworkSettings");
				        try {
				            // Tries the phone app's mobile network settings, then its general
				            // settings, then the system wireless settings, stopping at the first
				            // that starts. A start throws when that component does not exist on
				            // the device.
				            context.startActivity(intent);
				            failed = false;
				        } catch (Exception e) {}
				        
				        if( failed == true ) {
				            intent = new Intent(Intent.ACTION_MAIN);
				            intent.setClassName("com.android.phone", "com.android.phone.Settings");
				            try {
				                context.startActivity(intent);
				                failed = false;
				            } catch (Exception e) {}
				            
				            if( failed == true )  {
				            	try {
				            		context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
				            	} catch (Exception e) {
				            		
				            	}
				            }
				        }    		
	        			break;

	        		case 2:
	        			// continue anyway
	        			break;
	        			
	        	}
	        	
	        	if( dontPromptAgain == true ) {
					SettingsManager.clearSlowConnectionDialog();	        		
	        	}
	        }
		};
	
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {			
			}
		};
		
		String optionsList[] = new String[] {"Enable WiFi", "Enable 3G/4G", "Continue anyway" };
		
		// Uses this.context, the application context, rather than the context parameter.
		ConnectivityManager connManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Option 0 is blanked, and so gets no button, when ConnectivityManager has no WiFi info or
		// reports WiFi as available. Options 1 and 2 always appear.
		if( wifiInfo == null ) {
			optionsList[0] = null;
			postToastMessage("getNetwork for Wifi returned null");
		}
		else {
			if( wifiInfo.isAvailable() == true ) {
				optionsList[0] = null;
			}
		}
		
		Dialog dialog = createCheckboxDialog("Slow Network Connection", "You are presently connected over a slow data connection (2G) and hence the call quality MAY NOT be good. Would you like to switch to a better data connection?", true, 
				optionsList, listener, cancelListener, checkBox, "");
		
		if( dialog != null )
			dialog.show();
	}
	
		

	/**
	 * Returns false without sharing when no referral is on record. Otherwise it opens the system
	 * share chooser with the referral's text and subject as plain text.
	 */
	public boolean shareReferral(Activity parent) {
		
		if( SettingsStore.userInfo.referral == null )
			return false;
		
		ShareCompat.IntentBuilder.from(parent)
	            .setText(SettingsStore.userInfo.referral.text)
	            .setType("text/plain")
	            .setChooserTitle("Invite using")
	            .setSubject(SettingsStore.userInfo.referral.subject)
	            .startChooser();
		return true;
	}
	
	public void showCallRecords(Context context) {
		startGenericActivity(context, 0, CallRecordsFragment.class, null, null, null, true, false);
	}
	public void showRateList(Context context) {
		GenericActivity.startGenericActivity(context, 0, RateListFragment.class, null, null, null, true, false);
	}
	public void showBuyCredits(Activity parent) {
		showPayment(parent);
	}

	public void showCreditsPage(Activity parent) {
		showPayment(parent);
	}

	public void showPayment(Context context) {
		GenericActivity.startGenericActivity(context, 0, PaymentFragment.class, null, null, null, true, false);
	}
	
	public void showWelcome(Context context) {
		WelcomeConfig.show(context, true, MainApplication.getInstance(), null);
	}

	/**
	 * A new phone number goes through the same welcome verification as a missing one.
	 */
	public void showPhoneChange(Activity parent) {
		showWelcome(parent);
	}
	
	/**
	 * Toasts go through a dedicated looper thread that is created on first use and then kept, so
	 * later messages reuse it and are handled in order. The what value 2 and the text in obj are
	 * what ToastHandler receives.
	 */
	public void postToastMessage(final String message) {
		if( toastHandler == null ) {
	        HandlerThread thread = new HandlerThread("LooperForToast");
	        thread.start();        
	        
	    	toastHandler = new ToastHandler(app, thread.getLooper());
		}
        
        Message m = new Message();
        m.what = 2;
        m.obj = message;
        toastHandler.sendMessage(m);
	}
	
	/**
	 * Connects plain View clicks on createCheckboxDialog's buttons to a
	 * DialogInterface.OnClickListener.
	 */
	public class DialogButtonListener implements View.OnClickListener {
		public final UiManager uiManager;
		public final Activity activity;
		public final Dialog dialog;
		public final DialogInterface.OnClickListener listener;

		public DialogButtonListener(UiManager uiManager, Activity activity, Dialog dialog, DialogInterface.OnClickListener listener) {
			super();
			this.uiManager = uiManager;
			this.activity = activity;
			this.dialog = dialog;
			this.listener = listener;
		}

		public class DialogButtonRunnable implements Runnable {
			public final DialogButtonListener buttonListener;
			public final View view;
			public DialogButtonRunnable(DialogButtonListener buttonListener, View v) {
				this.buttonListener = buttonListener;
				this.view = v;
			}
			
			@Override
			public void run() {				
				buttonListener.dialog.dismiss();
				// The tag holds the button's index in the option array, so which is 0, 1 or 2
				// here, not one of the dialog's BUTTON_ constants.
				buttonListener.listener.onClick(buttonListener.dialog, (Integer) view.getTag());					
			}			
		}

		@Override
		public void onClick(View v) {
			try {					
				// runOnUiThread runs the task at once when called on the UI thread, which is where
				// view clicks arrive. Any exception is swallowed.
				activity.runOnUiThread(new DialogButtonRunnable(this, v)
				);
			}
			catch(Exception e) {
				
			}		
		}
	}

	/**
	 * Parses the saved country code as a number. A code that is not numeric throws
	 * NumberFormatException, which InviteSmsThread catches for each invite.
	 */
	private boolean isRestrictedCountry() {
		return isRestrictedCountryCode(Integer.parseInt(SettingsManager.getCountryCode()));
	}

	/**
	 * Sends to invitees one number per loop pass. The first pass runs at once and later passes
	 * wait POLL_DELAY_MS (10 s). The thread ends when stopped, when invitees is null, or when the
	 * queue has stayed empty for more than IDLE_TIMEOUT_MS (3 min) after at least one send. Before
	 * the first send it keeps polling an empty queue.
	 */
	public class InviteSmsThread extends Thread {
		public static final long POLL_DELAY_MS = 1000*10;
		public static final long IDLE_TIMEOUT_MS = 1000*60*3;
		
		public boolean running = true;
		
		public InviteSmsThread() {
			
		}
		
		public void stopSending() {
			running = false;
			try {
				interrupt();
			}
			catch(Exception e) {
				
			}
		}
		
		public void run() {
			long lastInviteTime = 0;
			long delay = 0;
			
			while( running == true ) {
				try {
					// A sleep cut short by stopSending's interrupt is caught, and the running
					// check below then ends the loop.
					AppUtils.sleep(delay);
				}
				catch(Exception e) {
					
				}
				
				delay = POLL_DELAY_MS;
				
				// leaves without clearing inviteThread
				if( invitees == null || running == false )
					return;
				
				if( invitees.size() == 0 ) {
					long now = System.currentTimeMillis();
					// The idle timer starts at the last send. With sends finished at time T and an
					// empty queue after that, the check at T+180 s is not yet greater than 180000
					// ms, so the loop ends at the next poll, about T+190 s.
					if( now - lastInviteTime > IDLE_TIMEOUT_MS && lastInviteTime != 0 )
						break;
					
					// Nothing to send
					continue;
				}
			    try {
			    	boolean restrictedCountry = isRestrictedCountry();
			    	SmsManager sms = SmsManager.getDefault();
			    	String str = app.getResources().getString(R.string.invite_message);
			    	String to = PhoneUtils.cleanNumber(invitees.elementAt(0), false, false);
			    	// Chooses between two invite links. The first is used when the number's own +
			    	// prefix gives a restricted code, or when the number has no + and the user's
			    	// saved country is restricted.
			    	String link = isRestrictedDialNumber(restrictedCountry, to) ? "http://mv.callmate.example" : "http://m.callmate.example";
			    	
			    	String message = str + " " + link + " or Google Play store";
			    	String logMessage = "Sending invite to " + to + " " + message + " length:" + message.length();
			    	sms.sendTextMessage(to, null, message, null, null);
			    	// The head number is removed whether sending succeeded or failed, so a failing
			    	// number is not retried and cannot block the queue.
			    	invitees.removeElementAt(0);
			    	lastInviteTime = System.currentTimeMillis();
			    }
			    catch(Exception e) {
			    	Logger.logError(e, Logger.builder("Could not send invite message: "));
			    	invitees.removeElementAt(0);
			    	lastInviteTime = System.currentTimeMillis();
			    }
			}			
			
			// Only the idle-timeout break reaches this line.
			inviteThread = null;
		}
	}
	
	/**
	 * Requires a SIM. If no worker is alive it starts one, then queues each number that is not
	 * already waiting. Starting the worker before adding numbers works because a first pass that
	 * finds the queue empty simply polls again 10 s later.
	 */
	public void sendInvites(String[] inviteList) {
		if( DeviceUtils.hasSim(app) == false ) {
			showMessage("Invites", "Sorry, you do not have a valid SIM card to send SMS invites");
			return;
		}
		
		if( inviteThread == null || inviteThread.isAlive() == false ) {
			inviteThread = new InviteSmsThread();
			inviteThread.start();
		}
		
		for( int i = 0; i < inviteList.length; i++) {
			if( invitees.contains(inviteList[i]) == true )
				continue;
			else {
				invitees.add(inviteList[i]);
			}
		}		
		
		postToastMessage("Sending SMS Invite");		
	}

	public void stopInviteThread() {
		// Copies the field to a local first, because the worker may set inviteThread to null
		// between the check and the call.
		InviteSmsThread thread = inviteThread;
		if( thread != null && thread.isAlive() )
			thread.stopSending();
	}
	
	public class FacebookPromptTask implements Runnable {
		public final UiManager uiManager;
		public final Activity activity;

		public FacebookPromptTask(UiManager uiManager, Activity activity) {
			super();
			this.uiManager = uiManager;
			this.activity = activity;
		}

		/**
		 * which 0 opens the Facebook page and 1 opens the store listing; any other value does
		 * nothing.
		 */
		public class FacebookPromptListener implements DialogInterface.OnClickListener {
			public final FacebookPromptTask task;

			public FacebookPromptListener(FacebookPromptTask task) {
				super();
				this.task = task;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case 0:
						task.uiManager.openFacebookPage(task.activity);
						break;
						
					case 1:
						task.uiManager.openPlayStore(task.activity);
						break;
				}				
			}			
		}

		@Override
		public void run() {
			// only the listener is created, no dialog is shown
			new FacebookPromptListener(this);
		}		
	}
	
	/**
	 * Opens the store page for this app's own package through the market scheme. If no app handles
	 * it, ActivityNotFoundException is caught and nothing happens.
	 */
	private void openMarket(ThemedActivity parent) {
		Uri marketUri = Uri.parse(Logger.builder("market://details?id=").append(parent.getPackageName()).toString());
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
		try {
			parent.startActivity(marketIntent);
		} catch (ActivityNotFoundException e) {
		}	
	}
	
	/**
	 * Falls back to the web listing when no activity resolves AppConstants.marketUri.
	 */
	public final void openPlayStore(Activity activity) {
		Intent marketIntent = new Intent(Intent.ACTION_VIEW);
		marketIntent.setData(AppConstants.marketUri);
		PackageManager manager = activity.getPackageManager();
		List<ResolveInfo> list = manager.queryIntentActivities(marketIntent, PackageManager.MATCH_DEFAULT_ONLY);
		if( list.size() == 0 )
			marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.brarotec.android"));
		try {
			activity.startActivity(marketIntent);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Tries two app URI schemes and then the web page, keeping the first that some activity
	 * resolves. The web URI is started without a resolve check, and any failure is swallowed.
	 */
	public final void openFacebookPage(Activity activity) {
		Intent marketIntent = new Intent(Intent.ACTION_VIEW);
		marketIntent.setData(Uri.parse("fb://page/FACEBOOK_PAGE_ID"));
		PackageManager manager = activity.getPackageManager();
		List<ResolveInfo> list = manager.queryIntentActivities(marketIntent, PackageManager.MATCH_DEFAULT_ONLY);
		
		if( list.size() == 0 ) {
			marketIntent = new Intent(Intent.ACTION_VIEW);
			marketIntent.setData(Uri.parse("facebook://page/FACEBOOK_PAGE_ID"));
			list = manager.queryIntentActivities(marketIntent, PackageManager.MATCH_DEFAULT_ONLY);
		}
			
		if( list.size() == 0 ) {
			marketIntent.setData(Uri.parse("https://www.facebook.com/FACEBOOK_PAGE_NAME/"));
		}
		
		try {
			activity.startActivity(marketIntent);
		}
		catch(Exception e) {
			
		}
	}
	
	/**
	 * Waits off the UI thread for a live top activity, then builds and shows the alert on that
	 * activity's thread.
	 */
	public class DialogShowThread extends Thread {		
		public final UiManager uiManager;
		public final String title;
		public final String message;
	 	 
		public final boolean cancelable;
		public final boolean restartOnClose;
		
		public DialogShowThread(UiManager uiManager, String title, String message, boolean cancelable, boolean restartOnClose) {
			super();
			this.uiManager = uiManager;
			this.title = title;
			this.message = message;
			this.cancelable = cancelable;
			this.restartOnClose = restartOnClose;
		}
		
		public class DialogShowRunnable implements Runnable {
			public final DialogShowThread thread;

			public DialogShowRunnable(DialogShowThread thread) {
				super();
				this.thread = thread;
			}
			
			@Override
			public void run() {		
				Dialog dialog = thread.uiManager.createAlertDialog(thread.title, thread.message, thread.cancelable, thread.restartOnClose);
				try {
					dialog.show();
				}
				catch(Exception e1) {
					// If show throws, for example because the activity's window is already gone,
					// the text still appears as a toast and currentDialog is cleared.
					thread.uiManager.postToastMessage(thread.message);
					thread.uiManager.currentDialog = null;
				}
			}
		}
		public void run() {
			// Returns silently when no activity is registered, so the message is lost in that
			// case.
			int size = activityStack.size();
		    if(size <= 0)
		    	return;
			
			try {
				Activity parent = activityStack.elementAt(size - 1);
				while(parent.isFinishing()) {
		        	try {
		        		// Here synchronized (this) locks the thread object, not UiManager.
		        		synchronized (this) {
		        			wait(200);
		        		}
		        	}
		        	catch(Exception e) {}
					parent = activityStack.elementAt(activityStack.size() - 1);
				}
					
				parent.runOnUiThread(new DialogShowRunnable(this));
			}
			catch(Exception e) {}
			
		}
	}

	public final void promptFacebook(Activity activity) {
		if( activity.isFinishing() == true )
			return;
		
		FacebookPromptTask task = new FacebookPromptTask(this, activity);
		activity.runOnUiThread(task);
	}

	/**
	 * One listener serves both buttons. It receives BUTTON_NEGATIVE for Edit and BUTTON_POSITIVE
	 * for Confirm, because createDialog maps left to negative and right to positive. The message
	 * adds the + itself, so phone is shown right after it as given.
	 */
	public void confirmPhoneNumber(String phone, DialogInterface.OnClickListener listener) {
		String msg = Logger.join("Please confirm your phone number:\n\n+", phone , "\n\nIf it's incorrect or does not belong to this device, verification will fail & your CallMate contacts will not be able to call or message you on this number.\n" );
		Dialog dialog = UiManager.getInstance().createDialog("Confirm Phone Number", 
				msg,
				"Edit", listener, "Confirm", listener);
		if( dialog != null )
			dialog.show();
	}
	
	public void showPhoneVerificationFailed() {
		String message = "Phone verification could not be completed since your device is not able to send or receive verification SMS";
		// Cancelable is false, so the alert gets its OK button; restartOnClose is false, so OK
		// only closes it.
		showDialogInThread("Phone Verification Failed", message,  false, false);
	}
	
	/**
	 * force skips the shouldShowReview check. The dialog is shown before the listeners are set;
	 * both steps run on the caller's thread before any touch can arrive.
	 */
	public void showRateDialog(final ThemedActivity parent, boolean force) {
		
		if(parent == null)
			return;
		
		if(force == true || SettingsManager.shouldShowReview() == true) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(parent, R.style.RateDialogTheme);
			LayoutInflater inflater = parent.getLayoutInflater();
			View v = inflater.inflate(R.layout.rateme, null);
			
			final RatingBar ratingBar = (RatingBar) v.findViewById(R.id.rate_stars);
			// A step size of 1 lets the bar report only whole stars.
			ratingBar.setStepSize(1);
			final EditText review = (EditText) v.findViewById(R.id.rate_edit);
			final Button send = (Button) v.findViewById(R.id.rate_send);
			builder.setView(v);
			final AlertDialog dialog = builder.create();
			dialog.show();
			send.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String reviewText = review.getText().toString();
					// Sends the singleton's rating field. If the stars were never changed in this
					// dialog, that is 0 or the value left from an earlier dialog.
					BraroTecAPI.getInstance().review(rating, reviewText, null);
					dialog.dismiss();
				}
			});
			
			ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
				@Override
				public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromTouch) {
					// A rating of 4 or 5 sends the user to the store and closes the dialog without
					// recording anything. Lower ratings are stored, for example 2.0 becomes 2, and
					// reveal the review field and Send button if they are still GONE, with the
					// keyboard forced open.
					if(rating > 3.99){
						openMarket(parent);
						dialog.dismiss();
						return;
					}
					
					UiManager.this.rating = (int) (rating + 0.5);
					if (review.getVisibility() == View.GONE) {
						review.setVisibility(View.VISIBLE);
						send.setVisibility(View.VISIBLE);
						review.setFocusableInTouchMode(true);
						review.requestFocus();
						boolean b = review.requestFocus();
						if (b) {
							Window w = dialog.getWindow();
							w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Brings MainActivity to the front from the application context with a custom action and a
	 * boolean extra. NEW_TASK is required because no activity is starting it.
	 */
	public void showSmsDeletionMessage() {
        Intent thisIntent = new Intent("intent.bringmefront.action");
        thisIntent.setComponent(new ComponentName(context.getPackageName(), MainActivity.class.getName()));
        thisIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        thisIntent.putExtra("showsmsdeletionmessage", true);
        
        context.getApplicationContext().startActivity(thisIntent);
	}

	/**
	 * Only true schedules anything; false takes no action.
	 */
	public void restartIfNeeded(final boolean restart) {
		if( restart )
			scheduleRestart();
	}
	
	
	/**
	 * A duration of zero shows nothing, and a negative one leaves the duration text empty. For 125
	 * s, mins=2 and secs=5, giving "2:" + zeroPad("5") + " mins"; for 45 s, zeroPad("45") + "
	 * secs".
	 */
	public void showCallCharges(int charges, int duration) {
		if( duration == 0 )
			return;
		
		String durationString =  "";
		if( duration > 0 ) {
			int mins = duration / 60;
			int secs = duration % 60;
			
			if( mins > 0 )
				durationString = mins + ":";
			
			durationString = Logger.builder(durationString).append(ByteStrings.zeroPad(Integer.toString(secs))).toString();
			if( mins > 0 )
				durationString = Logger.concat(durationString, " mins");
			else
				durationString = Logger.concat(durationString, " secs");
		}
		// charges is in hundredths of a cent (1/10000 of a dollar). For example, 12345 gives
		// dollars=1, cents=2345, centsInt=23 and remCents=45, which prints "$1." + zeroPad("23") +
		// zeroPad("45") + " USD". For 2345 the result is "23.45 cents" (with 45 through zeroPad), and for 2300
		// it is "23 cents".
		int dollars = charges / 10000;
		int cents =  (charges % 10000);
		int remCents = cents % 100;
		int centsInt = cents / 100;
		
		String costString;
		if( dollars > 0 ) {
			costString = "$" + dollars + "." + ByteStrings.zeroPad(Integer.toString(centsInt)) + ByteStrings.zeroPad(Integer.toString(remCents)) + " USD";
		}
		else {
			costString = Integer.toString(centsInt);
			if( remCents > 0 )
				costString = Logger.builderOf(costString, ".").append(ByteStrings.zeroPad(Integer.toString(remCents))).toString();
			costString =  Logger.concat(costString, " cents");
		}
		final String message = "Last call duration was " + durationString + ". You were charged " + costString + " for this call.";

		// Nothing is shown when no activity is registered.
		int size = activityStack.size();
	    if(size <= 0)
	    	return;
		
		Activity parent = activityStack.elementAt(size-1); 
		// If the stack empties during the wait, elementAt throws and the method returns without
		// showing the charges.
		while(parent != null && parent.isFinishing() == true) {
        	try {
        		synchronized (this) {
        			wait(200);
        		}
        	}
        	catch(Exception e) {}
        	try {
        		parent = activityStack.elementAt(activityStack.size() - 1);
        	}
        	catch(Exception e) {
        		return;
        	}
		}
		
		parent.runOnUiThread(new Runnable() {
			public void run() {
				// The alert is not cancelable and restartOnClose is true, so its OK button also
				// calls onReset.
				createAlertDialog("Last Call Charges", message, false, true).show();
			}
		});
	}

	/**
	 * Schedules StartupActivity through AlarmManager three seconds from now in wall-clock time.
	 * FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so only the
	 * latest scheduled restart fires.
	 */
	private void scheduleRestart() {
	    Intent mStartActivity = new Intent(context, StartupActivity.class);
	    int mPendingIntentId = 0;
	    PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);

	    AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 3000, mPendingIntent);
	}

		
	public void cancelRestart() {
		restartIfNeeded(false);
	}

	/**
	 * showToast keeps only its latest toast, so this cancels that one; earlier toasts run their
	 * full length.
	 */
	public void cancelToast() {
		if (toast == null)
			return;
		
		toast.cancel();
		toast = null;
	}

	public void showToast(String str) {
		toast = Toast.makeText(app, str, Toast.LENGTH_LONG);
		toast.show();
	}
	
	/**
	 * Always adds NEW_TASK, so any context can open the URL. noHistory keeps the opened activity
	 * out of the back stack once the user leaves it.
	 */
	public void openUrl(Context context, String url, boolean noHistory) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse( url ) );
        
        if( noHistory == true )
        	i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        context.startActivity(i);
	}
	
	/**
	 * Turns WiFi and mobile data off, then turns both back on 200 ms later through mainHandler. A
	 * failure at either step is ignored.
	 */
	public void restartNetworkChecks() {
        try {
        	NetworkUtils.setWifiEnabled(false);
        	NetworkUtils.setMobileDataEnabled(false);
        	
        	mainHandler.postDelayed(new Runnable() {
    				@Override
    				public void run() {
    		        	try {
    		        		NetworkUtils.setWifiEnabled(true);       		        		
    		        		NetworkUtils.setMobileDataEnabled(true);
    		        	}
    		        	catch(Exception e) {}
    				}
        		}, 200
        	);
        	
        }
        catch(Exception e) {
        	
        }
	}
	
	/**
	 * Passes an empty extra, so the instartup extra is never set on this path.
	 */
	public void navigateToScreen(final int screendId) {
		navigateToScreen(screendId, "");
	}

	public void navigateDefaultScreen() {
		if(SettingsManager.isLegacyMode()) {
			getInstance().navigateToScreen(SCREEN_LEGACY_HOME);
			return;
		}
		getInstance().navigateToScreen(SCREEN_HOME);
	}
	
	/**
	 * A second call is ignored. One made before progressDialog is set on the UI thread returns
	 * there.
	 */
	public void showProgress(final String message) {
		
		if(progressDialog != null)
			return;
		
		// Waits on the calling thread for a live top activity. An empty stack makes elementAt
		// throw to the caller.
		Activity parent = activityStack.elementAt(activityStack.size() - 1);
		while(parent.isFinishing()) {
        	try {
        		synchronized (this) {
        			wait(200);
        		}
        	}
        	catch(Exception e) {}
			parent = activityStack.elementAt(activityStack.size() - 1);
		}
        
		parent.runOnUiThread(new Runnable() {
				public void run() {
					// Checked again on the UI thread, because two calls can both pass the first
					// check before either one sets progressDialog.
					if(progressDialog != null)
						return;
					Activity parent = activityStack.elementAt(activityStack.size() - 1);
					AlertDialog.Builder builder = new AlertDialog.Builder(parent);
					builder.setCancelable(false);
					
					LinearLayout layout = new LinearLayout(parent);
				    layout.setOrientation(LinearLayout.HORIZONTAL);
				    layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

				    ProgressBar progress = new ProgressBar(parent);
				    progress.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				    layout.addView(progress);
					
				    // Add the message next to the progress bar
					TextView textView = new TextView(parent);
					textView.setText(message);
					LinearLayout.LayoutParams width1 = new LinearLayout.LayoutParams
				            (
				            		LinearLayout.LayoutParams.MATCH_PARENT,
				            		LinearLayout.LayoutParams.WRAP_CONTENT
				            );
					
					width1.leftMargin 	= (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_SP, 10, parent.getResources().getDisplayMetrics() );

					textView.setLayoutParams(width1);

					layout.addView(textView);

					builder.setView(layout);
				    progressDialog = builder.create();
				    progressDialog.show();
				    
				    // The dialog cannot be cancelled by the user, so this 10-second timeout is its
				    // automatic end if nobody calls dismissProgress first.
				    mainHandler.postDelayed(new Runnable() {
						public void run() {
							dismissProgress();
						}
				    }, 10000);
				}
		});
	}

	/**
	 * This waits like getTopActivity and then cancels on the UI thread. A dialog already dismissed
	 * is skipped.
	 */
	public void dismissProgress() {
		// elementAt throws when the stack is empty.
		Activity parent = activityStack.elementAt(activityStack.size() - 1);
		while(parent.isFinishing()) {
        	try {
        		synchronized (this) {
        			wait(200);
        		}
        	}
        	catch(Exception e) {}
			parent = activityStack.elementAt(activityStack.size() - 1);
		}
		
		parent.runOnUiThread(new Runnable() {
			public void run() {
				if( progressDialog != null )
					progressDialog.cancel();
				progressDialog = null;
			}
		});
	}

	/**
	 * Does nothing when no current screen is recorded. Otherwise it dismisses on that activity's
	 * UI thread and clears both fields, but only if a dialog is still recorded.
	 */
	public void dismissCurrentDialog() {
		Activity activity = currentActivity;
		if( activity == null )
			return;
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if( currentDialog != null ) {
					currentDialog.dismiss();
					currentDialog = null;
					currentActivity = null;
				}
			}
		});
	}
	
	public Handler getMainHandler() {
		return mainHandler;
	}

	/**
	 * SCREEN_STARTUP opens the startup activity, the other ids the older version's screen that
	 * registers that id. Ids no screen has produce no intent, and this method then does nothing.
	 */
	public void navigateToScreen(final int screendId, final String extra) {		
		Activity parent = null;
		try {
			// An empty stack leaves parent null. The intent is then started from the application
			// with NEW_TASK added.
			parent = activityStack.elementAt(activityStack.size() - 1);
		}
		catch(Exception e) {
			
		}
		
		Intent i = null;
		switch(screendId) {
		default:
			// the older version's screens (their registered ids)
			i = legacyScreenIntent(screendId, extra);
			break;

		case SCREEN_STARTUP:
	        i = new Intent(app, StartupActivity.class);
	        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	        // Only an extra longer than one character sets instartup: "in" sets it, while "" and
	        // "x" do not.
	        if( extra.length() > 1 )
	        	i.putExtra("instartup", true);
			break;
		}
		
		
		if( i != null ) {
			if( parent != null )
				parent.startActivity(i);
			else {
				// setFlags replaces every flag already on the intent, including those set by
				// legacyScreenIntent.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
				app.startActivity(i);
			}
		}
	}
	

	/**
	 * Invite is the left button, so the listener reacts to BUTTON_NEGATIVE and opens the invite
	 * picker. Later, the positive button, only closes the dialog.
	 */
	public void showInviteContactsDialog() {		
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				switch(id) {
					default:
						break;
						
					case Dialog.BUTTON_NEGATIVE:
						navigateToScreen(SCREEN_INVITE);
						break;
				}
			}
		};

		try {
			// With an empty stack elementAt throws, and the catch below logs it; nothing is shown.
			Activity parent = activityStack.elementAt(activityStack.size() - 1); 
			while(parent != null && parent.isFinishing() == true) {
	        	try {
	        		synchronized (this) {
	        			wait(200);
	        		}
	        	}
	        	catch(Exception e) {}
				
    		    parent = activityStack.elementAt(activityStack.size() - 1); 
			}
			
			parent.runOnUiThread(new Runnable() {
				public void run() {
					Dialog dialog = UiManager.getInstance().createDialog("Invite Contacts", 
						"We couldn't find any of your contacts online.\n\nWould you like to invite your friends and family so that you can call and message them free?",
						"Invite", listener, "Later", listener);
					if( dialog != null )
						dialog.show();					
				}
			});		
		
		}
		catch(Exception e) {
			Logger.logError(e, Logger.builder("Exception showing dialog:"));
		}
	}
	/**
	 * Returns true only when a no-network dialog was actually shown. It returns false when no
	 * activity is registered, when a connection exists, or when the dialog could not be built.
	 * login chooses the wording and whether the screen is kept afterwards.
	 */
	public final boolean checkNetworkAndPrompt(final Context context, final boolean login) {
		if( activityStack.size() == 0 )
			return false;
		
		if(true == NetworkUtils.isConnected()) {
			return false;
		}
		
		final Activity topActivity = getTopActivity();
		
		String message = "You do not have WiFi or mobile data connection enabled hence we cannot proceed with ";
		message = login ? Logger.concat(message, "login") : Logger.concat(message, "call");
		message = Logger.concat(message, ". Please enable data connectivity and then, retry ");
		message = login ? Logger.concat(message, "login") : Logger.concat(message, "calling");
		
		DialogInterface.OnClickListener networkListener = new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	switch(id) {
	        		default:	        			
	        			// Only option ids 0 and 1 exist here, because optionsList has two entries
	        			// and no checkbox is passed.
	        			return;
	        			
	        		case 0:
	        			NetworkUtils.setWifiEnabled(true);
	        			break;
	        			
	        		case 1:
	        			boolean failed = true;
				        Intent intent = new Intent(Intent.ACTION_MAIN);
				        intent.setClassName("com.android.phone", "com.android.phone.MobileNetworkSettings");
				        try {
				            context.startActivity(intent);
				            failed = false;
				        } catch (Exception e) {}
				        
				        if( failed == true ) {
				            intent = new Intent(Intent.ACTION_MAIN);
				            intent.setClassName("com.android.phone", "com.android.phone.Settings");
				            try {
				                context.startActivity(intent);
				                failed = false;
				            } catch (Exception e) {}
				            
				            if( failed == true )  {
				            	try {
				            		context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
				            	} catch (Exception e) {
				            		
				            	}
				            }
				        }
	        			
	        			break;
	        			
	        	}	        	
	        	
	        	// For a call, any option click or a cancel finishes the activity that was on top
	        	// when the prompt was built. During login that screen stays open.
	        	if( login == false )
	        		topActivity.finish();
	        }
		};
	
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {			
				if( login == false )
					topActivity.finish();
			}
		};
		
		String optionsList[] = new String[] {"Enable WiFi", "Enable Data Connection"};
		
		ConnectivityManager connManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if( wifiInfo == null ) {
			optionsList[0] = null;
			postToastMessage("getNetwork for Wifi returned null");
		}
		else {
			if( wifiInfo.isAvailable() == true ) {
				optionsList[0] = null;
			}
		}

		Dialog dialog = createCheckboxDialog("No Network Connection", message, true, 
				optionsList, networkListener, cancelListener, null, "");
		
		if( dialog != null ) {
			dialog.show();
			return true;
		}

		return false;
	}

	/**
	 * Waits for a live top activity on a new thread, then builds the dialog on the UI thread. Yes
	 * and No share one listener, which does not check which was pressed and calls onReset only
	 * when changingNumber is false.
	 */
	public void showCreditsDialog(final boolean changingNumber) {
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if( changingNumber == false )
					UiManager.getInstance().onReset();
			}
		};
		
		new Thread() {
			public void run() {
				Activity parent = activityStack.elementAt(activityStack.size() - 1);
				while(parent.isFinishing()) {
		        	try {
		        		synchronized (this) {
		        			// synchronized (this) locks the anonymous Thread here, not UiManager.
		        			wait(200);
		        		}
		        	}
		        	catch(Exception e) {}
					parent = activityStack.elementAt(activityStack.size() - 1);
				}
				
				parent.runOnUiThread(new Runnable() {
					public void run() {
						String message;
						String title;
						// A positive balance gives the low-balance wording, and zero or a negative
						// balance gives the no-credits wording. changingNumber then replaces both
						// title and message.
						if( SettingsManager.getCredits() > 0 ) {
							Logger.builder("$").append(Float.toString( SettingsManager.getCredits() / 100f )).toString();
							title = "Insufficient Credits";
							message = "Your current balance is too low to make paid calls.\n\n";
						}
						else {
							title = "No Credits";
							message = "You have no CallMate credits.\n\n";
						}
						
						message = Logger.concat(
								message,
								"CallMate to CallMate calls are always free. You can call landline and mobiles at great rates, too.\n\nWould you like to purchase credits now?"
						);
						
						if( changingNumber == true ) {
							title = "Setting Phone Number";
							message = "For changing phone number more than once, you need to have credits in your account. Would you like to purchase credits?";
						}
						
						Dialog dialog = UiManager.getInstance().createDialog(title, message, false, "No", listener, "Yes", listener);
						if( dialog != null )
							dialog.show();					
					}
				});		
			}
		}.start();
	}
	
	/**
	 * Matches only the three-digit country calling codes listed in the cases; every other code
	 * returns false.
	 */
	private boolean isRestrictedCountryCode(int code) {
		switch(code) {
		default:
			break;
			
			case 965:	// Kuwait
			case 966:	// Saudi Arabia
			case 967:	// Yemen
			case 968:	// Oman
			case 971:	// UAE
			case 973:	// Bahrain
			case 974:	// Qatar
				return true;
		}
	
		return false;
	}

	/**
	 * With a + prefix, the first three digits decide, whatever the user's country: "+9665551234"
	 * gives 966 and true, while "+15551234" gives 155 and false. A + number with three or fewer
	 * digits gives false. Without +, the result is the isRestrictedCountry flag.
	 */
	private boolean isRestrictedDialNumber(boolean isRestrictedCountry, String number) {
		if( number.startsWith("+") ) {
			String s = number.substring(1);
			if( s.length() > 3 ) {
				return isRestrictedCountryCode(Integer.parseInt(s.substring(0, 3)));
			}
		}
		else if( isRestrictedCountry ) {
			return true;
		}
		
		return false;
	}

	// ---- the older version's screens, states and events (its AlertManager) ----
	// Screens are named by class name, so this class does not depend on the older version.

	public static final Uri STATUS_URI = Uri.parse("content://com.brarotec.android.status");
	/**
	 * The service is started and stopped by this class name, with no compile-time link to it.
	 */
	public static final String LEGACY_SERVICE = "com.brarotec.android.service.BraroTecServices";

	/**
	 * init sets this. While it is null, the methods below use context to start screens and the
	 * service.
	 */
	public android.app.Application legacyApp = null;
	/**
	 * Live legacy screens, one per id. Registering another activity under an id replaces the
	 * previous entry.
	 */
	public android.util.SparseArray<Activity> legacyScreens = new android.util.SparseArray<Activity>();
	/**
	 * 0 before the first successful login, 1 after it and 2 once an incoming call has been set up;
	 * setState can also write any value.
	 */
	public int legacyState = 0;
	public int legacyStatus = 0;
	public int statusCount = 0;

	/**
	 * Returns the fully qualified activity class for an id, or null. Ids 1 to 3 share one class
	 * and 23 and 24 another, and legacyScreenIntent tells them apart through extras; 22 and 32
	 * also share a class.
	 */
	private static String legacyScreenClass(int screenId) {
		switch (screenId) {
		case 0: return "com.brarotec.android.SplashScreen";
		case 1: case 2: case 3: return "com.brarotec.android.LoginScreen";
		case 5: return "com.brarotec.android.ConfigurationScreen";
		case 6: return "com.brarotec.android.MainGridActivity";
		case 7: return "com.brarotec.android.ContactsScreen";
		case 10: return "com.brarotec.android.OptionsScreen";
		case 12: return "com.brarotec.android.TwelveKeyDialer";
		case 13: return "com.brarotec.android.BraroTecRatesActivity";
		case 14: return "com.brarotec.android.AboutActivity";
		case 15: return "com.brarotec.android.HelpActivity";
		case 16: return "com.brarotec.android.voipcall.BraroTecVoIPCallScreen";
		case 18: return "com.brarotec.android.BraroTecSMSList";
		case 19: return "com.brarotec.android.BraroTecSMSScreen";
		case 20: return "com.brarotec.android.ContactInfoActivity";
		case 22: case SCREEN_INVITE: return "com.brarotec.android.ContactsListActivity";
		case 23: case 24: return "com.brarotec.android.ResetPasswordActivity";
		case 27: return "com.brarotec.android.ActionBarCallTabView";
		case 29: return "com.brarotec.android.UpdateActivity";
		case 30: return "com.brarotec.android.MultiLoginActivity";
		case 33: return "com.brarotec.android.PurchaseActivity";
		default: return null;
		}
	}

	/** The intent of the older screen with this id; login and reset screens get their view extra. */
	public Intent legacyScreenIntent(int screenId, String extra) {
		// Returns null for an unmapped id or when no context exists. For example, id 2 gives the
		// login class with SINGLE_TOP|REORDER_TO_FRONT and loginview=2, and id 24 gives the reset
		// class with resetpasswordview=24 and useremail set to extra.
		String name = legacyScreenClass(screenId);
		Context ctx = (legacyApp != null) ? legacyApp : context;
		if (name == null || ctx == null)
			return null;
		Intent i = new Intent();
		i.setClassName(ctx, name);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		if (screenId >= 1 && screenId <= 3)
			i.putExtra("loginview", screenId);
		// the contacts list as invite picker: a new one, not a shown list brought to the front
		if (screenId == SCREEN_INVITE)
			i.setAction(ctx.getString(R.string.brarotec_invite_action)).setFlags(0);
		if (screenId == 23 || screenId == 24) {
			i.putExtra("resetpasswordview", screenId);
			i.putExtra("useremail", extra);
		}
		return i;
	}

	/**
	 * Starts from the current screen when it is alive. Otherwise it adds NEW_TASK and starts from
	 * the application. Unlike navigateToScreen, this relies on currentActivity, not on
	 * activityStack.
	 */
	private void startLegacy(Intent i) {
		if (i == null)
			return;
		Activity parent = getCurrentActivity();
		if (parent != null && !parent.isFinishing()) {
			parent.startActivity(i);
		} else {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			((legacyApp != null) ? legacyApp : context).startActivity(i);
		}
	}

	/** Sends the older service an operation (EXECUTE_TRINGMEAPI with "op" and "params"). */
	private void sendLegacyOp(int op, Bundle params) {
		Context ctx = (legacyApp != null) ? legacyApp : context;
		Intent i = new Intent("com.brarotec.android.action.EXECUTE_TRINGMEAPI");
		i.setClassName(ctx, LEGACY_SERVICE);
		i.putExtra("op", op);
		// An empty bundle is sent when none is given, so the service always receives a params
		// extra.
		i.putExtra("params", (params != null) ? params : new Bundle());
		ctx.startService(i);
	}

	public void init(android.app.Application application) {
		legacyApp = application;
	}

	/**
	 * Walks the indices backwards and finishes each registered screen, then empties the map in one
	 * step.
	 */
	public void release() {
		for (int n = legacyScreens.size() - 1; n >= 0; n--)
			legacyScreens.valueAt(n).finish();
		legacyScreens.clear();
	}

	/**
	 * Negative ids are ignored. Registration makes the activity both the current screen and
	 * currentIndex.
	 */
	public void registerScreen(int screenId, Activity activity) {
		if (screenId < 0)
			return;
		legacyScreens.put(screenId, activity);
		currentIndex = screenId;
		currentActivity = activity;
		// the dialog builders (createDialog, createCheckboxDialog) open on the top of this stack
		activityStack.remove(activity);
		activityStack.add(activity);
	}

	/**
	 * The map entry is removed only if it still points to this activity, so a newer screen
	 * registered under the same id stays.
	 */
	public void unregisterScreen(int screenId, Activity activity) {
		if (legacyScreens.get(screenId) == activity)
			legacyScreens.remove(screenId);
		activityStack.remove(activity);
		if (currentActivity == activity)
			currentActivity = null;
	}

	public void pauseScreen(int screenId) {
		if (currentIndex == screenId)
			currentIndex = -1;
	}

	public int getCurrentMode() {
		return mode;
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	public int getState() {
		return legacyState;
	}

	public void setState(int state) {
		legacyState = state;
	}

	/** The engine's connection status (1 offline). */
	public void setStatus(int status) {
		legacyStatus = status;
	}

	public void showScreen(int screenId) {
		navigateToScreen(screenId, "");
	}

	/**
	 * Unlike showScreen, which goes through navigateToScreen, this uses startLegacy. For id 0 it
	 * therefore opens the mapped class, not StartupActivity, and it passes the email to the reset
	 * screens.
	 */
	public void showScreenWithEmail(int screenId, String email) {
		startLegacy(legacyScreenIntent(screenId, email));
	}

	/** Closes the older screen with this id (the reset screen once the new password is set). */
	public void closeScreen(int screenId) {
		Activity a = legacyScreens.get(screenId);
		if (a != null)
			a.finish();
	}

	/** Logout finished: the signed-in screens close and the login screen opens. */
	public void onLogoutDone() {
		// Ids above 3 count as signed-in screens and are finished; ids 0 to 3 stay open. The login
		// screen then opens on view 1.
		for (int n = legacyScreens.size() - 1; n >= 0; n--) {
			int id = legacyScreens.keyAt(n);
			if (id > 3)
				legacyScreens.valueAt(n).finish();
		}
		showLoginView(1);
	}

	/** An incoming call was set up by the service: a call is now running. */
	public void onIncomingCallSetUp(android.app.Service service) {
		legacyState = 2;
	}

	public void finishStartup() {
		closeScreen(0);
	}

	/**
	 * Finishes every registered screen, then stops the service by its class name.
	 */
	public void exitApplication() {
		release();
		Context ctx = (legacyApp != null) ? legacyApp : context;
		Intent i = new Intent();
		i.setClassName(ctx, LEGACY_SERVICE);
		ctx.stopService(i);
	}

	public void goBack() {
		Activity a = getCurrentActivity();
		if (a != null)
			a.moveTaskToBack(true);
	}

	/**
	 * legacyScreenIntent(1) already sets loginview to 1; this put overwrites it with the requested
	 * view.
	 */
	public void showLoginView(int view) {
		Intent i = legacyScreenIntent(1, "");
		i.putExtra("loginview", view);
		startLegacy(i);
	}

	/**
	 * Opens the login screen on the given view with an error text extra.
	 */
	public void showLoginError(int view, String error) {
		Intent i = legacyScreenIntent(1, "");
		i.putExtra("loginview", view);
		i.putExtra("loginerror", error);
		startLegacy(i);
	}

	/** Back on the email step: the login is given up and the app goes to the background. */
	public void cancelLogin() {
		goBack();
	}

	public void leaveLoginScreen() {
		showLoginView(1);
	}

	public void continueFromOtherScreen() {
		showScreen(SCREEN_HOME);
	}

	public void dismissLogin() {
		// Closes the screen registered under id 30, the one onApiResponse opens when the account
		// is signed in on another device.
		closeScreen(30);
	}

	/** After logout: back to the email step of the login screen. */
	public void showSessionDialog(int view) {
		onLogoutDone();
	}

	/** The service's ongoing notification on (op 300) or off (op 301). */
	public void setNotificationOptions(boolean enabled, boolean showIcon) {
		sendLegacyOp(enabled ? 300 : 301, null);
	}

	/** The task of verifyNumber, run once the engine has verified the number. */
	private Runnable verifyTask = null;

	/** Asks the engine for a code to the typed number (op 7); its code (op 8 or the token SMS, op 66) verifies it. */
	public void verifyNumber(String number, Runnable task) {
		// Strips every non-digit before parsing, so "+1 (555) 010-0000" becomes 15550100000. A
		// number with no digits throws NumberFormatException before anything is sent. A later call
		// replaces a task that has not run yet.
		Bundle params = new Bundle();
		params.putLong("phone", Long.parseLong(number.replaceAll("[^0-9]", "")));
		sendLegacyOp(ApiClient.OP_SET_CALLER_ID, params);
		verifyTask = task;
	}

	public void showAlert(String title, String message, boolean cancelable, boolean restartOnClose) {
		Dialog d = createAlertDialog(title, message, cancelable, restartOnClose);
		if (d != null)
			d.show();
	}

	public void onNetworkRestart() {
		sendLegacyOp(ApiClient.OP_NETWORK_REFRESH, null);
	}

	public void postEvent(int event, String message) {
		// Every other event value is ignored.
		if (event == 264) {
			// push "start": the service comes up
			Context ctx = (legacyApp != null) ? legacyApp : context;
			Intent i = new Intent();
			i.setClassName(ctx, LEGACY_SERVICE);
			ctx.startService(i);
		}
	}

	/** A pushed call ("regaddr,callid,txcodec,rxcodec,callerid[,name]") is set up by the service. */
	public void postCallEvent(int op, String message) {
		// Fewer than five fields ends silently. A non-numeric value in the first four fields
		// throws NumberFormatException to the caller. For "10,20,8,0,+123", regaddr is 10, callid
		// 20, the codecs 8 and 0, callerid "+123", and name is empty.
		String[] f = message.split(",");
		if (f.length < 5)
			return;
		Bundle params = new Bundle();
		params.putLong("regaddr", Long.parseLong(f[0].trim()));
		params.putLong("callid", Long.parseLong(f[1].trim()));
		params.putShort("txcodec", Short.parseShort(f[2].trim()));
		params.putShort("rxcodec", Short.parseShort(f[3].trim()));
		params.putString("callerid", f[4].trim());
		params.putString("name", (f.length > 5) ? f[5].trim() : "");
		sendLegacyOp(op, params);
	}

	/** Something new arrived (an SMS): the home grid's status badge counts it. */
	public void postAlert(int event, String message) {
		// The count only ever grows here; the event and text are not kept.
		statusCount++;
		Context ctx = (legacyApp != null) ? legacyApp : context;
		ctx.getContentResolver().notifyChange(STATUS_URI, null);
	}

	public int getStatusCount() {
		return statusCount;
	}

	/** The grid's Search: the contacts list, which searches with its own field. */
	public void openSearch(Activity activity) {
		showScreen(7);
	}

	/** The home grid's and menu's actions. */
	public void openScreen(int action) {
		// Maps menu action codes to screen ids: 14 opens screen 10 and 31 opens screen 14, while
		// 25 and 32 show the invite dialog. Any code not listed is used directly as a screen id.
		switch (action) {
		case 10: showLoginView(1); break;
		case 11: showScreen(27); break;
		case 14: showScreen(10); break;
		case 15: showScreen(33); break;
		case 25: case 32: showInviteContactsDialog(); break;
		case 28: showScreen(7); break;
		case 31: showScreen(14); break;
		case 33: showScreen(16); break;
		default: showScreen(action); break;
		}
	}

	public void handleEvent(int action) {
		openScreen(action);
	}

	/** A screen of the older version that waits for engine answers itself. */
	public interface ApiResponseListener {
		void onApiResponse(int op, int result, int subresult);
	}

	/** An engine answer from the older service's queue (JNIToJavaInterface). */
	public void onApiResponse(final int op, final int result, final int subresult) {
		// Always reposts to mainHandler, so listeners and screen changes run on its looper in
		// arrival order. The current screen sees each answer first if it implements
		// ApiResponseListener; routing by op and result follows.
		mainHandler.post(new Runnable() {
			public void run() {
				if (currentActivity instanceof ApiResponseListener) {
					((ApiResponseListener) currentActivity).onApiResponse(op, result, subresult);
				}
				if (op == ApiClient.OP_LOGIN) {
					// On success the home screen opens before the three login views close.
					// legacyState changes to 1 only after the choice, so only the very first
					// success picks SCREEN_LEGACY_HOME.
					if (result == 0) {
						// the first sign-in goes through the first-run options, later ones home
						showScreen((legacyState == 0) ? SCREEN_LEGACY_HOME : SCREEN_HOME);
						legacyState = 1;
						closeScreen(1);
						closeScreen(2);
						closeScreen(3);
					} else if (subresult == 14) {
						showLoginView(2);
					} else if (subresult == 27) {
						showLoginError(1, "Invalid email address");
					} else if (subresult == 1003) {
						showLoginError(1, "Could not connect, please try again");
					} else {
						showLoginError(2, "Login failed, please check your password");
					}
				} else if ((op == ApiClient.OP_VERIFY_CALLER_ID || op == ApiClient.OP_SMS_TOKEN) && result == 0 && verifyTask != null) {
					// The verifyNumber task runs only on a successful answer and only once, since
					// it is cleared right after.
					verifyTask.run();
					verifyTask = null;
				} else if (op == 107) {
					// update available; the update screen closes itself unless it is mandatory
					showScreen(29);
				} else if (result == 3 && subresult == 8) {
					// signed in on another device
					showScreen(30);
				}
			}
		});
	}

	// ---- the older version's dialler, contacts, messaging, call and rates screens ----

	public Object currentSession = null;

	/** 2 while a call is being set up or runs (the older screens' state). */
	public int getAppState() {
		return legacyState;
	}

	/** Opens an older screen with data: 13 the rates of the comma-separated numbers. */
	public void triggerActionWithData(int action, String data) {
		// Unmapped ids do nothing. data reaches the screen as numberscsv for id 13 and as
		// useremail for ids 23 and 24; other ids ignore it.
		Intent i = legacyScreenIntent(action, data);
		if (i == null)
			return;
		if (action == 13)
			i.putExtra("numberscsv", data);
		startLegacy(i);
	}

	public void handleEventWithData(int action, String data) {
		triggerActionWithData(action, data);
	}

	/**
	 * Goes through openScreen's action mapping, whereas triggerActionWithData uses action directly
	 * as a screen id; action 14 opens screen 10 here but screen 14 there.
	 */
	public void triggerAction(int action) {
		openScreen(action);
	}

	/** A message in a plain dialog on the current older screen (13: a formatted number). */
	public void showAlert(int what, String message) {
		// Uses the platform AlertDialog, not the support one, and needs a live current screen;
		// otherwise the message is dropped.
		Activity a = getCurrentActivity();
		if (a == null || a.isFinishing())
			return;
		new android.app.AlertDialog.Builder(a).setTitle(what == 13 ? "Formatted number" : "BraroTec").setMessage(message)
				.setPositiveButton("OK", null).show();
	}

	/** A call asked for without the account's go-ahead (not paid, no call running). */
	public void showAlert() {
		showAlert(0, "The call could not be started. Please sign in and try again.");
	}

	/** A missed incoming call: the home grid's status badge counts it. */
	public void addMissedCall(String name, String number) {
		// Only raises the badge count: postAlert does not keep the name or number chosen here.
		postAlert(16, (name != null && name.length() > 0) ? name : number);
	}

	/**
	 * The cast is unchecked, so a stored session of another type fails with ClassCastException
	 * where the caller assigns the result.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getCurrentSession() {
		return (T) currentSession;
	}

	public void setCurrentSession(Object session) {
		currentSession = session;
	}

	public static final int REQUEST_PICK_CONTACTS = 4;

	/** The contacts list in pick mode; it returns the picked numbers ("numbers"). */
	public static void openContactPicker(Activity activity) {
		// Static, so it works without the singleton. It opens the id 22 class with ACTION_PICK,
		// and the result returns to activity under REQUEST_PICK_CONTACTS (4).
		Intent i = new Intent(Intent.ACTION_PICK);
		i.setClassName(activity, legacyScreenClass(22));
		activity.startActivityForResult(i, REQUEST_PICK_CONTACTS);
	}
}
