package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The app's alert, message and progress dialogs. A dialog shown for a listener reports the
 * button the user chose: RESULT_POSITIVE (1), RESULT_NEGATIVE (2) or RESULT_CANCEL (3, back or
 * outside touch), together with the dialog id that the caller passed.
 */
public class DialogUtils {

	public static final int RESULT_POSITIVE = 1;
	public static final int RESULT_NEGATIVE = 2;
	public static final int RESULT_CANCEL = 3;

	/** Dialog ids with their own texts (showDialog / showConfirmDialog / showDialogForResult). */
	public static final int DIALOG_CALL_NETWORK_ERROR = 1;
	public static final int DIALOG_CALL_NO_CREDITS = 2;
	public static final int DIALOG_SIM_NOT_READY = 3;
	public static final int DIALOG_NO_NETWORK = 4;
	public static final int DIALOG_LOGOUT = 5;
	public static final int DIALOG_BUY_CREDITS = 6;
	public static final int DIALOG_REFER_FRIENDS = 7;
	public static final int DIALOG_REFER_BONUS = 8;
	public static final int DIALOG_CHANGE_PHONE = 9;

	public interface DialogResultListener {
		void onDialogResult(int dialogId, int result);
	}

	/**
	 * Shows a dialog with a title, a message and up to two buttons: positive (null gives "OK")
	 * and negative (null gives none). The listener, if any, gets dialogId and the result.
	 */
	public static AlertDialog showMessageDialog(Context context, String title, String message, String positive,
			String negative, final int dialogId, final DialogResultListener listener, boolean cancelable) {
		if (context == null)
			return null;
		DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null)
					listener.onDialogResult(dialogId, which == DialogInterface.BUTTON_POSITIVE ? RESULT_POSITIVE : RESULT_NEGATIVE);
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(cancelable)
				.setPositiveButton(positive != null ? positive : "OK", click);
		if (negative != null)
			builder.setNegativeButton(negative, click);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (listener != null)
					listener.onDialogResult(dialogId, RESULT_CANCEL);
			}
		});
		return builder.show();
	}

	/** A plain message with an OK button. */
	public static AlertDialog showMessageDialog(Context context, String title, String message) {
		return showMessageDialog(context, title, message, null, null, 0, null, true);
	}

	public static AlertDialog showAlert(Context context, String title, String message, String positive,
			String negative, int dialogId, DialogResultListener listener, boolean cancelable) {
		return showMessageDialog(context, title, message, positive, negative, dialogId, listener, cancelable);
	}

	/** Shows the dialog with the given id (DIALOG_*) and its own title, message and buttons. */
	public static AlertDialog showDialog(Context context, int dialogId, DialogResultListener listener, boolean cancelable) {
		switch (dialogId) {
		case DIALOG_CALL_NETWORK_ERROR:
			return showMessageDialog(context, "Call Failed",
					"The call could not be connected because of a network problem. We can call you back on your phone instead.",
					"Close", "Call Me Back", dialogId, listener, cancelable);
		case DIALOG_CALL_NO_CREDITS:
			return showMessageDialog(context, "No Credits",
					"You do not have enough credits for this call. Please buy credits from the main screen.",
					"Go to Main Screen", "Close", dialogId, listener, cancelable);
		case DIALOG_SIM_NOT_READY:
			return showMessageDialog(context, "SIM Not Ready",
					"Your SIM card is not ready. You can still call over data, or we can call you back.",
					"Call Now", "Call Me Back", dialogId, listener, cancelable);
		case DIALOG_NO_NETWORK:
			return showMessageDialog(context, "No Network",
					"You do not have WiFi or mobile data connection. Please enable data connectivity and then retry.",
					"OK", null, dialogId, listener, cancelable);
		case DIALOG_LOGOUT:
			return showMessageDialog(context, "Logout", "Do you want to log out?",
					"Logout", "Cancel", dialogId, listener, cancelable);
		case DIALOG_BUY_CREDITS:
			return showMessageDialog(context, "Credits", "Would you like to buy more credits?",
					"Buy Credits", "Cancel", dialogId, listener, cancelable);
		case DIALOG_REFER_FRIENDS:
			return showMessageDialog(context, "Referral Bonus",
					"Invite your friends and earn bonus credits when they join. Would you like to invite friends now?",
					"Invite", "Later", dialogId, listener, cancelable);
		case DIALOG_REFER_BONUS:
			return showMessageDialog(context, "Referral Bonus",
					"You have earned a referral bonus. Would you like to see your credits?",
					"View Credits", "Later", dialogId, listener, cancelable);
		case DIALOG_CHANGE_PHONE:
			return showMessageDialog(context, "Change Phone Number",
					"Would you like to change your phone number? The new number will have to be verified.",
					"Change", "Cancel", dialogId, listener, cancelable);
		default:
			return null;
		}
	}

	public static AlertDialog showConfirmDialog(Context context, int dialogId, DialogResultListener listener, boolean cancelable) {
		return showDialog(context, dialogId, listener, cancelable);
	}

	public static AlertDialog showDialogForResult(Context context, int dialogId, DialogResultListener listener, boolean cancelable) {
		return showDialog(context, dialogId, listener, cancelable);
	}

	/** Offers to buy credits; the listener gets dialogId and RESULT_POSITIVE for "Buy Credits". */
	public static AlertDialog showNoCreditsDialog(Context context, int dialogId, DialogResultListener listener, boolean cancelable) {
		return showMessageDialog(context, "No Credits",
				"You do not have enough credits. Would you like to buy credits now?",
				"Buy Credits", "Cancel", dialogId, listener, cancelable);
	}

	public static AlertDialog showConnectionError(Context context) {
		return showMessageDialog(context, "Connection Failed",
				"Could not connect to the server. Please check your connection and try again.");
	}

	public static AlertDialog showConnectionFailed(Context context) {
		return showConnectionError(context);
	}

	public static AlertDialog showConnectionFailedDialog(Context context) {
		return showConnectionError(context);
	}

	public static AlertDialog showNoNetworkDialog(Context context) {
		return showDialog(context, DIALOG_NO_NETWORK, null, true);
	}

	public static AlertDialog showServerErrorDialog(Context context) {
		return showMessageDialog(context, "Server Error",
				"The server could not handle your request. Please try again later.");
	}

	public static AlertDialog showErrorDialog(Context context) {
		return showMessageDialog(context, "Error", "Something went wrong. Please try again.");
	}

	public static AlertDialog showPasswordResetDialog(Context context) {
		return showMessageDialog(context, "Password Reset",
				"If an account exists for this email address, we have sent it instructions to reset the password.");
	}

	public static AlertDialog showCallbackBusyDialog(Context context) {
		return showMessageDialog(context, "Callback in Progress",
				"A callback is already in progress. Please wait for it to finish.");
	}

	/** A progress dialog with the message, not yet shown. */
	public static ProgressDialog createProgressDialog(Activity activity, String message) {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		return dialog;
	}

	/** A progress dialog with the message, shown at once. */
	public static ProgressDialog showProgressDialog(Activity activity, String message) {
		ProgressDialog dialog = createProgressDialog(activity, message);
		dialog.show();
		return dialog;
	}
}
