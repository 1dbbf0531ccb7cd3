/*
 * Shows a WebView that loads the URL stored under EXTRA_URL in the fragment arguments. Its
 * WebViewClient shows the progress bar when a page starts and hides it when the page finishes, so
 * the bar tracks each navigation, including link taps.
 */
package com.norvibex.lanvodex.login;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.uibaseclasses.LanvodexFragment;

public class WebViewFragment extends LanvodexFragment
{
	public static final String EXTRA_URL = "url";
	private ProgressBar progressBar;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.webview_fragment, container, false);
		progressBar = view.findViewById(R.id.progress);

		WebView webView = view.findViewById(R.id.webview);
		// progressBar is assigned above, before any page can start loading, so these callbacks can
		// use it.
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				view.loadUrl(url);
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
			}
		});

		// With no arguments or no URL, the WebView stays blank and the progress bar keeps its
		// layout state.
		Bundle extras = getArguments();
		if (extras != null)
		{
			String urlToLoad = extras.getString(EXTRA_URL);
			if (urlToLoad != null)
			{
				webView.loadUrl(urlToLoad);
			}
		}

		return view;
	}

	/**
	 * Builds and returns a separate fragment with the URL in its arguments; the fragment it is
	 * called on is left unchanged.
	 */
	public WebViewFragment newInstance(String url)
	{
		WebViewFragment fragment = new WebViewFragment();
		Bundle bundle = new Bundle();
		bundle.putString(EXTRA_URL, url);
		fragment.setArguments(bundle);
		return fragment;
	}
}
