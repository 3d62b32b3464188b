/*
 * Shows the help screen as screen 15: a message whose word "here" becomes a clickable link to
 * screen 14, and a WebView filled with HTML taken from a string resource.
 */
package com.brarotec.android;

import app.config.UiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.TextAppearanceSpan;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

public class HelpActivity extends BraroTecBaseUiActivity
{
	Handler uiHandler = new Handler();

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		super.setScreenId(15);

		setContentView(R.layout.help);

		final String text = getResources().getString(R.string.help_message2);
		// Both spans cover the four characters of the first "here" in the message, e.g. an index
		// of 10 marks characters 10 to 13.
		final int index = text.indexOf("here");
		
		final Spannable spanText = new SpannableString(text);
		spanText.setSpan(new LinkClickSpan(this), index, index + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanText.setSpan(new TextAppearanceSpan(this, R.style.LinkAppearance), index, index + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		final TextView messageHelp = (TextView)findViewById(R.id.help2);
		messageHelp.setText(spanText);
		// LinkMovementMethod is what lets the TextView pass taps on to LinkClickSpan.
		messageHelp.setMovementMethod(LinkMovementMethod.getInstance());
		
		final WebView webView = (WebView)findViewById(R.id.video);
		final WebSettings settings = webView.getSettings();
		
		settings.setJavaScriptEnabled(true);
		
		final String summary = (String)getResources().getText(R.string.help_message3);
		// The page comes from the resource text itself, not from a URL.
		webView.loadData(summary, "text/html", "utf-8");
	}

	/** The "here" link opens the About screen. */
	static class LinkClickSpan extends android.text.style.ClickableSpan {
		final HelpActivity activity;

		LinkClickSpan(HelpActivity activity) {
			this.activity = activity;
		}

		/**
		 * Opens screen 14 through UiManager rather than starting an activity directly.
		 */
		@Override
		public void onClick(android.view.View widget) {
			UiManager.getInstance().showScreen(14);
		}
	}
}
