/*
 * Runs the settings screen, backed by the application's shared preferences. onCreate picks the
 * debug or normal layout, loads each checkbox from a preference key with a default, and gives each
 * listener the preferences; debug builds also get contact sync, audio, prefetch and per-logger
 * level controls. The ringtone picker is started with request code 5, and onActivityResult stores
 * its answer under "notif_ringtone", which pickRingtone reads back as the preselected tone. The
 * contact sync checkbox has no listener; onDestroy applies it to the system sync setting.
 * startLogout shows a blocking progress dialog and hands a LogoutTask to a shared single-thread
 * executor.
 */
package com.norvibex.lanvodex.Settings;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.norvibex.lanvodex.Network.NetworkManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.LanvodexActivity;
import com.norvibex.lanvodex.util.DeviceInfo;
import com.norvibex.lanvodex.util.LogLevelSetting;
import com.norvibex.lanvodex.util.Logger;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SettingController extends LanvodexActivity
{
	static Logger             log                      = new Logger("SettingsController");
	/**
	 * One static worker thread, so logout tasks from every instance run one at a time in
	 * submission order.
	 */
	private static ExecutorService executor             = Executors.newFixedThreadPool(1);
	RelativeLayout            ringtoneLayout;
	RelativeLayout            ledLayout;
	RelativeLayout            feedbackLayout;
	RelativeLayout            helpLayout;
	TextView                  usernameView;
	CheckBox                  notificationsCheckBox;
	CheckBox                  vibrateCheckBox;
	CheckBox                  privacyCheckBox;
	CheckBox                  syncCheckBox;
	CheckBox                  locationCheckBox;
	CheckBox                  autoScrollCheckBox;
	CheckBox                  autoPlayCheckBox;
	Button                    ringtoneDefaultButton;
	Button                    purgeAudioButton;
	ProgressDialog            progressDialog = null;
	/**
	 * A single listener shared by every logger spinner, created with the number of loggers.
	 */
	LoggerLevelListener loggerLevelListener;

	// opens the system ringtone picker with the stored notification tone preselected
	static void pickRingtone(SettingController controller)
	{
		// Falls back to the system default notification URI when nothing is stored; an empty
		// string stored by onActivityResult is parsed as it is.
		String current = LanvodexApplication.getInstance().getPreferences()
				.getString("notif_ringtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
		// These literals are the values of RingtoneManager's picker action and extra constants:
		// notification tones only, with a default entry and no silent entry.
		Intent intent = new Intent("android.intent.action.RINGTONE_PICKER");
		intent.putExtra("android.intent.extra.ringtone.TYPE", RingtoneManager.TYPE_NOTIFICATION);
		intent.putExtra("android.intent.extra.ringtone.TITLE", "Select Tone");
		intent.putExtra("android.intent.extra.ringtone.SHOW_DEFAULT", Boolean.TRUE);
		intent.putExtra("android.intent.extra.ringtone.SHOW_SILENT", Boolean.FALSE);
		intent.putExtra("android.intent.extra.ringtone.EXISTING_URI", Uri.parse(current));
		// Request code 5 is the one onActivityResult checks.
		controller.startActivityForResult(intent, 5);
	}

	// shows the list of notification LED colors
	static void pickLedColor(SettingController controller)
	{
		// The two arrays are parallel: index i pairs a label with its six-digit hex value, eight
		// entries each.
		CharSequence[] colorNames = {controller.getString(R.string.white), controller.getString(R.string.red),
				controller.getString(R.string.green), controller.getString(R.string.blue),
				controller.getString(R.string.orange), controller.getString(R.string.cyan),
				controller.getString(R.string.magenta), controller.getString(R.string.yellow)};
		String[] colorValues = {"FFFFFF", "FF0000", "00FF00", "0000FF", "FFAA00", "00FFFF", "FF00FF", "FFFF00"};
		AlertDialog.Builder builder = new AlertDialog.Builder(controller);
		builder.setTitle("Pick a color");
		builder.setItems(colorNames, new LedColorClickListener(controller, colorValues, colorNames));
		AlertDialog dialog = builder.create();
		// Showing a dialog on an activity that is finishing can fail with a window error, so it is
		// skipped then.
		if (!controller.isFinishing())
		{
			dialog.show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SharedPreferences sharedPreferences = LanvodexApplication.getInstance().getPreferences();
		log.info("Launching Settings Panel!");
		// The debug flag picks the layout, and the debug-only views exist only in that layout, so
		// the later block checks the same flag.
		if (LanvodexApplication.getInstance().isDebug()) { setContentView(R.layout.settings_debug); }
		else { setContentView(R.layout.settings); }
		ringtoneDefaultButton = (Button) findViewById(R.id.st_ringtoneDefault);
		ringtoneDefaultButton.setOnClickListener(new RingtoneDefaultClickListener(this));
		ringtoneLayout = (RelativeLayout) findViewById(R.id.st_ringtoneRelativeLayout);
		ringtoneLayout.setOnClickListener(new RingtoneClickListener(this));
		ledLayout = (RelativeLayout) findViewById(R.id.st_ledRelativeLayout);
		ledLayout.setOnClickListener(new LedClickListener(this));
		notificationsCheckBox = (CheckBox) findViewById(R.id.st_notificationsCheckBox);
		notificationsCheckBox.setChecked(sharedPreferences.getBoolean("notif_enabled", true));
		notificationsCheckBox.setOnCheckedChangeListener(new NotificationsCheckListener(this, sharedPreferences));
		vibrateCheckBox = (CheckBox) findViewById(R.id.st_vibrateCheckBox);
		vibrateCheckBox.setChecked(sharedPreferences.getBoolean("notif_vibrate", true));
		// Vibrate starts enabled only when notifications are on.
		vibrateCheckBox.setEnabled(notificationsCheckBox.isChecked());
		vibrateCheckBox.setOnCheckedChangeListener(new VibrateCheckListener(this, sharedPreferences));
		privacyCheckBox = (CheckBox) findViewById(R.id.st_enablePrivacyCheckBox);
		privacyCheckBox.setChecked(sharedPreferences.getBoolean("privacy_enabled", false));
		privacyCheckBox.setOnCheckedChangeListener(new PrivacyCheckListener(this, sharedPreferences));
		usernameView = (TextView) findViewById(R.id.st_username);
		usernameView.setText(NetworkManager.getInstance().getUsername());
		((Button) findViewById(R.id.st_switchUser)).setOnClickListener(new SwitchUserClickListener(this));
		((TextView) findViewById(R.id.st_version)).setText("Chatterbox v" + LanvodexApplication.getInstance().getVersion());
		// Created here and dismissed in onDestroy.
		progressDialog = new ProgressDialog(this);
		locationCheckBox = (CheckBox) findViewById(R.id.st_locationCheckBox);
		locationCheckBox.setChecked(sharedPreferences.getBoolean("location_services_enabled", true));
		locationCheckBox.setOnCheckedChangeListener(new LocationCheckListener(this, sharedPreferences));
		autoScrollCheckBox = (CheckBox) findViewById(R.id.st_autoScrollCheckBox);
		autoScrollCheckBox.setChecked(sharedPreferences.getBoolean("auto_scroll_review", false));
		autoScrollCheckBox.setOnCheckedChangeListener(new AutoScrollCheckListener(this, sharedPreferences));
		feedbackLayout = (RelativeLayout) findViewById(R.id.st_feedbackRelativeLayout);
		feedbackLayout.setOnClickListener(new FeedbackClickListener(this));
		helpLayout = (RelativeLayout) findViewById(R.id.st_helpRelativeLayout);
		helpLayout.setOnClickListener(new HelpClickListener(this));
		
		if (LanvodexApplication.getInstance().isDebug())
		{
			syncCheckBox = (CheckBox) findViewById(R.id.st_syncCheckBox);
			// The checkbox mirrors the system auto-sync flag for contacts on this user's account;
			// it has no listener, and onDestroy writes any change back.
			Account account = new Account(NetworkManager.getInstance().getUsername(), "com.lanvodex.account");
			syncCheckBox.setChecked(ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));
			autoPlayCheckBox = (CheckBox) findViewById(R.id.st_autoPlayReviewCheckBox);
			autoPlayCheckBox.setChecked(sharedPreferences.getBoolean("auto_play_review", true));
			autoPlayCheckBox.setOnCheckedChangeListener(new AutoPlayCheckListener(this, sharedPreferences));
			
			purgeAudioButton = (Button) findViewById(R.id.st_purgeAudio);
			purgeAudioButton.setOnClickListener(new PurgeAudioClickListener(this));
			// The field is reassigned here, so from now on it refers to the prefetch box; the
			// auto-play box keeps its own listener.
			autoPlayCheckBox = (CheckBox) findViewById(R.id.st_prefetchEnabledCheckBox);
			autoPlayCheckBox.setChecked(sharedPreferences.getBoolean("prefetch_enabled", true));
			autoPlayCheckBox.setOnCheckedChangeListener(new PrefetchCheckListener(this, sharedPreferences));
			TextView routerDetail = (TextView) findViewById(R.id.st_routerDetail);
			// Shows the last login host, or nothing when none was stored.
			String rh = sharedPreferences.getString("last_login_host_name", "");
			routerDetail.setText(rh);
			// setup the logger controls by name
			List<String> loggers = new ArrayList<String>();
			// cache the loggers
			synchronized (Logger.loggerLevels)
			{
				for (Object key : ((AbstractMap) Logger.loggerLevels).keySet()) { loggers.add((String) key); }
			}
			// sort them
			Collections.sort(loggers);
			// add to linear scroll
			LinearLayout scroller = (LinearLayout) findViewById(R.id.logger_spinners);
			// Added before the loop, so the reset button sits above all logger rows and is handed
			// the same container.
			Button loggerButton = new Button(SettingController.this);
			loggerButton.setOnClickListener(new ResetLogsClickListener(this, scroller));
			loggerButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			loggerButton.setText("Reset logs to default");
			scroller.addView(loggerButton);
			// setup layout for each logger
			Iterator<String> liter = loggers.iterator();
			// The key count is read again here, outside the lock.
			loggerLevelListener = new LoggerLevelListener(((AbstractMap) Logger.loggerLevels).keySet().size());
			while (liter.hasNext())
			{
				String name = liter.next();
				TextView loggerName = new TextView(SettingController.this);
				loggerName.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				loggerName.setText(name);
				loggerName.setTextColor(Color.BLACK);
				scroller.addView(loggerName);
				Spinner spinner = new Spinner(SettingController.this);
				// The tag carries the logger name, since one listener serves every spinner.
				spinner.setTag(name);
				LogLevelSetting lls = (LogLevelSetting) Logger.loggerLevels.get(name);
				spinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				spinner.setAdapter(new ArrayAdapter(SettingController.this,
						android.R.layout.simple_spinner_dropdown_item,
						Logger.levelNames));
				// A level is used as an index into levelNames, so every stored level must fall
				// within that array.
				spinner.setSelection(lls.level);
				spinner.setOnItemSelectedListener(loggerLevelListener);
				scroller.addView(spinner);
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// commit settings
		SharedPreferences.Editor ed = LanvodexApplication.getInstance().getPreferences().edit();
		// syncCheckBox is set only in debug builds, so this must stay under the same flag.
		if (LanvodexApplication.getInstance().isDebug())
		{
			Account account = new Account(NetworkManager.getInstance().getUsername(), "com.lanvodex.account");
			boolean sync = ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY);
			// The system setting is changed only when it differs from the box; the preference is
			// written either way.
			if (syncCheckBox.isChecked() != sync)
				ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, syncCheckBox.isChecked());
			ed.putBoolean("contact_sync_enabled", syncCheckBox.isChecked());
			ed.commit();
		}
		if (progressDialog != null) { progressDialog.dismiss(); }
	}

	/**
	 * The dialog is shown only if the activity is not finishing, but the task is queued either
	 * way; any exception is only logged.
	 */
	public static void startLogout(final ProgressDialog pd, final Activity a, final boolean state)
	{
		try
		{
			// display logging out
			if (!a.isFinishing())
			{
				pd.setMessage(a.getResources().getString(R.string.logging_out));
				pd.setIndeterminate(true);
				pd.setCancelable(false);
				pd.show();
			}
			executor.execute(new LogoutTask(state, a, pd));
		}
		catch (Exception e)
		{
			log.e("2: " + DeviceInfo.getStackTraceString(e));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Only a confirmed result from the picker started with code 5 is stored.
		if (resultCode == RESULT_OK && requestCode == 5)
		{
			// No picked URI stores an empty string rather than removing the key.
			final Uri uri = (Uri) intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (uri != null)
			{
				String ringtoneUriString = uri.toString();
				SharedPreferences.Editor ed = LanvodexApplication.getInstance().getPreferences().edit();
				ed.putString("notif_ringtone", ringtoneUriString);
				ed.commit();
			}
			else
			{
				SharedPreferences.Editor ed = LanvodexApplication.getInstance().getPreferences().edit();
				ed.putString("notif_ringtone", "");
				ed.commit();
			}
		}
	}
}
