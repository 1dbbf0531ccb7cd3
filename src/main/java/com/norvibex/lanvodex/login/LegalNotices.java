/*
 * Shows the legal documents as three tabs, each a WebViewFragment given one page address under the
 * key "url". The address set depends on whether the application reports a business user, and the
 * tab opened first comes from the "tab" extra, defaulting to the terms tab. The toolbar is always
 * made the support action bar, while the inset scrims are applied only on Vanilla Ice Cream and
 * later.
 */
package com.norvibex.lanvodex.login;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.LanvodexTabActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class LegalNotices extends LanvodexTabActivity{
	public static final String EXTRA_TAB = "tab";

	/**
	 * These indices follow the order of the addTab calls in onCreate, so reordering the tabs means
	 * renumbering them.
	 */
	public static final int TERMS_TAB_INDEX = 0;
	public static final int PRIVACY_TAB_INDEX = 1;
	public static final int NOTICES_TAB_INDEX = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		// With no extras at all, or no "tab" entry, the terms tab is shown.
		int defaultTab = TERMS_TAB_INDEX;
		if (extras != null) {
			defaultTab = extras.getInt(EXTRA_TAB, TERMS_TAB_INDEX);
		}

		// Set up the action bar
		androidx.appcompat.widget.Toolbar topToolBar = findViewById(R.id.toolbar);
		setSupportActionBar(topToolBar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(R.string.app_name);
		}

		if (!BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
			// We apply the insets to the scrim views.
			applyStatusBarTopScrim(findViewById(R.id.cdl_status_bar_scrim));
			applyBottomScrimWithCustomBackground(findViewById(R.id.cdl_gesture_bar_scrim), R.attr.appBackgroundColor);
			applySideScrimsWithCustomBackground(findViewById(R.id.ma_left_scrim),
					findViewById(R.id.ma_right_scrim), R.attr.appBackgroundColor);
		}

		String termsUrl, privacyUrl, noticesUrl;

		if(LanvodexApplication.getInstance().isBusinessUser()){
			termsUrl = getString(R.string.term_use_url_biz);
			privacyUrl = getString(R.string.privacy_policy_url_biz);
			noticesUrl = getString(R.string.notices_url_biz);
		}else{
			termsUrl = getString(R.string.term_use_url);
			privacyUrl = getString(R.string.privacy_policy_url);
			noticesUrl = getString(R.string.notices_url);
		}

		Bundle termsUrlBundle = new Bundle();
		termsUrlBundle.putString("url", termsUrl);

		Bundle privacyUrlBundle = new Bundle();
		privacyUrlBundle.putString("url", privacyUrl);

		Bundle noticesUrlBundle = new Bundle();
		noticesUrlBundle.putString("url", noticesUrl);

		addTab(R.string.term_use_tab, WebViewFragment.class, termsUrlBundle);
		addTab(R.string.privacy_policy_tab, WebViewFragment.class, privacyUrlBundle);
		addTab(R.string.notices_tab, WebViewFragment.class, noticesUrlBundle);

		// Runs after all three addTab calls so each index above already refers to a tab.
		setCurrentTab(defaultTab);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up/home closes the screen and records a "/main_menu" event marked From=menu_button.
		if (item.getItemId() == android.R.id.home) {
			finish();

			JSONObject props = new JSONObject();
			try {
				props.put("From", "menu_button");
			}catch(JSONException ex){}
			LanvodexApplication.getInstance().trackMixPanelEvent("/main_menu", props);
		}

		// Returns true for every item, so none reaches the base class handling.
		return true;
	}
}
