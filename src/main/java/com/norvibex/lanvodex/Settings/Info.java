/*
 * Shows the app info screen: a version line and two rows that open LegalNotices on its terms tab
 * or its privacy tab. When isLesserThanVanillaIceCream is true, the theme's action bar is set up
 * through setupActionBar. Otherwise the layout's own Toolbar becomes the action bar, and scrim
 * views are styled around the content. Leaving the screen sends a main-menu analytics event,
 * tagged by whether the toolbar Up button or back navigation was used. mainMenuEventFired links
 * the Up button handler to onPause so the two paths coordinate.
 */
package com.norvibex.lanvodex.Settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.PredictiveBackController;
import com.norvibex.lanvodex.LanvodexActivity;
import com.norvibex.lanvodex.login.LegalNotices;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Info extends LanvodexActivity {
    /**
     * Uses the same check as onCreate, so the theme supplies an action bar exactly when the
     * setupActionBar branch is taken.
     */
    @Override
    protected boolean shouldIncludeActionBarInTheme() {
        return BuildConfigUtil.Companion.isLesserThanVanillaIceCream();
    }

	/**
	 * Passed to shouldRunExitSideEffect and set to true whenever either main-menu event is sent.
	 */
	private boolean mainMenuEventFired;
	private PredictiveBackController predictiveBack;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings_info);

		if (BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
		    setupActionBar(getInfoToolBarString());
        } else {
            // find the scrim views and apply the scrim helpers directly
            android.view.View cdlTopScrim = findViewById(R.id.cdl_status_bar_scrim);
            applyStatusBarTopScrim(cdlTopScrim);
	       applyBottomScrimWithCustomBackground(
                   findViewById(R.id.cdl_gesture_bar_scrim),
                   R.attr.appBackgroundColor
            );
            applySideScrimsWithCustomBackground(
                   findViewById(R.id.ma_left_scrim),
                   findViewById(R.id.ma_right_scrim),
                    R.attr.appBackgroundColor);

            // bind the layout's Toolbar as the action bar and set its title
            final Toolbar infoToolbar = findViewById(R.id.toolbar);
            setSupportActionBar(infoToolbar);
            ActionBar supportActionBar = getSupportActionBar();
            // getSupportActionBar can return null, so the title and Up settings are applied only
            // when a bar exists.
            if(supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                supportActionBar.setDisplayShowTitleEnabled(true);
                supportActionBar.setTitle(getInfoToolBarString());
            }
        }
		((TextView) findViewById(R.id.st_version))
			.setText("Lanvodex v5.3.12.23230 Version Code : 1302205554");

		RelativeLayout termsRelativeLaout = ((RelativeLayout) findViewById(R.id.st_termsRelativeLayout));
		termsRelativeLaout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Info.this, LegalNotices.class);
				// The tab index extra is the only difference between the two rows; both start the
				// same activity.
				intent.putExtra("tab" , LegalNotices.TERMS_TAB_INDEX);
				startActivity(intent);
			}
		});

		RelativeLayout legalRelativeLaout = ((RelativeLayout) findViewById(R.id.st_legalRelativeLayout));
		legalRelativeLaout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Info.this, LegalNotices.class);
				intent.putExtra("tab" , LegalNotices.PRIVACY_TAB_INDEX);
				startActivity(intent);
			}
		});

		setupPredictiveBackHandling();
	}

	private void setupPredictiveBackHandling() {
		// The controller is attached with an empty callback and interception switched off, and the
		// back-navigation event is sent from onPause instead.
		predictiveBack = PredictiveBackController.attach(this, getOnBackPressedDispatcher(), () -> {
		});
		predictiveBack.setIntercepting(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Finishing and configuration-change state go to the controller, which decides whether
		// this pause counts as leaving the screen. When it does, the flag is set before the event
		// is sent, as the Up button path does.
		if (PredictiveBackController.shouldRunExitSideEffect(isFinishing(), isChangingConfigurations(), /*isRedirectingToActivities=*/ false, mainMenuEventFired)) {
			mainMenuEventFired = true;
			sendBackButtonMainMenuMixpanelEvent();
		}
	}

	/**
	 * Returns a string resource id, not text; Pro users get the infobiz title.
	 */
	private int getInfoToolBarString() {
		if (LanvodexApplication.getInstance().isLanvodexPro()) {
			return R.string.infobiz;
		}

		return R.string.info;
	}

    static String getGitBranchInfo() {
		return String.format(Locale.US, "Git branchname: %s\nGit commit hash: %s", "", "");
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
         // Every item returns true, including ids other than home, so no selection falls through
         // to the superclass handling.
         switch (item.getItemId()) {
		    case android.R.id.home:
			// Mark the event as sent so onPause() skips the back-button event.
			mainMenuEventFired = true;
			// finish() only schedules the exit, so the event sent after it still runs within this
			// call.
			this.finish();
			sendMainMenuMixpanelEvent();
			return true;
		}

	return true;
    }

	// Tracks the main menu event for the toolbar home button.
	public static void sendMainMenuMixpanelEvent() {
		JSONObject properties = new JSONObject();
		try { properties.put("From", "walky_button"); } catch (JSONException e) { /* ignored */ }
		LanvodexApplication.getInstance().trackMixPanelEvent("/main_menu", properties);
	}

	// Tracks the main menu event when the screen is left by back navigation; called from onPause().
	public static void sendBackButtonMainMenuMixpanelEvent() {
		JSONObject properties = new JSONObject();
		try { properties.put("From", "back_button"); } catch (JSONException e) { /* ignored */ }
		LanvodexApplication.getInstance().trackMixPanelEvent("/main_menu", properties);
	}

}
