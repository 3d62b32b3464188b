/*
 * Shows the about screen with the app's version name and a text view whose links respond to taps,
 * and in landscape asks the window to lay itself out again 100 ms after resuming.
 */
package com.brarotec.android;

import app.session.AppConstants;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class AboutActivity extends BraroTecBaseUiActivity {
	private Handler handler = new Handler();
	/**
	 * Static, so the version name is looked up once per process and reused by later instances; the
	 * empty string marks it as not yet loaded.
	 */
	public static String version = "";
	/**
	 * Holds this activity and is posted from onPostResume only in landscape.
	 */
	Runnable relayoutTask = new DelayedRelayout(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setScreenId(14);
		setContentView(R.layout.about);

		if (version.length() == 0) {
			version = AppConstants.getVersionName(getApplication());
		}

		TextView textView = (TextView)findViewById(R.id.textView2);
		textView.setText("Version: " + version);
		((TextView)findViewById(R.id.textView6)).setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		if(Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
			// In landscape, run the relayout task shortly after resuming
			handler.postDelayed(relayoutTask, 100L);
		}
	}

	/** Lays the screen out again once the landscape window has settled. */
	static class DelayedRelayout implements Runnable {
		final AboutActivity activity;

		DelayedRelayout(AboutActivity activity) {
			this.activity = activity;
		}

		public void run() {
			// requestLayout on the decor view makes the whole view tree measure and lay out again.
			activity.getWindow().getDecorView().requestLayout();
		}
	}
}
