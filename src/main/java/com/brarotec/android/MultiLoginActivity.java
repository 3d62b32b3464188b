/*
 * Asks whether to log in: the login button sets rms.dynamicinfo's force-login flag, resets
 * dataStore and closes; cancel and back close and call UiManager.dismissLogin.
 */
package com.brarotec.android;

import app.config.UiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class MultiLoginActivity extends BraroTecBaseUiActivity implements View.OnClickListener 
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		super.setScreenId(30);
		setContentView(R.layout.multi_login);

    	Button loginButton = (Button) findViewById(R.id.login_button);
    	Button cancelButton = (Button) findViewById(R.id.login_cancel_button);
		loginButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

    @Override
    public void onBackPressed()
    {
        // Back finishes through super first, then tells UiManager the login was dismissed, as
        // cancel does.
        super.onBackPressed();
        UiManager.getInstance().dismissLogin();
    }

	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.login_button:
            // Unlike cancel, this path does not call dismissLogin.
            rms.dynamicinfo.setForceLogin(true);
            dataStore.reset();
            finish();
		    break;

		case R.id.login_cancel_button:
		    finish();
            UiManager.getInstance().dismissLogin();
		    break;
		}
	}

}
