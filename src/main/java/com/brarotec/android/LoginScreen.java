/*
 * Runs a three-step sign-in activity: an email step, a password step and an "other" step. Each
 * step is its own layout, swapped in with setContentView and tracked by the base class screen id
 * 1, 2 or 3. onCreate always starts on the email step, and later intents reaching onNewIntent pick
 * the step from VIEW_EXTRA and may carry an error text or an email suggestion. The login button
 * handler reads the current step's fields, checks them, records them through rms and hands them to
 * CallSettingsHelper.login. Back presses and the cancel menu item go to UiManager, and small
 * delayed runnables show the keyboard or redraw once a layout has settled.
 */
package com.brarotec.android;

import app.config.UiManager;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Vector;

// ----------
// LoginScreen
// ----------
//
// Presents the login screen for the user to log in.
// Expects an Intent extra VIEW_EXTRA set to 1 (email entry), 2 (password entry)
// or 3 (other screen).
//

public class LoginScreen extends BraroTecBaseUiActivity
					  implements DialogInterface.OnClickListener, View.OnClickListener, AdapterView.OnItemSelectedListener
{
    // Constants
    //
    public static String VIEW_EXTRA = "loginview";
    /**
     * String extra; when it is non-empty, its text goes into the login_error view of whichever
     * step layout was just set.
     */
    public static String ERROR_EXTRA = "loginerror";
    /**
     * EMAIL_USED_EXTRA and EMAIL_SUGGESTION_EXTRA work as a pair: the suggestion dialog appears
     * only when both are present.
     */
    public static String EMAIL_USED_EXTRA = "loginEmailUsed";
    public static String EMAIL_SUGGESTION_EXTRA = "loginEmailSuggestion";

    // Members
    //
    private Button                  loginButton         = null;
    /**
     * Looked up again each time a layout is swapped, because each step layout has its own bar; it
     * is shown at 50 once a submit passes validation.
     */
    private ProgressBar				progressBar			= null;

    /**
     * Holds the last address that getSelectedEmail found valid; the password step signs in with
     * this value, so it must have been set on the email step first.
     */
    private String					selectedEmail		= "";
    /**
     * Becomes true after a successful email-step submit, so setupEmailLogin pre-ticks the terms
     * box when the email step is rebuilt later.
     */
    private	boolean					agreedToTerms		= false;
    
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the activity; that thread runs RefreshRunnable.
     */
    private Handler					handler				= new Handler();
    
    /**
     * Package-visible so the nested runnables can read them; each is reassigned only when its own
     * step is set up, so it can still point into a replaced layout.
     */
    EditText 						emailField 			= null;
    EditText 						passwordField 		= null;
    
    /**
     * Recomputed on every email-step submit and cleared when a spinner account is picked; it is
     * passed as the last argument of CallSettingsHelper.login.
     */
    boolean 						isNewEmail			= false;

    // Functions and Methods
    //
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        // The launching intent's VIEW_EXTRA is not read here; only intents delivered later through
        // onNewIntent can choose the password or other step.
        setupEmailLogin();
    }

	@Override
    protected void onNewIntent(Intent intent)
    {
    	super.onNewIntent(intent);

        // Set up the login screen according to the extra that was passed in.
    	// 1 = email entry, 2 = password entry, 3 = other screen.
    	//
    	int requestedView = intent.getIntExtra(VIEW_EXTRA, 1);
    	String err_msg = intent.getStringExtra( ERROR_EXTRA );
    	if(requestedView == 1)
    	{
    	    setupEmailLogin();
    	} 
    	else if ( requestedView == 2 )
        {
    	    // Same setup as showPasswordScreen, done inline.
    	    setContentView( R.layout.account_password_screen );

            super.setScreenId(2);

            loginButton = (Button)findViewById( R.id.Button01 );
            progressBar = (ProgressBar)findViewById(R.id.campaigndesignprogressbar);
            passwordField = (EditText)findViewById( R.id.loginPasswordField );
            passwordField.requestFocus();
            // The 50 ms delay lets the new layout attach before the keyboard is requested for the
            // field.
            passwordField.postDelayed(new PasswordFocusRunnable(this), 50);

            TextView forgotPassword = (TextView)findViewById(R.id.forgotpasswordtext);
            forgotPassword.setOnClickListener(this);

            
            loginButton.setOnClickListener( this );        
        } 
    	else if ( requestedView == 3 )
    	{
    		showOtherScreen();
    	}

    	// Show the login error, if any, on the screen.
    	if (err_msg != null && err_msg.length() > 0)
    	{
            // Looked up after the step layout is set, so the text lands in the layout just shown;
            // a layout without this view simply gets no message.
            TextView err_widget = (TextView)findViewById( R.id.login_error );
            if ( err_widget != null )
            {
                err_widget.setText(err_msg);
            }
    	}

        // Check if there's an email address staring at us
    	String emailUsed = intent.getStringExtra( EMAIL_USED_EXTRA );
    	String emailSuggestion = intent.getStringExtra( EMAIL_SUGGESTION_EXTRA );
    	if ( null != emailUsed && null != emailSuggestion )
    	{
    	    // onNewIntent is already called on the UI thread, so runOnUiThread runs the runnable
    	    // at once, after the step layout above is in place.
    	    runOnUiThread( new EmailSuggestionRunnable( this, emailUsed, emailSuggestion ) );
    	}
    }

    //  Sometimes it might be necessary to force a refresh's worth of work.
    //
    private void scheduleRefresh()
    {
    	// 100 ms later the window's decor view is invalidated, forcing one redraw.
    	handler.postDelayed(new RefreshRunnable(this), 100);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume, including the first one after onCreate.
        scheduleRefresh();
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
    
        // The screen id tells which field of the current layout gets window focus; only the email
        // step also forces the soft keyboard to stay visible.
        switch ( getScreenId() )
        {
            case 1:
                EditText emailField = (EditText)findViewById( R.id.Email );
                emailField.dispatchWindowFocusChanged(true);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                break;
            case 2:
                EditText passwordField = (EditText)findViewById( R.id.loginPasswordField );
                passwordField.dispatchWindowFocusChanged(true);
                break;
            default:
                break;
        }
        
        
    }

    @Override
    public void onBackPressed()
    {
        // back presses in this view move us further back along the line or shut down the activity if we're at the beginning.
        //
    	if (getScreenId() == 1){
        	// On the first step, back cancels the whole login, on the password step it returns to
        	// the email step through UiManager, and on any other step it leaves the login screen.
        	UiManager.getInstance().cancelLogin();
    	}
    	else if (getScreenId() == 2)
    	{
            UiManager.getInstance().showLoginView(1);
    	}
    	else 
    	{
        	UiManager.getInstance().leaveLoginScreen();
    	}
    }

    private void promptForEmail()
    {
        // emailField is null until setupEmailLogin has run, and then nothing is prompted.
        if(emailField != null)
        {
        	TextView prompt = (TextView)findViewById(R.id.selectEmailPrompt);
        	prompt.setText("Enter your email address");  
            
            emailField.requestFocus();
            // Same 50 ms delay as for the password field, so the keyboard request follows layout.
            emailField.postDelayed(new PromptRunnable(this), 50);
        }
    }

	// Initialize the contents of the Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.settings_menu, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	// Prepare the Menu
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
	    // Menu visibility per step: email step hides forgot-password and shows cancel; password
	    // step shows both; any other step hides both.
	    if (getScreenId()==1)
	    {
	        MenuItem forgotPasswordItem = menu.findItem(R.id.fogot_password_menu);
	        if (forgotPasswordItem != null)
	        {
	        	forgotPasswordItem.setVisible(false);
	        }
	        MenuItem cancelMenuItem = menu.findItem(R.id.cancel_menu);
	        if (cancelMenuItem != null)
	        {
	            cancelMenuItem.setVisible(true);
	        }
	    }
	    else if(getScreenId() == 2)
    	{
	        MenuItem forgotPasswordItem = menu.findItem(R.id.fogot_password_menu);
	        if (forgotPasswordItem != null)
	        {
	        	forgotPasswordItem.setVisible(true);
	        }
    		MenuItem cancelMenuItem = menu.findItem(R.id.cancel_menu);
	        if (cancelMenuItem != null)
	        {
	            cancelMenuItem.setVisible(true);
	        }			
    	}
	    else
	    {
	        MenuItem forgotPasswordItem = menu.findItem(R.id.fogot_password_menu);
	        if (forgotPasswordItem != null)
	        {
	        	forgotPasswordItem.setVisible(false);
	        }
	        MenuItem cancelMenuItem = menu.findItem(R.id.cancel_menu);
	        if (cancelMenuItem != null)
	        {
	            cancelMenuItem.setVisible(false);
	        }
	    }
	    return super.onPrepareOptionsMenu(menu);
	}
	
	// Handle the selection of a menu option
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    // Both handled items still fall through to super, and its result is returned.
	    switch (item.getItemId())
	    {
	        case R.id.cancel_menu:
	            UiManager.getInstance().cancelLogin();
	            break;
	        case R.id.fogot_password_menu:
	        	showForgotPasswordDialog();
	        	break;
	    }
	    return super.onOptionsItemSelected(item);
	}

    /**
     * Builds the email step: fills the spinner with device accounts plus a trailing "Other" entry,
     * preselects the last used address, shows the free-text field only when "Other" is chosen, and
     * makes the terms words clickable.
     */
    private void setupEmailLogin()
	{
		setContentView( R.layout.account_login_screen );
        loginButton = (Button)findViewById( R.id.Button01 );
        progressBar = (ProgressBar)findViewById(R.id.campaigndesignprogressbar);

        super.setScreenId(1);

        loginButton.setOnClickListener( this );

    	String defaultEmail = rms.getLastUsedEmailAddress();
    	// Example: with an empty last-used address the index is 0, so the first account is
    	// preselected; with a non-empty one it stays -1 unless a spinner entry matches, and then
    	// "Other" is selected and the text field is shown.
    	int defaultEmailIndex = ( 0 == defaultEmail.length() ) ? 0 : -1;
        AccountManager am = (AccountManager)getSystemService(ACCOUNT_SERVICE);
        Account[] accounts = am.getAccounts();

        Vector<String> flashVector = new Vector<String>();

        if ( accounts.length > 0 )
        {
            for ( int i=0; i<accounts.length; i++ )
            {
                // The contains check drops duplicate account names; isValidEmail drops names that
                // do not look like addresses.
                if ( !flashVector.contains( accounts[i].name ) )
                {
                    if( isValidEmail( accounts[i].name ) )
                    {
                        flashVector.add( accounts[i].name );
                    }
                }
            }
        }

        String[] accountEmails = null;
        if ( flashVector.size() > 0 )
        {
            accountEmails = new String[flashVector.size()+1];
            flashVector.toArray(accountEmails);
            accountEmails[flashVector.size()] = "Other";
        }

        Spinner emailSelector = (Spinner)findViewById( R.id.EmailChooser );
        emailField = (EditText)findViewById(R.id.Email);
        emailField.setEnabled(true);
        // accountEmails is either null or has at least two entries, so this test means at least
        // one account passed the filter.
        if ( null != accountEmails && 0 < accountEmails.length )
        {
            TextView prompt = (TextView)findViewById(R.id.selectEmailPrompt);
            prompt.setText("Select an email address"); 
            
            ArrayList<String> accountList = new ArrayList<String>();
            accountList.clear();
            for ( int i=0; i<accountEmails.length; i++ )
            {
                accountList.add( accountEmails[i] );

                // Check if the currently selected email address matches this one.
                if ( 0 == accountEmails[i].trim().compareToIgnoreCase( defaultEmail ) )
                {
                    defaultEmailIndex = i;
                }
            }
            ArrayAdapter<String> aa = new ArrayAdapter<String>( this, android.R.layout.simple_spinner_item, accountList );
            aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            
            if ( null != emailSelector )
            {
            	emailSelector.setAdapter( aa );

                if ( -1 != defaultEmailIndex )
                {
                    emailSelector.setSelection( defaultEmailIndex );
                    emailField.setEnabled(false);
                    emailField.setVisibility(View.GONE);
                }
                else 
                {
                    // No matching account, so the last entry, "Other", is selected and free-text
                    // entry is shown.
                    emailSelector.setSelection( emailSelector.getCount()-1 );
                    emailField.setEnabled(true);
                    emailField.setVisibility(View.VISIBLE);
                }
                
                emailSelector.setVisibility( View.VISIBLE );
                emailSelector.setOnItemSelectedListener(this);
            }
        }
        else
        {
        	// With no usable account only the text field is offered; the spinner's visibility is
        	// left as the layout defines it.
        	promptForEmail();
        }

        if ( null == rms )
        {
            rms = ((BraroTec)getApplication()).getRms();
        }

        if ( null != defaultEmail && 0 != "".compareTo( defaultEmail ) )
        {
            // The field is filled even when hidden, so picking "Other" later shows the last used
            // address.
            emailField.setText( defaultEmail );
        }
        
        if(agreedToTerms)
        {
        	CheckBox tcCheckBox = (CheckBox)findViewById(R.id.tcCheckBox);
        	tcCheckBox.setChecked(agreedToTerms);
        }

        String fullLabel = getResources().getString(R.string.EmailTermsLabel);
        String leadTerms = getResources().getString(R.string.EmailTerms1);
        
        int startIndex = fullLabel.indexOf(leadTerms);
        int terms1Length =  leadTerms.length();

		SpannableString termsAndPrivacy = new SpannableString(fullLabel);

		TermsClickableSpan tandp = new TermsClickableSpan(this);
		termsAndPrivacy.setSpan(tandp, startIndex, startIndex+terms1Length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		termsAndPrivacy.setSpan(new TextAppearanceSpan(this, R.style.legal_blue), startIndex, startIndex+terms1Length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		TextView emailLabel = (TextView) findViewById(R.id.tcText);
		emailLabel.setText(termsAndPrivacy);
		// LinkMovementMethod is what passes touches on to the ClickableSpan; without it the terms
		// words would not react.
		emailLabel.setMovementMethod(LinkMovementMethod.getInstance());
	}

    /**
     * Puts the email step's controls back on the typed address, then asks whether the suggested
     * address was meant; it sets screen id 1 without laying anything out, so the email layout must
     * already be showing.
     */
    public final void createMessageDialog(String originalEmail, String suggestion)
    {
    	EditText emailField = (EditText)findViewById(R.id.Email);
    	emailField.setText(originalEmail);
    	
        super.setScreenId(1);

        Spinner emailSelector = (Spinner)findViewById( R.id.EmailChooser );
        if(emailSelector.getVisibility() == View.VISIBLE)
        {
        	SpinnerAdapter spinnerAdapter = emailSelector.getAdapter();
        	int matchIndex = -1;
        	for(int optionIndex=0; optionIndex<spinnerAdapter.getCount(); optionIndex++ )
        	{
        		// Exact, case-sensitive comparison, unlike the case-insensitive match in
        		// setupEmailLogin.
        		if(0 == ((String)spinnerAdapter.getItem(optionIndex)).compareTo(originalEmail) )
        		{
        			matchIndex = optionIndex;
        			break;
        		}
        	}
        	if(matchIndex >= 0)
        	{
        		emailSelector.setSelection(matchIndex);
        		emailField.setVisibility(View.GONE);
            	emailField.setEnabled(false);
        	}
        	else
        	{
        		// The typed address is not among the accounts, so "Other" is selected and the text
        		// field is shown with that address.
        		emailSelector.setSelection( emailSelector.getCount()-1 );
        		emailField.setVisibility(View.VISIBLE);
            	emailField.setEnabled(true);
        	}
        }

        SuggestionClickListener dialogListener = new SuggestionClickListener(this, originalEmail, suggestion);
        String message = "You tried to use " + originalEmail + " to login. Did you mean to use " + suggestion + " ?";
        // One listener serves both buttons and tells them apart by the button code it receives.
        Dialog msgDialog = UiManager.getInstance().createDialog("Email Suggestion", message, false, "No", dialogListener, "Yes", dialogListener );
        msgDialog.show();
    
    }
    
	/**
	 * Lays out the password step exactly as onNewIntent does for VIEW_EXTRA 2.
	 */
	private void showPasswordScreen()
	{ 
        setContentView( R.layout.account_password_screen );

        super.setScreenId(2);

        loginButton = (Button)findViewById( R.id.Button01 );
        progressBar = (ProgressBar)findViewById(R.id.campaigndesignprogressbar);
        passwordField = (EditText)findViewById( R.id.loginPasswordField );
        passwordField.requestFocus();
        passwordField.postDelayed(new PasswordFocusRunnable(this), 50);

        TextView forgotPassword = (TextView)findViewById(R.id.forgotpasswordtext);
        forgotPassword.setOnClickListener(this);
        
        loginButton.setOnClickListener( this );        
	}
	
	/**
	 * Only the login button is wired here; its click continues through
	 * UiManager.continueFromOtherScreen.
	 */
	private void showOtherScreen()
	{
    	setContentView( R.layout.otherscreen );

        // Set up the controls on this screen
        //
        loginButton = (Button)findViewById( R.id.Button01 );
        progressBar = (ProgressBar)findViewById(R.id.campaigndesignprogressbar);

        super.setScreenId(3);

        loginButton.setOnClickListener( this );
	}
	
    /**
     * Returns null when no account name passes isValidEmail; otherwise it returns the distinct
     * valid names followed by "Other", the same list setupEmailLogin builds inline.
     */
    private String[] getAccountEmails()
    {

    	// Get all the email account candidates on the device and store them in a vector that doesn't need to be sized at creation.
		AccountManager am = (AccountManager)getSystemService(ACCOUNT_SERVICE);
	
	    Account[] accounts = am.getAccounts();
		Vector<String> flashVector = new Vector<String>();
	
	    // Add all valid accounts as candidates to a temp vector to insert into the array later in one shot.
	    //
	    if ( accounts.length > 0 )
	    {
	        for ( int i=0; i<accounts.length; i++ )
	        {
	            if ( !flashVector.contains( accounts[i].name ) )
	            {
	                if( isValidEmail( accounts[i].name ) )
	                {
	                	flashVector.add( accounts[i].name );
	                }
	            }
	        }
	    }
	    // Add the candidates vector to the array used by the spinner.
	    //
	    String[] accountEmails = null;
	    if ( flashVector.size() > 0 )
	    {
	        accountEmails = new String[flashVector.size()+1];
	        flashVector.toArray(accountEmails);
	        accountEmails[flashVector.size()] = "Other";
	    }
	    
		return accountEmails;
    }
    
    private static boolean isValidEmail( String emailAddr )
    {
        boolean retVal = false;

        int idx = emailAddr.indexOf('@');
        if ( -1 != idx )
        {
            int idx2 = emailAddr.substring( idx ).indexOf('.');

            if ( -1 != idx2 )
            {
                retVal = true;
            }
        }

        return retVal;
    }

    /**
     * When the Email view is absent, as on the password layout, it returns the stored
     * selectedEmail unchanged. Otherwise it clears that value, takes the spinner item unless
     * "Other" is chosen or the spinner is hidden, and stores and returns the trimmed address only
     * if it is valid, or "" if not.
     */
    public final String getSelectedEmail()
    {
    	String selEmail = selectedEmail;
    	
    	EditText emailField = (EditText)findViewById(R.id.Email);
    	if(emailField != null)
    	{
    		selectedEmail = "";
    		String emailToUse = emailField.getText().toString();
			Spinner emailSelector = (Spinner) findViewById(R.id.EmailChooser);
			if(emailSelector.getVisibility() == View.VISIBLE )
			{
				if (emailSelector.getSelectedItemPosition() < (emailSelector.getCount() - 1))
				{
					emailToUse = (String)emailSelector.getSelectedItem();
				}
			}

            selEmail = ( null == emailToUse ) ? "" : emailToUse.trim();
    		if ( !isValidEmail( selEmail ) )
    		{
    			selEmail = "";
    		}
    		else
    		{
    		    selectedEmail = selEmail;
    		}
    	}
		return selEmail;
    }

    public final boolean isNewEmail()
    {
        return isNewEmail;
    }
    
    public final String getPassword()
    {
    	// Returns the trimmed password, or "" when the current layout has no password field.
    	String password = "";

    	EditText passwordField = (EditText)findViewById(R.id.loginPasswordField);
    	if(passwordField != null)
    	{
    		String pwdToUse = passwordField.getText().toString();
    		password = ( null == pwdToUse ) ?  "" : pwdToUse.trim();
    	}
		return password;
    }

    @Override
    public void onClick( View v )
    {
        // The login button is matched by identity; other views are told apart by their id.
        if ( v.equals(loginButton) )
        {
            
        	String emailAddr = selectedEmail;

            switch( getScreenId() )
            {
                case 1:
                {
    				Spinner emailSelector = (Spinner)findViewById( R.id.EmailChooser );
    				EditText emailField = (EditText)findViewById( R.id.Email );
                    CheckBox tcAgree = (CheckBox)findViewById(R.id.tcCheckBox);
                    boolean customEmailChosen = false;
                    
                    if(emailSelector.getVisibility() == View.VISIBLE )
                    {
                    	// The flag is set when any spinner entry but the last, "Other", is picked.
                    	if (emailSelector.getSelectedItemPosition() < (emailSelector.getCount() - 1))
                    	{
                    		customEmailChosen = true;
                    	}
                    } 
                    // An invalid address comes back as "", so the recent-use check below runs with
                    // "" in that case.
                    emailAddr = getSelectedEmail(); // sets selectedEmail as well if the email is valid 
                	if ( rms.isEmailAddressUsedRecently(emailAddr.trim()) || customEmailChosen)
                	{
                		isNewEmail = false;
                	}
                	else
                	{
                		isNewEmail = true;
                	}
                	// Checks run in order: first a valid address, then the terms box; the first
                	// failure focuses its control and stops with a toast.
                	if(emailAddr.compareTo("") == 0)
                	{
                		emailField.requestFocus();
        				Toast t = Toast.makeText( this, "Please provide a valid email address", Toast.LENGTH_LONG );
        	            t.show();
                        
                		break;
                	}
                	else if(!tcAgree.isChecked())
                	{
                		tcAgree.requestFocus();
        				Toast t = Toast.makeText( this, "Please agree to the Terms Of Service", Toast.LENGTH_LONG );
        	            t.show();
                        
                		break;
                	}
                    else
                    {
                        agreedToTerms = true;
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(50);

                        TextView err_widget = (TextView)findViewById( R.id.login_error );
                        if ( err_widget != null )
                        {
                            err_widget.setText("Please wait while we sign you in");
                        }

                        loginButton.setVisibility(View.GONE);
                        // The email step records and sends an empty password.
                        rms.updateLoginInfo(emailAddr, "");
                        CallSettingsHelper.login(emailAddr, "", "", true, isNewEmail);
                    }
					break;
                }
                case 2:
                {


                	EditText password = (EditText)findViewById( R.id.loginPasswordField );
                    String pwsd =  getPassword();

                    // After trimming, the password must be 5 to 16 characters long, inclusive.
                    if (pwsd.length() <5)
                	{
                		password.requestFocus();
        				Toast t = Toast.makeText( this, "Please provide a password of minimum 5 characters and maximum 16 characters length.", Toast.LENGTH_LONG );
        	            t.show();
                        
                		break;
                	}
                	else if(pwsd.length() > 16)
                	{
                		password.requestFocus();
        				Toast t = Toast.makeText( this, "Please provide a password of minimum 5 characters and maximum 16 characters length.", Toast.LENGTH_LONG );
        	            t.show();
                        
                		break;
                	}
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(50);

                    TextView err_widget = (TextView)findViewById( R.id.login_error );
                    if ( err_widget != null )
                    {
                        err_widget.setText("Signing you in, please wait");
                    }

                    loginButton.setVisibility(View.GONE);
                    // Uses the address saved by the email step, not a field on this layout.
                    rms.updateLoginInfo( selectedEmail, pwsd);
                    CallSettingsHelper.login(selectedEmail, "", pwsd, true, isNewEmail);
                    break;
                }
                case 3:
                {
                    UiManager.getInstance().continueFromOtherScreen();
                    break;
                }
                default:
                    break;
        	}
        }
        else if(v.getId() == R.id.tcText)
		{
			showTermsDialog();
		}
        else if(v.getId() == R.id.forgotpasswordtext)
		{
        	showForgotPasswordDialog();
		}
    }
    
    /**
     * Package-visible so TermsClickableSpan can open it.
     */
    final void showTermsDialog()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setIcon(R.drawable.termsofuse);

		TextView tv = new TextView(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// 5 sp converted to pixels for the current display; for example, a scaled density of 2.0
		// gives 10, with the int cast dropping any fraction.
		int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 5, getResources().getDisplayMetrics());
		tv.setPadding(padding, 0, padding, 0);
		tv.setLayoutParams(lp);
		tv.setText(R.string.privacyandterms);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
        alert.setView(tv);
		alert.setTitle("Terms & Privacy Policy");
		// A null listener makes OK only dismiss the dialog.
		alert.setPositiveButton("OK", null);
		// Create the dialog and show it
		alert.create().show();
	}
    
    private void showForgotPasswordDialog()
    {
 	
    	// On the password layout there is no Email view, so getSelectedEmail supplies the address
    	// saved on the email step.
    	String message = "Would you like to reset password for your Voxlet account?\n\n" +getSelectedEmail() + "\n\nYou will receive an email with further instructions to reset your password."; 
    	// The activity itself is the listener, so the answer arrives in onClick(DialogInterface,
    	// int).
    	Dialog dialog = UiManager.getInstance().createDialog("Forgot Password?", message , "No", this, "Yes", this);
        dialog.show();
    }
    
    @Override
    public void onClick( DialogInterface dialog, int which )
    {
		// -1 and -2 are the values of DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE; only
		// the forgot-password dialog registers this listener.
		switch ( which )
        {
            case -1: // Try and reset the password.
            	CallSettingsHelper.resetPassword(0,getSelectedEmail(), "");
                break;
            case -2: // Cancel
                break;
        }
    }
    
    @Override
    public void onItemSelected(AdapterView parent, View v, int position, long id)
    {
    	EditText emailField = (EditText)findViewById(R.id.Email);
    	
    	// The last position is "Other", which shows and enables free-text entry.
    	if ( ( parent.getCount() - 1 ) == position )
    	{
    		emailField.setVisibility(View.VISIBLE);
        	emailField.setEnabled(true);
        	promptForEmail();
    	}
    	else
    	{
    		emailField.setVisibility(View.GONE);
        	emailField.setEnabled(false);
        	isNewEmail = false;
            TextView prompt = (TextView)findViewById(R.id.selectEmailPrompt);
            prompt.setText("Select an email address"); 
            // Redraws the window after the text field is hidden.
            scheduleRefresh();
    	}
    }
    
    @Override
    public void onNothingSelected(AdapterView parent)
    {
    	
    }

    /** Brings up the keyboard on the password field once it is laid out. */
    static class PasswordFocusRunnable implements Runnable {
        final LoginScreen screen;

        PasswordFocusRunnable(LoginScreen screen) {
            this.screen = screen;
        }

        /**
         * Posted 50 ms after the password field requests focus.
         */
        public void run() {
            // The field is set only once the password step has been built.
            if (screen.passwordField != null) {
                ((android.view.inputmethod.InputMethodManager) screen.getSystemService(INPUT_METHOD_SERVICE))
                        .showSoftInput(screen.passwordField, 0);
            }
        }
    }

    /** Brings up the keyboard on the email field once it is laid out. */
    static class PromptRunnable implements Runnable {
        final LoginScreen screen;

        PromptRunnable(LoginScreen screen) {
            this.screen = screen;
        }

        public void run() {
            // Same approach for the email field, posted from promptForEmail.
            if (screen.emailField != null) {
                ((android.view.inputmethod.InputMethodManager) screen.getSystemService(INPUT_METHOD_SERVICE))
                        .showSoftInput(screen.emailField, 0);
            }
        }
    }

    /** Offers the engine's suggested address for the one typed. */
    static class EmailSuggestionRunnable implements Runnable {
        final LoginScreen screen;
        final String emailUsed;
        final String suggestion;

        EmailSuggestionRunnable(LoginScreen screen, String emailUsed, String suggestion) {
            this.screen = screen;
            this.emailUsed = emailUsed;
            this.suggestion = suggestion;
        }

        public void run() {
            // Runs on the UI thread through runOnUiThread in onNewIntent.
            screen.createMessageDialog(emailUsed, suggestion);
        }
    }

    /** Draws the screen again. */
    static class RefreshRunnable implements Runnable {
        final LoginScreen screen;

        RefreshRunnable(LoginScreen screen) {
            this.screen = screen;
        }

        public void run() {
            // Invalidating the decor view forces the whole window to be redrawn.
            screen.getWindow().getDecorView().invalidate();
        }
    }

    /** The terms words of the terms box open the terms dialog. */
    static class TermsClickableSpan extends android.text.style.ClickableSpan {
        final LoginScreen screen;

        TermsClickableSpan(LoginScreen screen) {
            this.screen = screen;
        }

        @Override
        public void onClick(View widget) {
            // Called when the styled terms range set up in setupEmailLogin is tapped.
            screen.showTermsDialog();
        }
    }

    /** Yes signs in with the suggested address, No with the typed one. */
    static class SuggestionClickListener implements DialogInterface.OnClickListener {
        final LoginScreen screen;
        final String originalEmail;
        final String suggestion;

        SuggestionClickListener(LoginScreen screen, String originalEmail, String suggestion) {
            this.screen = screen;
            this.originalEmail = originalEmail;
            this.suggestion = suggestion;
        }

        public void onClick(DialogInterface dialog, int which) {
            // Any button other than positive, including negative, signs in with the typed address.
            String email = (which == DialogInterface.BUTTON_POSITIVE) ? suggestion : originalEmail;
            screen.rms.updateLoginInfo(email, "");
            // Signs in directly with an empty password and false for the new-email flag, without
            // the address and terms checks of the email step.
            CallSettingsHelper.login(email, "", "", true, false);
        }
    }
}
