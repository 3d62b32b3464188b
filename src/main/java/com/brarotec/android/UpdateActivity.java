/*
 * Shows an update prompt only when rms reports the update as mandatory, and finishes at once
 * otherwise. One button opens the update link through an ACTION_VIEW intent, falling back to
 * UiManager.openUrl if starting it throws. Declining, or pressing back during a mandatory update,
 * exits the whole application through UiManager.
 */
package com.brarotec.android;

import app.config.UiManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import com.brarotec.android.utils.DebugLog;

public class UpdateActivity extends BraroTecBaseUiActivity implements View.OnClickListener{
	
	private boolean updateMandatory = false;
	public static final String UPDATE_TYPE_MANDATORY_EXTRA = "updateTypeMandatory"; 
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		super.setScreenId(29);
		// This logs the field's default of false, because it runs before rms is queried.
		DebugLog.print(updateMandatory);
		updateMandatory = rms.isUpdateMandatory();
		if(!updateMandatory){
			finish();
			return;
		}
		setContentView(R.layout.activity_update);
		Button noButton = (Button) findViewById(R.id.update_not_now);
		Button yesButton = (Button) findViewById(R.id.update_button);
		noButton.setOnClickListener(this);
		yesButton.setOnClickListener(this);

		// Always true here, since the false case returned above.
		if(updateMandatory){
			noButton.setText(R.string.skip_update);
			TextView textView = (TextView) findViewById(R.id.message_content);
			textView.setText(getResources().getString(R.string.new_update_available_content));
		}
			
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if(updateMandatory) {
			UiManager.getInstance().exitApplication();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.update_not_now:
			if(updateMandatory) {
				UiManager.getInstance().exitApplication();
			} else {
				finish();
			}
			break;
		case R.id.update_button:
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(AppInfo.UPDATE_URI);
			// NEW_TASK starts the viewer in its own task, apart from this one.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(intent);
			} 
			catch(Exception e) {
				// Open the store page instead
				UiManager.getInstance().openUrl(this, "https://play.google.com/store/apps/details?id=com.brarotec.android", false);
			}
			// The prompt closes whether the link opened or the fallback ran.
			finish();
			break;
		}
	}
}
