/*
 * Shows the terms-of-use page in a WebView, loading the business or the standard URL resource
 * depending on isBusinessUser.
 */
package com.norvibex.lanvodex.Login;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.LanvodexActivity;

public class Legal extends LanvodexActivity{

	@Override
	public void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.legal);
		
		WebView legalWebView = this.findViewById(R.id.leg_webView);
		// Loads followed links in this same WebView, keeping navigation inside the screen rather
		// than handing it to another app.
		legalWebView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return false;
			}
		});
		
		if(LanvodexApplication.getInstance().isBusinessUser()){
			legalWebView.loadUrl(getString(R.string.term_use_url_biz));
		}
		else{
			legalWebView.loadUrl(getString(R.string.term_use_url));
		}

	}
}
