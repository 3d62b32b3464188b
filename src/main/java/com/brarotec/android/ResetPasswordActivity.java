package com.brarotec.android;

import app.config.UiManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Two screens share this activity, chosen by screen id: 23 asks for the emailed verification code
 * and 24 asks for the new password. onClick and onBackPressed branch on that id.
 */
public class ResetPasswordActivity extends BraroTecBaseUiActivity implements View.OnClickListener  {

    // intent extra keys
    public static String viewExtraKey = "resetpasswordview";
    public static String errorExtraKey = "resetpassworderror";
    public static String emailExtraKey = "useremail";
    
    private Button actionButton = null;
    private ProgressBar progressBar = null;
    
    private int verificationCode = 0;
    private String newPassword = ""; 
    private String email = "";
        
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        
        // get the email from intent
        email = getIntent().getStringExtra(emailExtraKey);
        // A missing extra becomes "" so the email passed to UiManager and dataStore is never
        // null.
        if (email == null) email = "";
        
        // show reset password view
        getActionBarHelper();
    }
    
    /**
     * A missing view extra means 23. Any id other than 23 or 24 keeps the current view. The email
     * is read again, and replaces the one from onCreate even when the extra is absent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      
      // get viewId to show
      int viewId = intent.getIntExtra(viewExtraKey, 23);
      
      // get error to put in alert
      String error = intent.getStringExtra(errorExtraKey);
      
      // check if want to show the reset password view again
      if (viewId == 23) getActionBarHelper();
      else if (viewId == 24) showNewPasswordView();
      
      // get email from intent
      this.email = intent.getStringExtra(emailExtraKey);
      if (this.email == null) email = "";
      
      // check for intent param error
      if (error != null && error.length() > 0) {
          AlertDialog.Builder b = new AlertDialog.Builder(this);
          b.setIcon(R.drawable.ic_lock_locked_holo);
          if (error != null && !"".equals(error)) {
              b.setMessage(error);
          } else {
              b.setMessage("Please re-check the email and password entered and try again.");
          }
          b.setTitle("Login Failed");
          b.setPositiveButton("OK", null);
          AlertDialog alert = b.create();
          alert.show();
      }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public void onBackPressed() {
        // Back on the code screen leaves the activity. On the password screen it goes back to the
        // code screen, keeping the email. For any other id, back does nothing.
        if (this.getScreenId() == 23) {
            super.onBackPressed();
        } else if (this.getScreenId() == 24) {
            UiManager.getInstance().showScreenWithEmail(23, this.email);
        }
    }
    
    /**
     * Builds the code-entry screen (id 23). It clears any earlier code and password, so coming
     * back from screen 24 starts over.
     */
    private void getActionBarHelper() {
        
        setContentView(R.layout.reset_password_4);
        actionButton = (Button)findViewById(R.id.forgot_password_reset_button_4);
        
        // get and set spannable text
        TextView btn = (TextView)findViewById(R.id.forgot_password_cancel_button_4);
        SpannableString sp;
        CharSequence str = btn.getText();
        if(str instanceof SpannableString) {
            sp = (SpannableString)str;
        } else {
            sp = new SpannableString(str);
        }
        String       keyword = "Click here";
        int startIndex = sp.toString().indexOf(keyword);
        // The cancel label only becomes clickable when its text contains "Click here". Otherwise
        // it gets neither the style nor a click listener.
        if (startIndex >= 0) {
            sp.setSpan(new TextAppearanceSpan(this, R.style.CancelResetLabel), startIndex, startIndex + keyword.length(),
                SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            btn.setText(sp);
            btn.setOnClickListener(this);
        }
        setScreenId(23);
        actionButton.setOnClickListener(this);
        // clear the member variables
        verificationCode = 0;
        newPassword = ""; 
    }
    
    private void showNewPasswordView() {
        // show the new password view
        setContentView(R.layout.new_password_4);      
        setScreenId(24);
        // get the done button and set its on click
        actionButton = (Button)findViewById(R.id.forgot_password_done_button_4);
        this.progressBar = (ProgressBar)findViewById(R.id.progressBar);           
        actionButton.setOnClickListener(this);
    }
    
    /**
     * Only builds the dialog; the caller must call show(). Null or empty text falls back to the
     * generic message.
     */
    private AlertDialog showToast(String text) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setIcon(R.drawable.ic_lock_locked_holo);
        if (text != null && !"".equals(text)) {
            b.setMessage(text);
        } else {
            b.setMessage("Please re-check the email and password entered and try again.");
        }
        b.setTitle("Login Failed");
        b.setPositiveButton("OK", null);
        AlertDialog alert = b.create();
        return alert;
    }
    
    @Override
    public void onClick(View v) {
        if(v.equals(actionButton)) {
            // check what state is current
            switch (this.getScreenId()) {
            case 23:
                {
                    // get 6 digit verification code
                    EditText code = (EditText)findViewById(R.id.forgot_password_security_code_edit_4);
                    String verifyCode = code.getText().toString().trim();
                    boolean error = (verifyCode.compareTo("") == 0) ? true: false;
                    int vC = 0;
                    if (!error) {
                        vC = parseVerificationCode(verifyCode);
                        // parseVerificationCode returns 0 for every rejected code, so 0 is treated
                        // as invalid input.
                        error = (vC == 0) ? true : false;
                    }
                    // check if any error in code
                    if (error) {
                        code.requestFocus();
                        Toast.makeText(this, "Invalid code, please enter the code you have received via email", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // hide send request button
                    actionButton.setVisibility(View.GONE);                    
                    // store the verification code and show new password view
                    this.verificationCode = vC;
                    // The code is stored in this field before leaving screen 23, because the
                    // request sent from screen 24 reads it here.
                    UiManager.getInstance().showScreenWithEmail(24, email);
                }
                break;
            case 24:
                {
                    // get new password and its confirmation
                    EditText newP = (EditText)findViewById(R.id.forgot_password_new_pass_edit_4);
                    EditText newPC = (EditText)findViewById(R.id.forgot_password_verify_pass_edit_4);
                    String np = newP.getText().toString().trim();
                    String nPC = newPC.getText().toString().trim();
                    // check new password
                    if (np.length() < 5 || np.length() > 16) {
                        newP.requestFocus();
                        Toast.makeText(this, "Please provide a password of minimum 5 charcters and maximum 16 charcters length.", Toast.LENGTH_LONG).show();
                        return;
                    } else if (nPC.length() < 5 || nPC.length() > 16) {
                        newPC.requestFocus();
                        Toast.makeText(this, "Please provide a password of minimum 5 charcters and maximum 16 charcters length.", Toast.LENGTH_LONG).show();
                        return;
                    } else if (np.compareTo(nPC) != 0) {
                        // On a mismatch both fields are cleared and the user re-enters both.
                        newPC.setText("");
                        newP.setText("");
                        newP.requestFocus();
                        Toast.makeText(this, "Passwords do not match. Please enter and confirm your new password", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // store password
                    this.newPassword = np;
                    // show progress bar
                    this.progressBar.setVisibility(View.VISIBLE);
                    this.progressBar.setProgress(50);
                    // hide reset button
                    actionButton.setVisibility(View.GONE);
                    // The button stays hidden after the request is sent, so a second tap cannot
                    // send it again.
                    dataStore.resetPassword(verificationCode, this.email, this.newPassword); 
                }
                break;
            default:
                break;
            }
        } else if (v.getId() == R.id.forgot_password_cancel_button_4) {
            // reset password request cancelled by user: no new code is asked for.
            rms.resetPasswordChangeInitiated(false);
            finish();
        }
    }
    
    /**
     * Accepts 6 to 8 characters that parse to a positive int whose decimal digit sum is a multiple
     * of 10. Example: "123455" sums to 20 and is returned; "123460" sums to 16 and gives 0. Eight
     * digits stay below Integer.MAX_VALUE, so parsing cannot overflow.
     */
    private static int parseVerificationCode(String code) {
        // maximum 8 digit verification code
        int verification = 0;
        // code will be string, string with atleast 6 characters and atmost 8 characters
        if (code.length() == 0 || code.length() < 6 || code.length() > 8) return verification;
        // first check if code is numeric
        try {
            verification = Integer.parseInt(code);
            if (verification <= 0) return 0;
        } catch (Exception e) {
            return 0;
        }
        // sum the digits of the code
        int vCase = 0; 
        int vT = verification;
        while(vT > 0) {
            vCase += vT % 10;
            vT = vT / 10;
        }
        // check if vCase is multiple of 10
        if ((vCase % 10) == 0) return verification;
        
        return 0;
    }
}
