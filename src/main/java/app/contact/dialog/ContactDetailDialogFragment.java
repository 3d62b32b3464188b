/*
 * Shows a dialog with one phone number's details and lets the user place a direct call, request a
 * callback, look up a per-minute rate or send an invite. onCreateView binds the views, then
 * onActivityCreated fills them from the arguments bundle, which a contact uri can rewrite first,
 * and starts a background rate lookup. Button clicks reach handleClick, which either runs an
 * action or switches the `mode` field so the next OK press runs it in onPrimaryClick. Server
 * replies return through two listener fields into handleCallbackResponse or handleRateResponse.
 * Those share `destination`, `rate` and `rateRequestInFlight`, and every close path ends in
 * notifyHostDismissed.
 */
package app.contact.dialog;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.config.UiManager;
import app.contacts.ContactsManager;
import app.util.AppUtils;
import app.util.BitmapUtils;
import app.util.DialogUtils;
import app.util.DisplayUtils;
import app.util.ImageLoader;
import app.util.NetworkUtils;
import app.util.PhoneUtils;
import com.brarotec.android.R;
import com.brarotec.android.brarotec.BraroTecAPI;

public class ContactDetailDialogFragment extends BaseDialogFragment implements DialogUtils.DialogResultListener {

	public static final String TAG = "ContactDetailDialogFragment";
	
	/**
	 * Values for `mode`; each one picks the branch onPrimaryClick runs when OK is pressed.
	 */
	public static final int MODE_INTERCEPT = 1;
	public static final int MODE_CALLBACK = 2;
	public static final int MODE_RATE = 3;
	public static final int MODE_INVITE = 4;
	
	public ImageView contactImage;
	public View infoLayout;
	public View buttonsBar;
	public Button okButton;
	public Button cancelButton;
	public TextView numberText;
	public TextView phoneTypeText;
	public TextView countryText;
	public TextView infoHeading;
	public TextView infoText;
	public ImageButton callButton;
	public ImageButton callbackButton;
	public ImageButton rateButton;
	public ImageButton inviteButton;
	public CheckBox favoriteCheckBox;
	public ImageLoader appSession;
	public MenuItem menuItem;
	
	/**
	 * 0 means no pending action, so OK only closes the dialog.
	 */
	public int mode = 0;
	public long contactId;
	public String contactName;
	public String phoneNumber;
	public String phoneTypeLabel = "";
	public String destination = "";
	public double rate = 0;
	public int phoneType;
	/**
	 * Numeric form of `phoneNumber` from PhoneUtils.parseLongNumber; a value of 0 stops both rate
	 * requests from being sent.
	 */
	public long phoneKey = 0;
	public boolean intercept = false;
	/**
	 * Set when onActivityCreated starts the rate prefetch and cleared in handleRateResponse on
	 * every outcome. While it is set, requestRateAndShow sends no request of its own and relies on
	 * handleRateResponse to show the result once `mode` is MODE_RATE.
	 */
	public boolean rateRequestInFlight = false;

	@TargetApi(14)
	private Bitmap loadBitmap(Uri photoUri, Uri photoThumbUri, int requestedSize)
	{
		// Without an attached activity there is no content resolver, so the caller gets null
		// instead of a crash.
		if( isAdded() == false || getActivity() == null)
			return null;
		
		return BitmapUtils.loadDisplayPhoto(getActivity().getContentResolver(), photoUri, photoThumbUri, requestedSize);
	}
	
	private boolean ensureNetwork()
	{
		if(NetworkUtils.isNetworkAvailable(getActivity()))
		{
			return true;
		}
		else
		{
			DialogUtils.showNoNetworkDialog(getActivity());
			return false;
		}
	}
	
	/**
	 * Checks run in a fixed order: a null reply, then connection failure, then a callback that
	 * lacks credits, then any other non-OK result, and only then success handling. For example,
	 * result CONNFAIL with subresult NONETWORK shows the no-network dialog and stops.
	 */
	public void handleCallbackResponse(BraroTecAPI.Response response)
	{
		if (response == null)
		{
			DialogUtils.showErrorDialog(activity);
			return;
		}
		
		if (response.result.equals("CONNFAIL"))
		{
			if (response.subresult.equals("NONETWORK"))
				DialogUtils.showNoNetworkDialog(activity);
			else
				DialogUtils.showConnectionFailedDialog(activity);
			return;
		}
		
		boolean dismiss = false;
		// A callback reply with NOCREDITS opens the no-credits dialog with type 2 and returns
		// before the generic error check. The user's choice in that dialog comes back through
		// onDialogResult.
		if (response.op.equals("callback"))
		{
			if (response.result.equals("OK"))
			{
				dismiss = true;
			}
			else if (response.subresult.equals("NOCREDITS"))
			{
				DialogUtils.showNoCreditsDialog(getActivity(), 2, this, true);
				return;
			}
		}
		
		if (!response.result.equals("OK"))
		{
			DialogUtils.showErrorDialog(activity);
			return;
		}
		
		// This branch receives the replies to requestRateAndShow, which sends its request with
		// callbackListener rather than rateListener.
		if (response.op.equals("getrate"))
		{
			if (response.reccount > 0)
			{
				destination = response.records[0].destination;
				rate = response.records[0].rate;
				showRateInfo();
			}
		}

		// Only a successful callback sets `dismiss`, so rate replies leave the dialog open.
		if (dismiss)
		{
			// Dismiss errors are swallowed so the host is still notified afterwards.
			try {
				dismiss();
			} catch (Exception e) {
			}
			notifyHostDismissed();
		}
	}
	
	/**
	 * This also runs from onDismiss, so the host may get popFragment more than once for one
	 * close.
	 */
	private void notifyHostDismissed()
	{
		if (getActivity() instanceof FragmentNavigator)
		{
			((FragmentNavigator)getActivity()).popFragment();
		}
	}
	
	public void placeCall()
	{
		// Acts only on intercepted calls; otherwise the cancel path simply closes the dialog.
		if (intercept)
		{
			String tmp = phoneNumber + "###";
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", tmp, null));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}
	
	public void startDirectCall()
	{
		// While a callback is in progress, no direct call is started and the dialog stays open.
		if (BraroTecAPI.getInstance().isCallBackInProgress())
		{
			DialogUtils.showCallbackBusyDialog(activity);
		}
		else
		{
			try {
				this.dismiss();
			} catch (Exception e) {
			}

			UiManager.getInstance().makeCall(getActivity(), phoneNumber, contactName, contactId, -1L, phoneType);
		}
	}
	
	public void callAndDismiss()
	{
		placeCall();
		try {
			this.dismiss();
		} catch (Exception e) {
		}

		notifyHostDismissed();
	}

	/**
	 * Network is checked before any mode runs, including mode 0, which only closes the dialog.
	 */
	public void onPrimaryClick()
	{
		if (!ensureNetwork())
		{
			return;
		}
		
		// The busy check comes before the dismiss so the dialog stays open when a callback is
		// running; startDirectCall then repeats the check and dismisses again, and its exceptions
		// are swallowed.
		if (MODE_INTERCEPT == mode)
		{
			if (BraroTecAPI.getInstance().isCallBackInProgress())
			{
				DialogUtils.showCallbackBusyDialog(activity);
				return;
			}
			try {
				this.dismiss();
			} catch (Exception e) {
			}
			startDirectCall();
			notifyHostDismissed();
		}
		else if (MODE_CALLBACK == mode)
		{
			// callback returns false when the request cannot start, which is shown as busy. On
			// true the number is stored in recents with a leading "+", and the reply later arrives
			// in handleCallbackResponse.
			if (BraroTecAPI.getInstance().callback(phoneKey, callbackListener))
			{
				BraroTecAPI.getInstance().addRecent(contactName, "+" + phoneNumber, phoneType, true);
			}
			else
				DialogUtils.showCallbackBusyDialog(activity);
		}
		else if (MODE_INVITE == mode)
		{
			// When shareReferral returns false, login is called with zero and null arguments. The
			// mode is reset to 0 so the next OK press closes the dialog.
			if (!UiManager.getInstance().shareReferral(getActivity()))
			{
				BraroTecAPI.getInstance().login(0, 0L, null);
			}
			okButton.setText("DONE");
			mode = 0;
		}
		else
		{
			try {
				this.dismiss();
			} catch (Exception e) {
			}
			notifyHostDismissed();
		}
	}
	
	// mode 2
	public void showCallbackPrompt()
	{
		mode = MODE_CALLBACK;  // callback mode
		infoHeading.setText("Callback to " + contactName);
		okButton.setText("CALLBACK");
		
		String tmp = "A call will be placed to your number and then we will connect you to " + contactName + ". You will be charged for both the calls.";
		infoText.setText(tmp);
		infoText.setVisibility(View.VISIBLE);
		infoLayout.setVisibility(View.VISIBLE);
	}
	
	public void showInvitePrompt()
	{
		mode = MODE_INVITE;  // invite mode
		infoHeading.setText("Invite to Callora");
		okButton.setText("INVITE");
		
		String tmp = "Invite " + contactName + " to Callora. If " + contactName + " joins, you will earn bonus credits for the next purchase they make.";
		infoText.setText(tmp);
		infoText.setVisibility(View.VISIBLE);
		infoLayout.setVisibility(View.VISIBLE);
	}
	
	// mode 3
	public void requestRateAndShow()
	{
		// A destination already filled by an earlier rate reply is shown at once, with no new
		// request.
		if (!TextUtils.isEmpty(destination))
		{
			showRateInfo();
		}
		else
		{
			infoText.setVisibility(View.GONE);
			infoHeading.setText("Fetching Rate...");
			okButton.setText("CONTINUE");
			infoLayout.setVisibility(View.VISIBLE);

            long[] phoneNums = new long[1];
            phoneNums[0] = phoneKey;
			// Returning here, before `mode` changes, leaves a zero key stuck on the "Fetching
			// Rate..." heading with the previous mode still active.
			if (0 == phoneNums[0])
				return;
			
			// MODE_RATE lets handleRateResponse display the prefetch result if it is still in
			// flight.
			mode = MODE_RATE;  // show rate mode;
			
			if (!rateRequestInFlight)
			{
				BraroTecAPI.getInstance().get_rate(phoneNums, 1, callbackListener);
			}
		}
	}
	
	/**
	 * Formats the cached rate with default double formatting, so a rate of 1.5 reads "Rate: 1.5
	 * cents/min". In intercept mode the OK label set for that prompt is kept.
	 */
	public void showRateInfo()
	{
		infoHeading.setText(destination);
		String tmp = "Rate: " + rate + " cents/min";
		infoText.setText(tmp);
		infoText.setVisibility(View.VISIBLE);
		infoLayout.setVisibility(View.VISIBLE);
		if (!intercept)
			okButton.setText("CONTINUE");
	}
	
	/**
	 * Returns the longer side in pixels, whichever way the device is held: 1080 wide by 1920 high
	 * gives 1920.
	 */
	private int getLargerScreenDimension()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		int height = metrics.heightPixels;
		int width = metrics.widthPixels;
		return (height > width ? height : width);
	}

	//
	// This is called after onCreateView returns
	//
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// Runs after onCreateView, so every view field is already bound here.
		super.onActivityCreated(savedInstanceState);

		Bundle args = getArguments();
		if (args == null)
			return;
		
		// Contact lists hand over the contact's uri; its first phone gives id, name, number and type.
		Uri contactUri = args.getParcelable("com.brarotec.android.ui.EXTRA_CONTACT_URI");
		// readContactUri writes id, name, number and type into the same bundle, so the reads below
		// pick up those values.
		if (contactUri != null)
			readContactUri(contactUri, args);

		contactId = args.getLong("id");
		contactName = args.getString("name");
		phoneNumber = args.getString("number");
		phoneKey = PhoneUtils.parseLongNumber(phoneNumber);
		
		PhoneUtils.PhoneInfo pinfo = PhoneUtils.parseNumberInfo( PhoneUtils.normalizeNumber(phoneNumber) );
		// A valid mobile number with a known carrier defaults to TYPE_MOBILE, otherwise
		// TYPE_OTHER; an explicit "type" argument overrides both.
		boolean isLocal = (pinfo.valid && pinfo.mobile && (!TextUtils.isEmpty(pinfo.carrier)));
		phoneType = args.getInt("type", isLocal ? Phone.TYPE_MOBILE : Phone.TYPE_OTHER);

		// Fetch if necessary
		intercept = args.getBoolean("intercept", false);
		// A contact matched by number suffix replaces the name and type. The lookup runs for
		// intercepted calls, or when neither an id nor a name was passed.
		if (intercept || (0 == contactId && TextUtils.isEmpty(contactName)))
		{
			ContactsManager.ContactRecord c = ContactsManager.findContactBySuffix(phoneNumber);
			if (c != null)
			{
				contactName = c.displayName;
				phoneType = c.type;
			}
		}

		// Falls back to the number so the title and prompt texts never show an empty name.
		if (TextUtils.isEmpty(contactName))
			contactName = phoneNumber;

		numberText.setText(phoneNumber);
		boolean isFav = false;
		if (BraroTecAPI.getInstance() != null)
			isFav = BraroTecAPI.getInstance().isFavorite(phoneNumber);
		favoriteCheckBox.setChecked(isFav);
		// The listener is attached after setChecked, so setting the initial state does not call
		// setFavorite.
		favoriteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	setFavorite(isChecked);
		    }
		} );
		
		// Label is the platform type label, or "Other", with the carrier in parentheses when one
		// is known.
		phoneTypeLabel = Phone.getTypeLabel(getResources(), phoneType, "Other").toString();
		if (!TextUtils.isEmpty(pinfo.carrier))
			phoneTypeLabel += " (" + pinfo.carrier + ")";
		phoneTypeText.setText(phoneTypeLabel);
		String country = pinfo.countryName;
		
		countryText.setText(country);
		
		// initially intercepted calls
		if (intercept)
		{
			mode = MODE_INTERCEPT;
			
			String nc = PhoneUtils.getOperatorName();
			infoHeading.setText("Use Callora for this call?");
			okButton.setText("Callora");
			String tmp = "You are making an international call";
			if (!TextUtils.isEmpty(country))
				tmp += " to " + country;
			// Roaming replaces the whole message, including the country text built above.
			if (PhoneUtils.isRoaming())
				tmp = "You are currently roaming in " + PhoneUtils.getNetworkCountryName();
			
			// With a known operator name, the cancel button shows that name, and pressing it runs
			// callAndDismiss, which places the call through placeCall.
			if (!TextUtils.isEmpty(nc))
			{
				String oper = nc;
				cancelButton.setText(oper);
				okButton.setCompoundDrawables(null, null, null, null);
				okButton.setGravity(Gravity.CENTER);
				
				tmp += ". You may find our call rates better than " + oper;
			}
			else
				tmp += ". Would you like to make call using Callora?";
			
			infoText.setText(tmp);
			infoText.setVisibility(View.VISIBLE);
			infoLayout.setVisibility(View.VISIBLE);
		}

		// The platform title views are looked up by resource name at runtime and may not exist, so
		// each lookup is null-checked, and "title" is tried when "alertTitle" is missing.
		Dialog d = getDialog();
		if (d != null)
		{
			d.setTitle(contactName);
			int c = ContextCompat.getColor(getActivity(), R.color.myPrimaryLightColor);
			int id = getResources().getIdentifier("titleDivider", "id", "android");
			View titleDivider = d.findViewById(id);
			if (titleDivider != null) {
				titleDivider.setBackgroundColor(c);
			}
			
			c = ContextCompat.getColor(getActivity(), R.color.myPrimaryColor);
			id = getResources().getIdentifier("android:id/alertTitle", null, null);
			TextView alertTitle = (TextView) d.findViewById(id);
			if (alertTitle == null)
			{
				id = getResources().getIdentifier("android:id/title", null, null);
				alertTitle = (TextView) d.findViewById(id);
			}
			if (alertTitle != null)
			{
				alertTitle.setTextColor(Color.BLACK);
			}
		}
		
        long[] phoneNums = new long[1];
        phoneNums[0] = phoneKey;
		// The prefetch uses rateListener, so a failed reply only clears the flag and shows no
		// dialog.
		if (phoneNums[0] > 0)
		{
			rateRequestInFlight = true;
			BraroTecAPI.getInstance().get_rate(phoneNums, 1, rateListener);
		}
	}
	
	private void readContactUri(Uri contactUri, Bundle args)
	{
		// Reads the contact's phone rows and uses only the first one. When there are none the
		// bundle is left unchanged, and the cursor is closed either way.
		Cursor c = getActivity().getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE },
				Phone.CONTACT_ID + "=?", new String[] { Long.toString(ContentUris.parseId(contactUri)) }, null);
		if (c == null)
			return;
		if (c.moveToFirst())
		{
			args.putLong("id", ContentUris.parseId(contactUri));
			args.putString("name", c.getString(0));
			args.putString("number", c.getString(1));
			args.putInt("type", c.getInt(2));
		}
		c.close();
	}

	@Override
	public void onCancel(DialogInterface dialog) 
	{
		super.onCancel(dialog);
		// A cancel also dismisses, so onDismiss notifies the host.
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
                             Bundle savedInstanceState) {
        // Views given `this` as listener are the clickable ones whose ids handleClick dispatches.
        // The info panel stays hidden until a prompt shows it.
        View v = inflater.inflate(R.layout.contact_detail_dialog, container, false);
		
		contactImage = (ImageView)DisplayUtils.findView(v, R.id.contact_image, null, null);
		infoLayout = DisplayUtils.findView(v, R.id.infoLayout, null, null);
		buttonsBar = DisplayUtils.findView(v, R.id.buttons_bar, null, null);
		okButton = (Button)DisplayUtils.findView(v, R.id.buttonbar_ok, this, null);
		cancelButton = (Button)DisplayUtils.findView(v, R.id.buttonbar_cancel, this, null);
		numberText = (TextView)DisplayUtils.findView(v, R.id.number, null, null);
		phoneTypeText = (TextView)DisplayUtils.findView(v, R.id.phonetype, null, null);
		countryText = (TextView)DisplayUtils.findView(v, R.id.country, null, null);
		infoHeading = (TextView)DisplayUtils.findView(v, R.id.infoHeading, null, null);
		infoText = (TextView)DisplayUtils.findView(v, R.id.infoText, null, null);
		callButton = (ImageButton)DisplayUtils.findView(v, R.id.call, this, null);
		callbackButton = (ImageButton)DisplayUtils.findView(v, R.id.callback, this, null);
		rateButton = (ImageButton)DisplayUtils.findView(v, R.id.rate, this, null);
		inviteButton = (ImageButton)DisplayUtils.findView(v, R.id.invite, this, null);
		favoriteCheckBox = (CheckBox) DisplayUtils.findView(v, R.id.favorite, null, null);
		infoLayout.setVisibility(View.GONE);
		
		return v;
    }
	
    @Override
    public void onDismiss(DialogInterface dialog)
    {
    	super.onDismiss(dialog);
    	// Every close, including cancel, ends here, so the host is notified even without an
    	// explicit call.
    	notifyHostDismissed();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDialogResult(int dialogType, int buttonId)
    {
		// Only dialog type 2, the no-credits dialog opened from handleCallbackResponse, leads to
		// the buy-credits screen; button ids 2 and 3 are ignored.
		if (buttonId != 3 && buttonId != 2)
		{
			if (2 == dialogType)
			{
				UiManager.getInstance().showBuyCredits(getActivity());
				try {
					this.dismiss();
				} catch (Exception e) {
				}
				notifyHostDismissed();
			}
		}
    }
    
	/**
	 * Adding sends the name, number key and phone type, while removing sends only the key; neither
	 * call passes a reply listener.
	 */
	public void setFavorite(boolean enable)
	{
		if(enable)
		{
            BraroTecAPI.getInstance().add_contact(contactName, phoneKey, phoneType, null);
		}
		else
		{
            BraroTecAPI.getInstance().del_contact(phoneKey, null);
		}
	}
    
	@Override
    public void handleClick(int id)
    {
		// The base class handles the click first, then the id is dispatched here.
		super.handleClick(id);
		
		switch (id)
		{
			case R.id.call:
				startDirectCall();
				break;
				
			case R.id.callback:
				showCallbackPrompt();
				break;
				
			case R.id.rate:
				requestRateAndShow();
				break;
				
			case R.id.invite:
				showInvitePrompt();
				break;
				
			case R.id.buttonbar_cancel:
				callAndDismiss();
				break;
				
			case R.id.buttonbar_ok:
				onPrimaryClick();
				break;
		}
    }

	/**
	 * Used for both the callback request and requestRateAndShow's rate request, so failures of
	 * either show error dialogs.
	 */
	public BraroTecAPI.ResponseCallback callbackListener = new BraroTecAPI.ResponseCallback() 
	{
		@Override
		public void onResponse(BraroTecAPI.Response response)
		{
			handleCallbackResponse(response);			
		}
	};
	
	public BraroTecAPI.ResponseCallback rateListener = new BraroTecAPI.ResponseCallback() 
	{
		@Override
		public void onResponse(BraroTecAPI.Response response)
		{
			handleRateResponse(response);		
		}
	};

	/**
	 * Clears the in-flight flag on every outcome; a null or non-OK reply is dropped silently. The
	 * values are always stored, but shown only in MODE_RATE, otherwise they wait for a later
	 * requestRateAndShow to reuse.
	 */
	public void handleRateResponse(BraroTecAPI.Response response) 
	{
		if (response != null && response.result.equals("OK"))
		{
			if (response.op.equals("getrate"))
			{
				if (response.reccount > 0)
				{
					destination = response.records[0].destination;
					rate = response.records[0].rate;
					if (MODE_RATE == mode)
					{
						showRateInfo();
					}
				}
			}
			
			rateRequestInFlight = false;
		}
		else
		{
			rateRequestInFlight = false;
		}
	}
	
}
