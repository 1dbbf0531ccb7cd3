/*
 * Debug settings screen for choosing the server host, opening the feedback screen and switching
 * two stored flags. The host can be typed and saved, or set from the stage or prod preset, and
 * every route ends in setNewHostname, which stores it, hands it to SessionManager and closes the
 * screen. The UI needs the preferences cache, so when it is still null at creation a background
 * task polls every 100 ms and then builds the UI on the UI thread. Both switches write to the same
 * cache.
 */
package com.norvibex.lanvodex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Notification.LocalNotificationManager;
import com.norvibex.lanvodex.Preferences.Preferences;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.Settings.FeedbackActivity;
import com.norvibex.lanvodex.System.LanvodexApplication;

public class LanvodexPreferenceActivity extends LanvodexActivity
{
    /**
     * Preset hosts: the stage and prod buttons put one into the edit box and apply it at once.
     */
    private final String mStageServerHost = "stage-host.example";
    private final String mProdServerHost = "prod-host.example";
    /**
     * Null until the application's preferences exist; initializeUI and every listener read it, so
     * it must be set before initializeUI runs.
     */
    private PreferencesCache prefs;
    private EditText hostEdit;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set before setContentView so the layout is inflated with this theme; the resulting theme
        // is kept in the inherited lanvodexTheme field.
        setTheme(R.style.Theme_Lanvodex_NUX_Login);
        lanvodexTheme = getTheme();
        setContentView(R.layout.login_preferences_debug);

        // Can be null here; in that case the UI is built later, once the value appears.
        prefs = LanvodexApplication.getInstance().getPreferences();
        if (prefs == null)
        {
            // Wait in the background until preferences are available, then build the UI
            LanvodexPreferenceActivity currentActivity = this;
            LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(() -> {
                // There is no timeout: the loop ends only when preferences appear or the thread is
                // interrupted.
                while (LanvodexApplication.getInstance().getPreferences() == null)
                {
                    try
                    {
                        Thread.sleep(100);

                    } catch (InterruptedException e)
                    {
                        // Restores the interrupt flag and gives up, so the UI is never built on
                        // this path.
                        Thread.currentThread().interrupt();
                        return;
                    }

                }
                // Views may only be touched on the UI thread, so the field assignment and
                // initializeUI are posted there.
                LanvodexApplication.getInstance().runOnUiThread(() -> {
                    currentActivity.prefs = LanvodexApplication.getInstance().getPreferences();
                    currentActivity.initializeUI();
                });
            });
        }
        else
        {
            initializeUI();
        }
    }

    private void initializeUI()
    {
        // Starts from the stored "lanvodex_host_name", or Preferences.DEFAULT_HOSTNAME when none
        // is stored.
        hostEdit = (EditText) findViewById(R.id.lpd_hostname_edit);
        hostEdit.setText(prefs.read("lanvodex_host_name", Preferences.DEFAULT_HOSTNAME));
        Button saveButton = (Button) findViewById(R.id.lpd_save_btn);
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Whatever is typed is saved as is, with no check; an empty box stores an empty
                // string.
                String hostname = hostEdit.getText().toString();
                setNewHostname(hostname);
            }
        });

        Button stageButton = (Button) findViewById(R.id.lpd_stage_btn);
        stageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The box is updated as well, though the screen closes right after in
                // setNewHostname.
                hostEdit.setText(mStageServerHost);
                setNewHostname(mStageServerHost);
            }
        });

        Button prodButton = (Button) findViewById(R.id.lpd_prod_btn);
        prodButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hostEdit.setText(mProdServerHost);
                setNewHostname(mProdServerHost);
            }
        });
        
        Button debugButton = (Button) findViewById(R.id.debug_log_btn);
        debugButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(LanvodexPreferenceActivity.this, FeedbackActivity.class);
                startActivity(intent);
                // Finishing here keeps Back on the feedback screen from returning to this one.
                finish();
            }
        });

        SwitchCompat notifcation_toggle = (SwitchCompat) findViewById(R.id.st_inAppMessageToggle);
        // Reads true when the key has never been written.
        notifcation_toggle.setChecked(prefs.readBoolean("notif_display_inapp", true));
        notifcation_toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
                prefs.writeBoolean("notif_display_inapp", isChecked);
                // Besides being stored, the choice is applied to LocalNotificationManager at once.
                LocalNotificationManager.getInstance().displayInAppNotification(isChecked);
            }
        });

        SwitchCompat voxAnimationToggle = (SwitchCompat) findViewById(R.id.st_voxAnimationToggle);
        voxAnimationToggle.setChecked(prefs.readBoolean("vox_animation_check", true));
        voxAnimationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
                // Only stored; nothing else on this screen uses it.
                prefs.writeBoolean("vox_animation_check", isChecked);
            }
        });
    }
    
    /**
     * Order is store, then apply to SessionManager, then close; the stored value is what the host
     * box shows next time.
     */
    private void setNewHostname(String host)
    {
        prefs.write("lanvodex_host_name", host);
        SessionManager.getInstance().setHostname(host);
        finish();
    }
    
}
