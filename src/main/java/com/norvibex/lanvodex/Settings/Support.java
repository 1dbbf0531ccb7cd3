/*
 * Shows the support screen. Its help row opens a web page and its feedback row opens
 * FeedbackActivity. For business users the rating and social rows are hidden along with their
 * dividers; for everyone else those rows get click handlers that open outside links. On OS levels
 * at or above the version check, the layout's Toolbar replaces the action bar and the edge scrims
 * are applied here and again after each configuration change. A predictive-back controller is
 * attached, and the mainMenuEventFired flag is shared between the up button and onPause so leaving
 * for the main menu is tracked through one path.
 */
package com.norvibex.lanvodex.Settings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager;
import com.norvibex.lanvodex.Utils.PredictiveBackController;
import com.norvibex.lanvodex.LanvodexActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class Support extends LanvodexActivity {

    /**
     * Set to true by the up-button handler before it finishes, and by onPause when it sends the
     * exit event; onPause passes it to shouldRunExitSideEffect as the already-fired state.
     */
    private boolean mainMenuEventFired = false;
    private PredictiveBackController predictiveBack;

    @Override
    protected boolean shouldIncludeActionBarInTheme() {
        // Below this OS level the theme keeps its own action bar and onCreate calls
        // setupActionBar; at or above it the theme drops the bar and onCreate installs the
        // layout's Toolbar, so this check and the branch in onCreate must stay in step.
        return BuildConfigUtil.Companion.isLesserThanVanillaIceCream();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // The scrims are applied again after a rotation or resize so they match the new window;
        // these are the same three calls as in onCreate's newer-OS branch.
        super.onConfigurationChanged(newConfig);
        applyStatusBarTopScrim(findViewById(R.id.cdl_status_bar_scrim));
        applyBottomScrimWithCustomBackground(findViewById(R.id.cdl_gesture_bar_scrim), R.attr.appBackgroundColor);
        applySideScrimsWithCustomBackground(findViewById(R.id.ma_left_scrim), findViewById(R.id.ma_right_scrim), R.attr.appBackgroundColor);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_support);

        // Older OS levels get the theme action bar with the support title; newer ones get scrims
        // plus the layout Toolbar set as the support action bar.
        if (BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
            setupActionBar(R.string.support);
        } else {
            applyStatusBarTopScrim(findViewById(R.id.cdl_status_bar_scrim));
            applyBottomScrimWithCustomBackground(findViewById(R.id.cdl_gesture_bar_scrim), R.attr.appBackgroundColor);
            applySideScrimsWithCustomBackground(findViewById(R.id.ma_left_scrim), findViewById(R.id.ma_right_scrim), R.attr.appBackgroundColor);
            //Find the toolbar view inside the activity layout
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            //Set the toolbar to replace the action bar
            setSupportActionBar(toolbar);
            // getSupportActionBar can return null, so the up arrow and title are set only when a
            // bar exists.
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setDisplayShowTitleEnabled(true);
                ab.setTitle(R.string.support);
            }
        }
        // Runs after setContentView and the action bar setup, so the controller attaches to a
        // fully built activity.
        setupPredictiveBackHandling();
		
		// The row container is passed to removeMenuItemDivider so that the divider beside each
		// hidden row is removed with it.
		ViewGroup linearLayout = (ViewGroup) findViewById(R.id.st_linearLayout);
		
		RelativeLayout haveUsed = (RelativeLayout) findViewById(R.id.st_helpRelativeLayout);
		haveUsed.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The help address comes from a string resource and is opened with a generic
				// ACTION_VIEW intent.
				String url = getString(R.string.help_url);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			}
		});
		
		RelativeLayout feedback = (RelativeLayout) findViewById(R.id.st_feedbackRelativeLayout);
		feedback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Support.this, FeedbackActivity.class);
				startActivity(i);
			}
		});
		
		RelativeLayout rateLanvodex = (RelativeLayout) findViewById(R.id.st_rateGooglePlayRelativeLayout);
		RelativeLayout like = (RelativeLayout) findViewById(R.id.st_likeFacebookRelativeLayout);
		RelativeLayout follow = (RelativeLayout) findViewById(R.id.st_followTwitterRelativeLayout);
		
		/*
		 * For Business User we need to hide Rate the App, Like us on Facebook and Follow us on Twitter
		 */
		if (LanvodexApplication.getInstance().isBusinessUser()) {
			rateLanvodex.setVisibility(View.GONE);
			// Each hidden row is set to GONE first and then has its neighbouring divider removed
			// from linearLayout. The same two steps repeat for the like and follow rows.
			AccountSettings.removeMenuItemDivider(linearLayout, rateLanvodex);
			
			like.setVisibility(View.GONE);
			AccountSettings.removeMenuItemDivider(linearLayout, like);
			
			follow.setVisibility(View.GONE);
			AccountSettings.removeMenuItemDivider(linearLayout, follow);
			
		} else {
		
			//go to google play to rate Lanvodex if clicked
			rateLanvodex.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Uri uri = Uri.parse("market://details?id=" + getPackageName());
					Intent goToGooglePlay = new Intent(Intent.ACTION_VIEW, uri);
					try {
						startActivity(goToGooglePlay);
					}
					catch (ActivityNotFoundException e) {
						Toast.makeText(Support.this, "Couldn't launch Google Play, " +
								"you can rate us directly from Google Play instead.", 
								Toast.LENGTH_LONG).show();
					}
				}
			});
			
			//go to Lanvodex Facebook if clicked
			like.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String url = getString(R.string.facebook_url);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
				}
			});
			
			//go to Lanvodex Twitter if clicked
			follow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String url = getString(R.string.twitter_url);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
				}
			});
		
		}
		
	}


    /**
     * Reads the remote flag for the "predictive_back_simple_screens" key. It then attaches a
     * controller with a no-op callback and turns interception off, so this screen registers no
     * custom back animation work of its own.
     */
    private void setupPredictiveBackHandling() {
        boolean predictiveBackEnabled = FirebaseRemoteConfigManager.isPredictiveBackEnabled(
                "predictive_back_simple_screens");

        predictiveBack = PredictiveBackController.attach(
                this,
                getOnBackPressedDispatcher(),
                predictiveBackEnabled,
                () -> {}
        );
        predictiveBack.setIntercepting(false);
    }

    @Override
	protected void onPause() {
		super.onPause();
        // The arguments are whether the activity is finishing, whether it is only changing
        // configuration, a fixed false, and the already-fired flag. When the call returns true,
        // the flag is set before the event is sent.
        if (PredictiveBackController.shouldRunExitSideEffect(
                isFinishing(),
                isChangingConfigurations(),
                false,
                mainMenuEventFired
        )) {
			mainMenuEventFired = true;
			Info.sendBackButtonMainMenuMixpanelEvent();
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The flag is set before finish(), so the onPause that follows passes an
                // already-fired state to shouldRunExitSideEffect.
                mainMenuEventFired = true;
                finish();
                JSONObject jo = new JSONObject();
                try {
                    // If put throws, the empty catch swallows it and the event is still tracked,
                    // possibly without the "From" property.
                    jo.put("From", "walky_button");
                }
                catch (JSONException je) { }
                LanvodexApplication.getInstance().trackMixPanelEvent("/main_menu", jo);
                break;
        }
        // Returns true for every item id, including ids the switch does not match, so no selection
        // falls through to the superclass.
        return true;
    }
}
