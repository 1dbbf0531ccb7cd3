/*
 * Shows the notices page in a WebView, loading the business or the standard URL resource depending
 * on isBusinessUser.
 */
package com.norvibex.lanvodex.Login;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.LanvodexActivity;

public class Notices extends LanvodexActivity{

	@Override
	public void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notices);
		
		WebView noticesWebView = this.findViewById(R.id.not_webView);
		// Loads followed links in this same WebView, so navigation stays inside the screen instead
		// of leaving the app.
		noticesWebView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return false;
			}
		});
		
		if(LanvodexApplication.getInstance().isBusinessUser()){
			noticesWebView.loadUrl(getString(R.string.notices_url_biz));
		}
		else{
			noticesWebView.loadUrl(getString(R.string.notices_url));
		}
		
	}
	

}
