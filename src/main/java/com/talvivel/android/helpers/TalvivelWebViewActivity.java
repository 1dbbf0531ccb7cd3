/*
 * Base activity that shows a remote page in a WebView; subclasses supply the page name by
 * overriding getPageName. The page URL carries the app key, the UTC offset and, when known, the
 * user's email and reward id. Links using the "talvivel" scheme act as commands from the page:
 * open the contacts list, go back, or resend an invite. All other link loads are suppressed. A
 * resend reports its progress to the page through javascript: calls whose arguments are escaped by
 * toJsStringContent.
 */
package com.talvivel.android.helpers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.talvivel.android.Constants;
import com.talvivel.android.R;
import com.talvivel.android.TalvivelService;
import com.talvivel.android.async.ResendInviteTask;
import com.talvivel.android.interfaces.ResendInviteCallback;
import com.talvivel.android.invites.ContactsListActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public abstract class TalvivelWebViewActivity extends Activity {
	protected FrameLayout webViewPlaceholder;
	
	protected String _webViewPage;
	protected WebView webView;
	
	boolean isOnline = false;
	
	/**
	 * Subclasses must override this; onCreate catches the exception, which leaves _webViewPage
	 * null.
	 */
	protected String getPageName() throws Exception {
		throw new Exception("TALVIVEL PAGE_NAME not set.");	
	}
	
    /** Called when the activity is first created. */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);   
         
        setContentView(R.layout.talvivel_webview_layout);
        try {
			_webViewPage = getPageName();
		} catch (Exception e) {
			e.printStackTrace();
			TalvivelService.log(Constants.LOG_LEVEL.ERROR, "TalvivelWebViewActivity - Exception on getPageName() " + e.toString());
		}
        initUI(_webViewPage);
    }
    
    /**
     * Initialize the UI
     */
	protected void initUI(String webViewPage){
		this.webViewPlaceholder = (FrameLayout)findViewById(R.id.talvivel_webview_placeholder);
		// The WebView is created once and reused, so after a configuration change the same loaded
		// page is re-added without reloading.
		if(this.webView == null){
			loadWebview(getUrl(webViewPage));
		}
		// addView throws IllegalStateException if the view still has a parent, which is why
		// onConfigurationChanged detaches it before calling here.
		this.webViewPlaceholder.addView(this.webView);
	}
	
	/** 
	 * Handle Change in Orientation
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Detaches the WebView from the old placeholder before setContentView replaces the layout.
		if(this.webView != null){
	     this.webViewPlaceholder.removeView(this.webView);
		}
	     super.onConfigurationChanged(newConfig);
	     setContentView(R.layout.talvivel_webview_layout);
	     initUI(_webViewPage);
	}
	
	public String getUrl(String pageName) {
        String url = "https://web.yoz.io/?page="+pageName+"&app_key="+TalvivelService.getInstance().getAppKey();
        String email = Configs.getInstance().getUserEmail();
        String rewardId = Configs.getInstance().getConfig(Configs.KEY_REWARD_ID);
        TimeZone tz = TimeZone.getDefault();
        Date now = new Date();
        // getOffset gives milliseconds at the current instant, including daylight saving; dividing
        // by 1000 gives seconds. For example, UTC-5 gives -18,000,000 ms, which becomes -18000.
        int offsetFromUtc = tz.getOffset(now.getTime()) / 1000;
        // Values added through appendQueryParameter are encoded, while pageName and the app key
        // are concatenated into the base string as they are.
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon().appendQueryParameter("timezone_offset", Integer.toString(offsetFromUtc));
        if (email != null) {
        	uriBuilder.appendQueryParameter("email", email);
        }
        if (rewardId != null) {
        	uriBuilder.appendQueryParameter("reward_id", rewardId);
        }
        url = uriBuilder.build().toString();
        TalvivelService.log(Constants.LOG_LEVEL.INFO, "Displaying Page: " + pageName);
		return url;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	public void loadWebview(String pageUrl){
		this.webView = new WebView(this);
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				if (!uri.getScheme().equalsIgnoreCase("talvivel")) {
					// Returning true means the WebView does not load the URL itself, so links with
					// any other scheme go nowhere.
					return true;
				}
				String urlPath = uri.toString();
				if (urlPath.equalsIgnoreCase("talvivel://contacts_list/show")) {
					Intent intent = new Intent(TalvivelWebViewActivity.this, ContactsListActivity.class);
					startActivityForResult(intent, 5);
				} else if (urlPath.startsWith("talvivel://back")) {
					// "back" only acts on the "thank.you" page, which returns inviteSuccessful,
					// and on "invite.splash"; other pages ignore it.
					if (_webViewPage.equalsIgnoreCase("thank.you")) {
						Intent intent = new Intent();
						intent.putExtra("inviteSuccessful", true);
						setResult(RESULT_OK, intent);
						finish();
					} else if (_webViewPage.equalsIgnoreCase("invite.splash")) {
						finish();
					}
				} else if (urlPath.startsWith("talvivel://invite/resend/")) {
					String inviteId = urlPath.substring("talvivel://invite/resend/".length());
					resendInvite(inviteId);
				}
				return true;
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // handle errors
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Any load error replaces the page with the bundled no_network.html asset.
                webView.loadUrl("file:///android_asset/no_network.html");
            }
		});
		this.webView.loadUrl(pageUrl);
	}
	
	private static String toJsStringContent(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' || c == '\'' || c == '"') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '%'
					|| c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	@SuppressLint("SimpleDateFormat")
	protected void resendInvite(String inviteId) {
		TalvivelService.log(Constants.LOG_LEVEL.ERROR,inviteId);
		// Shows the sending state in the page before the network request starts.
		webView.loadUrl("javascript:statusSending('"+toJsStringContent(inviteId)+"');");
		// The callback runs from onPostExecute on the UI thread, so it can call the WebView
		// directly.
		new ResendInviteTask(inviteId, new ResendInviteCallback() {
			@Override
			public void resendInviteStatus(String inviteId, boolean status, String sms, String phoneNumber) {
				if (!status) {
					webView.loadUrl("javascript:updateStatus('"+toJsStringContent(inviteId)+"', 'Resend Failed. ;-( <br/> Try again later.');");
					return;
				}
				// When the server returns both SMS text and a number, the app sends the SMS
				// itself.
				if (sms != null && phoneNumber != null) {
					List<Object> phoneNumbers = new ArrayList<Object>();
					phoneNumbers.add(phoneNumber);
					Sms.sendSms(phoneNumbers.toArray(), sms);
				}
				Calendar now = Calendar.getInstance();
				// 12-hour time with an AM/PM marker, in the device's default locale and time zone.
				DateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
				webView.loadUrl("javascript:updateStatus('"+toJsStringContent(inviteId)+"', 'Resent at "+format.format(now.getTime())+"');");
			}
		}).execute(new Void[0]);
	}
}
