/*
 * Runs the notification settings screen. onCreate reads the stored values from the preferences
 * cache, fills in the toggles and descriptions, and attaches listeners that write each change back
 * to the cache and, for most settings, to the LocalNotificationManager singleton. The notification
 * mode is picked in a single-choice dialog and stored as three booleans (notif_enabled,
 * exnotif_enabled, silnotif_enabled), which setLocalBroadcastForNotification always writes
 * together. The ringtone comes from the system picker and is handled in onActivityResult. The LED
 * colour comes from a list built on two parallel arrays and is shown by setLEDColourText.
 */
package com.norvibex.lanvodex.Settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import android.view.MenuItem;
import com.norvibex.lanvodex.billing.PrePurchase;
import com.norvibex.lanvodex.contacts.ContactsController;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Preferences.FeatureManager;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Notification.LocalNotificationManager;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.LanvodexActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class Notifications extends LanvodexActivity{

    /**
     * onActivityResult compares against this code to recognise the result coming back from the
     * ringtone picker launched in chooseNotificationTone.
     */
    private static final int    REQUEST_CODE_CHOOSE_RINGTONE = 0x05;        //----request code identifier for the ringtone picker

    /**
     * Text under the notification-mode row; updated after each mode change so it matches what
     * setLocalBroadcastForNotification stored.
     */
    private TextView notificationDesc;
    /**
     * Shows the picked ringtone's title, or the default description once the stored tone is
     * cleared.
     */
    private TextView ringtoneDesc;
    private CompoundButton inAppNotificationToggle;
    private CompoundButton sysnotifPplToggle;
    private CompoundButton sysnotifGrowthToggle;
    private CompoundButton inAppChirpToggle;
    /**
     * Enabled only while notification_enabled is true; setLocalBroadcastForNotification keeps this
     * in step when the mode changes.
     */
    private CheckBox        vibrateCB;
    /**
     * Colour codes matched by index with itemsColorStr: the stored value at index i is labelled by
     * itemsColorStr[i]. The last entry is empty, and setLEDColourText shows that as "no LED".
     */
    private final String[]          itemsColor = { "FFAA00", "FFFFFF", "FF0000", "00FF00", "0000FF", "00FFFF", "FF00FF", "FFFF00", ""};
    /**
     * Built in onCreate because getString needs the activity. It must keep the same length and
     * order as itemsColor.
     */
    private CharSequence[]          itemsColorStr;
    /**
     * Obtained from the application singleton when the activity is constructed, so it is ready
     * before onCreate runs.
     */
    final PreferencesCache          prefs = LanvodexApplication.getInstance().getPreferences();
    /**
     * Asked only when extreme notifications are chosen, to decide between the purchase screen and
     * the confirmation dialog.
     */
    private FeatureManager featMngr  = LanvodexApplication.getInstance().getFeatureManager();



    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_notifications);
        setupActionBar(R.string.notifications_settings);

        // Nine labels in the same order as itemsColor. Index 8, clear_Led, pairs with the empty
        // colour string.
        itemsColorStr = new CharSequence[] { getString(R.string.orange), getString(R.string.white),getString(R.string.red),
                                             getString(R.string.green),getString(R.string.blue), getString(R.string.cyan),
                                             getString(R.string.magenta), getString(R.string.yellow), getString(R.string.clear_Led)};

        // Called before any of the reads below that fill the screen.
        prefs.readCategory("cat_settings", "sub_cat_notifications");

        RelativeLayout notificationLayout = (RelativeLayout)findViewById(R.id.st_notificationsRelativeLayout);
        notificationDesc = (TextView)findViewById(R.id.st_notificationsDesc);
        int         descId;
        // Precedence: if notifications are disabled the row shows off; otherwise extreme wins over
        // silent, and silent wins over on. For example, enabled=true, extreme=true, silent=true
        // shows the extreme status.
        if (prefs.readBoolean("notif_enabled", true))
        {
            if (prefs.readBoolean("exnotif_enabled", false))
            {
                descId = R.string.notification_status_xtr;
            }
            else if (prefs.readBoolean("silnotif_enabled", false))
            {
                descId = R.string.notification_status_sil;
            }
            else
            {
                descId = R.string.notification_status_on;
            }
        }
        else
        {
            descId = R.string.notification_status_off;
        }
        notificationDesc.setText(descId);
        notificationLayout.setOnClickListener(notificationOnclickListener);

        RelativeLayout sysnotifPplLayout = (RelativeLayout)findViewById(R.id.st_sysnotifPplRelativeLayout);
        // A click on the row only flips the toggle. The toggle's change listener then does the
        // saving, so both the row and the toggle save the same way.
        sysnotifPplLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sysnotifPplToggle.setChecked(!sysnotifPplToggle.isChecked());
            }
        });
        // The row listener above reads this field only when clicked. By then onCreate has finished
        // and the field is set.
        sysnotifPplToggle = (CompoundButton)findViewById(R.id.st_sysnotifPplToggle);
        // The initial state is set before the change listener is attached, so loading the screen
        // causes no write and no contact-settings call.
        sysnotifPplToggle.setChecked(prefs.readBoolean("sysnotif_people_enabled", true));
        sysnotifPplToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.writeBoolean("sysnotif_people_enabled", isChecked);
                // Mirrors the choice to the contacts controller for the signed-in user, picking
                // the ON or OFF action constant from the new checked state.
                ContactsController.getInstance().modifyContactSettings(SessionManager.getInstance().getUserId(), isChecked ? ContactsController.CONTACT_ACTION_PEOPLE_NOTIFICATIONS_ON : ContactsController.CONTACT_ACTION_PEOPLE_NOTIFICATIONS_OFF);
            }
        });

        RelativeLayout sysnotifGrowthLayout = (RelativeLayout)findViewById(R.id.st_sysnotifGrowthRelativeLayout);
        sysnotifGrowthLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sysnotifGrowthToggle.setChecked(!sysnotifGrowthToggle.isChecked());
            }
        });
        sysnotifGrowthToggle = (CompoundButton)findViewById(R.id.st_sysnotifGrowthToggle);
        sysnotifGrowthToggle.setChecked(prefs.readBoolean("sysnotif_growth_enabled", true));
        sysnotifGrowthToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.writeBoolean("sysnotif_growth_enabled", isChecked);
                // Same pattern as the people toggle, using the growth-notification action
                // constants.
                ContactsController.getInstance().modifyContactSettings(SessionManager.getInstance().getUserId(), isChecked ? ContactsController.CONTACT_ACTION_GROWTH_NOTIFICATIONS_ON : ContactsController.CONTACT_ACTION_GROWTH_NOTIFICATIONS_OFF);
            }
        });

        RelativeLayout audioQualityLayout = (RelativeLayout)findViewById(R.id.st_audioQualityRelativeLayout);
        View audioQualityDivider = findViewById(R.id.st_audioQualityDivider);
        // The audio-quality entry and its divider are shown and clickable only in debug builds; in
        // other builds both are removed from the layout.
        if(LanvodexApplication.getInstance().isDebugBuild()) {
            audioQualityLayout.setVisibility(View.VISIBLE);
            audioQualityDivider.setVisibility(View.VISIBLE);
            audioQualityLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent audioQualityIntent = new Intent(Notifications.this, AudioQualitySettings.class);
                    startActivity(audioQualityIntent);
                }
            });
        } else {
            audioQualityLayout.setVisibility(View.GONE);
            audioQualityDivider.setVisibility(View.GONE);
        }

        ringtoneDesc = (TextView)findViewById(R.id.st_ringtoneDesc);
        // An empty default means no tone is saved. If the URI does not resolve to a ringtone, the
        // layout's default description stays.
        String uriStr = prefs.read("notif_ringtone", "");
        if (uriStr != null &&uriStr.length() > 0)
        {
            Uri     uri = Uri.parse(uriStr);
            Ringtone    chosentone = RingtoneManager.getRingtone(this,  uri);
            if (chosentone != null)
            {
                ringtoneDesc.setText(chosentone.getTitle(this));
            }
        }
        RelativeLayout newMessageAlert = (RelativeLayout)findViewById(R.id.st_newMessageAlert);
        newMessageAlert.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                inAppNotificationToggle.setChecked(!inAppNotificationToggle.isChecked());
            }
        });
        inAppNotificationToggle = (CompoundButton)findViewById(R.id.st_newMessageToggle);
        inAppNotificationToggle.setChecked(prefs.readBoolean("notif_inapp", true));
        inAppNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved and also pushed to the notification manager, so the change applies without
                // reading preferences again.
                prefs.writeBoolean("notif_inapp", isChecked);
                LocalNotificationManager.getInstance().setInAppNotification(isChecked);
            }
        });
        RelativeLayout recordingChirpAlert = (RelativeLayout)findViewById(R.id.st_recordingChirpLayout);
        recordingChirpAlert.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                inAppChirpToggle.setChecked(!inAppChirpToggle.isChecked());
            }
        });
        inAppChirpToggle = (CompoundButton)findViewById(R.id.st_recordingChirpToggle);
        inAppChirpToggle.setChecked(prefs.readBoolean("recording_chirp", true));
        inAppChirpToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This toggle only writes the preference; it does not notify the notification
                // manager.
                prefs.writeBoolean("recording_chirp", isChecked);
            }
        });
        RelativeLayout vibrateLayout = (RelativeLayout)findViewById(R.id.st_vibrateRelativeLayout);
        vibrateLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The row is ignored while the checkbox is disabled, so vibrate cannot change
                // while notifications are off.
                if (vibrateCB.isEnabled()) {
                    vibrateCB.setChecked(!vibrateCB.isChecked());
                }
            }
        });
        vibrateCB = (CheckBox)findViewById(R.id.st_vibrateCheckBox);
        vibrateCB.setChecked(prefs.readBoolean("notif_vibrate", true));
        // Enabled state follows notif_enabled, the same flag setLocalBroadcastForNotification
        // later applies.
        vibrateCB.setEnabled(prefs.readBoolean("notif_enabled", true));
        vibrateCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.writeBoolean("notif_vibrate", isChecked);
                LocalNotificationManager.getInstance().setVibrateEnabled(isChecked);
            }
        });
        RelativeLayout ringtoneLayout = (RelativeLayout)findViewById(R.id.st_ringtoneRelativeLayout);
        ringtoneLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                chooseNotificationTone();
            }
        });
        RelativeLayout ledLayout = (RelativeLayout)findViewById(R.id.st_ledRelativeLayout);
        ledLayout.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                chooseLEDColor();
            }
        });
        // The LED label is read from the notification manager, not from the preferences cache.
        setLEDColourText();
    }
    /**
     * A field initialised when the activity is constructed and attached to the notification-mode
     * row in onCreate.
     */
    View.OnClickListener        notificationOnclickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            AlertDialog.Builder     dlgBuilder = new AlertDialog.Builder(Notifications.this);
            int                     selection;
            // Maps the stored flags to a dialog position with the same precedence as onCreate: 0
            // off, 1 silent, 2 normal, 3 extreme. For example, enabled with silent set and extreme
            // unset gives 1.
            if (prefs.readBoolean("notif_enabled", true))
            {
                if (prefs.readBoolean("exnotif_enabled", false))
                {
                    selection = 3;
                }
                else if (prefs.readBoolean("silnotif_enabled", false))
                {
                    selection = 1;
                }
                else {
                    selection = 2;
                }
            }
            else
            {
                selection = 0;
            }
            NotificationsDialogAdapter      notifAdapter = new NotificationsDialogAdapter(Notifications.this);
            notifAdapter.setSelected(selection);
            dlgBuilder.setTitle(R.string.notifications)
                    .setSingleChoiceItems(notifAdapter, selection, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Extreme mode either opens the purchase screen, saving nothing, when
                            // the feature is unavailable, or asks for confirmation first.
                            if (which == 3)
                            {
                                if(!featMngr.isExtremeNotificationsAvailable()) {
                                    Intent upgrade_intent = new Intent(Notifications.this,PrePurchase.class);
                                    // Extras tell the purchase screen where it was opened from and
                                    // which slide to start on, using the extreme-notification
                                    // slide's event name and ordinal.
                                    upgrade_intent.putExtra( "from", "settings");
                                    upgrade_intent.putExtra( "feature", PrePurchase.PURCHASE_SLIDES.PURCHASE_EXNOTIF.strMPEvent);
                                    upgrade_intent.putExtra("start_page", PrePurchase.PURCHASE_SLIDES.PURCHASE_EXNOTIF.ordinal());
                                    startActivity(upgrade_intent);
                                } else {
                                    new AlertDialog.Builder(Notifications.this)
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .setTitle(R.string.chat_notifications)
                                            .setMessage(R.string.extreme_notifications_popup_prompt)
                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Saves only after OK. Extreme on clears silent, so
                                                    // the two flags are never both set by this screen.
                                                    setLocalBroadcastForNotification(true, true, false);
                                                    notificationDesc.setText(R.string.notification_status_xtr);
                                                }
                                            })
                                            .setNegativeButton(R.string.cancel, null)
                                            .show();
                                }
                            }
                            else if (which == 2 || which == 1)
                            {
                                // Normal and silent apply at once without confirmation. They
                                // differ only in the silent flag.
                                if (which == 1) {
                                    //Silent Notifications
                                    setLocalBroadcastForNotification(true, false, true);
                                    notificationDesc.setText(R.string.notification_status_sil);
                                } else {
                                    //Normal Notifications
                                    setLocalBroadcastForNotification(true, false, false);
                                    notificationDesc.setText(R.string.notification_status_on);
                                }
                            }
                            else
                            {
                                // Turning notifications off needs confirmation. Cancel leaves all
                                // three flags and the description unchanged.
                                new AlertDialog.Builder(Notifications.this)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setTitle(R.string.chat_notifications)
                                        .setMessage(R.string.no_notifications_popup_prompt)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                setLocalBroadcastForNotification(false, false, false);
                                                notificationDesc.setText(R.string.notification_status_off);
                                            }
                                        })
                                        .setNegativeButton(R.string.cancel, null)
                                        .show();
                            }
                            // The chooser closes straight away in every case. Any confirmation
                            // dialog is a separate window, so it stays open.
                            dialog.dismiss();
                        }
                    });
            dlgBuilder.show();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Other request codes and cancelled picks are ignored, so the intent is only used on a
        // successful picker result.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_CHOOSE_RINGTONE)
        {
            Uri     uri = (Uri) intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            Ringtone    chosentone = uri != null ? RingtoneManager.getRingtone(this, uri) : null;
            String chosenRingtone = chosentone != null ? chosentone.getTitle(this) : null;
            // The tone is cleared back to empty when the pick has no URI, resolves to no ringtone,
            // or has a title containing "Lanvodex". In that case the preference, the manager and
            // the description are all reset.
            if (chosentone != null && !chosenRingtone.contains("Lanvodex") )
            {
                ringtoneDesc.setText(chosentone.getTitle(this));
                // The URI string is stored, not the title; onCreate later resolves it again to
                // show the title.
                chosenRingtone = uri.toString();
                prefs.write("notif_ringtone", chosenRingtone);
                LocalNotificationManager.getInstance().setSoundUri(chosenRingtone);
            }
            else
            {
                prefs.write("notif_ringtone", "");
                LocalNotificationManager.getInstance().setSoundUri("");
                ringtoneDesc.setText(getString(R.string.ringtone_desc));
            }
        }
    }

    private void chooseNotificationTone()
    {
        // When nothing is stored, the picker opens with the system default notification sound
        // preselected.
        String          currentTone = this.prefs.read("notif_ringtone", android.provider.Settings.System.DEFAULT_NOTIFICATION_URI.toString());

        //--create and show the ringtone picker dialog
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
        // The picker offers a "default" entry but no "silent" entry.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, Boolean.TRUE);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, Boolean.FALSE);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(currentTone));
        // The result arrives in onActivityResult under REQUEST_CODE_CHOOSE_RINGTONE.
        startActivityForResult(intent, REQUEST_CODE_CHOOSE_RINGTONE);                           //----catch it in onActivityResult when user selects a ringtone
    }

    @Override
    public void onBackPressed() {
        // Logs an analytics event marking a back-button exit before closing the screen.
        JSONObject propertiesJSON = new JSONObject();
        try {
            propertiesJSON.put("From", "back_button");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LanvodexApplication.getInstance().trackMixPanelEvent("/main_menu", propertiesJSON);

        this.finish();
    }
    private void chooseLEDColor()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.pick_color);
        // The clicked position indexes both arrays, so the saved code and the toast label always
        // come from the same entry.
        builder.setItems(itemsColorStr, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                String      selected = itemsColor[item];
                // Saved to preferences and to the manager; the label is then refreshed from the
                // manager's value.
                prefs.write("notif_led_color", selected);
                LocalNotificationManager.getInstance().setLedColor(selected);
                // Picking the clear entry saves an empty string and shows no toast.
                if(!TextUtils.isEmpty(selected))
                {
                    Toast.makeText(Notifications.this, getString(R.string.set_led_color)+" "+itemsColorStr[item], Toast.LENGTH_SHORT).show();
                }
                setLEDColourText();
            }
        });
        AlertDialog alert = builder.create();
        // Skips showing the dialog if the activity is already finishing.
        if ((this.isFinishing() == false))
        {
            alert.show();
        }
    }
    private void setLEDColourText()
    {
        TextView        ledText = (TextView)findViewById(R.id.st_notificationsLED);
        String          led = LocalNotificationManager.getInstance().getLedColor();
        // Counts the entries before the match. For example, "00FF00" gives 3, labelled green. A
        // value not in itemsColor runs to 9, and the modulo below wraps it to 0, the orange label.
        int             ndx = 0;

        if(!TextUtils.isEmpty(led))
        {
            for (String i: itemsColor)
            {
                if (i.equals(led))
                {
                    break;
                }
                ndx++;
            }
            ndx %= itemsColorStr.length;
            ledText.setText(getString(R.string.led)+": "+itemsColorStr[ndx]);
        }
        else
        {
            // An empty or null colour from the manager shows the no-LED text.
            ledText.setText(getString(R.string.no_led));
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The home (up) button closes the screen and logs the same event as back, with a different
        // "From" value. Every menu item is reported as handled.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            JSONObject propertiesJSON = new JSONObject();
            try {
                propertiesJSON.put("From", "walky_button");
            } catch (JSONException e) {
            }
            LanvodexApplication.getInstance().trackMixPanelEvent("/main_menu", propertiesJSON);
        }
        return true;
    }
    /**
     * Single place where the notification mode is applied. It writes all three flags, mirrors them
     * to the manager, enables or disables vibrate, and logs the change.
     */
    private void setLocalBroadcastForNotification(boolean notifEnabled, boolean xtrEnabled, boolean silEnabled)
    {
        LocalNotificationManager        mgr = LocalNotificationManager.getInstance();

        prefs.writeBoolean("notif_enabled", notifEnabled);
        prefs.writeBoolean("exnotif_enabled", xtrEnabled);
        prefs.writeBoolean("silnotif_enabled", silEnabled);

        mgr.setNotificationEnabled(notifEnabled);
        mgr.setXtrNotificationEnabled(xtrEnabled);
        mgr.setSilNotificationEnabled(silEnabled);
        // Keeps the vibrate checkbox enabled only while notifications are on, matching the check
        // in onCreate.
        vibrateCB.setEnabled(notifEnabled);
        JSONObject propertiesJSON = new JSONObject();
        try {
            // Silent mode is logged as "on", since only the extreme and enabled flags are checked.
            // For example, (true, false, true) logs "on".
            if (xtrEnabled) {
                propertiesJSON.put("notification_changed", "extreme");
            } else if (notifEnabled) {
                propertiesJSON.put("notification_changed", "on");
            } else {
                propertiesJSON.put("notification_changed", "off");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LanvodexApplication.getInstance().trackMixPanelEvent("/audio_and_notifications", propertiesJSON);
    }
}
