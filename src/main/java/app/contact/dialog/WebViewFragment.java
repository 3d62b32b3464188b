/*
 * Shows a WebView with JavaScript enabled that loads the URL given in the url argument. A plain
 * WebViewClient keeps followed links inside the view instead of handing them to a browser.
 */
package app.contact.dialog;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brarotec.android.R;

public class WebViewFragment extends BaseFragment {
	public WebView webView;
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.webview, container, false);        
        
		// Arguments holding a url entry must be set before the view is created.
		Bundle args = getArguments();
		String urlString = args.getString("url");
		
        webView = (WebView) view.findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);

		Build.VERSION.RELEASE.startsWith("2.3");
		webView.loadUrl(urlString);

		return view;
	}
}
