/*
 * Keeps remote configuration values and the user's name and email for the rest of the library, as
 * one shared instance. Configs are cached in memory and stored as a Java-serialized HashMap at
 * Talvivel/Configs.data under the app's files directory. getConfigs loads that file lazily and
 * persistConfigs rewrites it. initConfigs starts a GetConfigsTask unless the last recorded fetch
 * is under five minutes old. handleRemoteConfigs saves a received map and records the fetch time
 * only when the save worked. The user name and email come from shared preferences first, then from
 * the device profile and accounts, unless the Simulate flag says there is no account.
 */
package com.talvivel.android.helpers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.talvivel.android.Constants;
import com.talvivel.android.R;
import com.talvivel.android.TalvivelService;
import com.talvivel.android.async.GetConfigsTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class Configs {
	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static Configs _instance = new Configs();
	
	public static Configs getInstance() { return _instance; }
	
	private Configs() {}
	
	public static final String KEY_REWARD_ID = "talvivel_reward_id";
	public static final String KEY_DISPLAY_INVITE_SPLASH_VIEW = "talvivel_display_invite_splash_view";
	public static final String KEY_CONTACTS_VIEW_SEND_BUTTON_DEFAULT_LABEL = "talvivel_contacts_view_send_button_default_label";
	public static final String KEY_CONTACTS_VIEW_SEND_BUTTON_ACTIVE_LABEL = "talvivel_contacts_view_send_button_active_label";
	public static final String KEY_CONTACTS_VIEW_SEND_BUTTON_UNIT_PRICE_MULTIPLIER = "talvivel_contacts_view_send_button_unit_price_multiplier";
	
	/**
	 * In-memory cache; null until a successful file read or a persistConfigs call fills it.
	 */
	private HashMap<String, Object> _configs;

	/**
	 * Values are cast to String, so a non-String value stored under the key throws
	 * ClassCastException. Built-in string resources back only the three button keys, matched
	 * case-insensitively. Any other missing key, such as KEY_REWARD_ID, returns null.
	 */
	public String getConfig(String key) {
		String val = (String) getConfigs().get(key);
		if (val == null) {
			if (key.equalsIgnoreCase(KEY_CONTACTS_VIEW_SEND_BUTTON_DEFAULT_LABEL)) {
				 val = TalvivelService.getInstance().getContext().
						 getString(R.string.talvivel_contacts_view_send_button_default_label);
			} else if (key.equalsIgnoreCase(KEY_CONTACTS_VIEW_SEND_BUTTON_ACTIVE_LABEL)) {
				 val = TalvivelService.getInstance().getContext().
						 getString(R.string.talvivel_contacts_view_send_button_active_label);
			} else if (key.equalsIgnoreCase(KEY_CONTACTS_VIEW_SEND_BUTTON_UNIT_PRICE_MULTIPLIER)) {
				 val = TalvivelService.getInstance().getContext().
						 getString(R.string.talvivel_contacts_view_send_button_unit_price_multiplier);
			}
		}
		return val;
	}
	
	public HashMap<String, Object> getConfigs() {
		if (_configs != null) {
			return _configs;
		}
		String filepath = TalvivelService.getInstance().getContext().getFilesDir()+File.separator+"Talvivel"+File.separator+"Configs.data";
		File f = new File(filepath);
		// The empty map returned here is not cached, so each later call checks the file again, and
		// anything put into this map is lost.
		if(!f.exists()) {
			TalvivelService.log(Constants.LOG_LEVEL.INFO, "Configs - no configs file, start with empty configs.");
			return new HashMap<String, Object>();
		}

		try {
			FileInputStream fis = new FileInputStream(f);
			try {
				ObjectInputStream ois = new ObjectInputStream(fis);
				_configs = (HashMap<String, Object>) ois.readObject();
				ois.close();
			} finally {
				fis.close();
			}
			return _configs;
			
		} catch (Exception e) {
			TalvivelService.log(Constants.LOG_LEVEL.ERROR, "Configs - failed to read local configs.");
			e.printStackTrace();
			// Any failure, such as an I/O error, a corrupted file or a different stored type, is
			// logged and yields an empty, uncached map.
			return new HashMap<String, Object>();
		}		
	}
	
	/**
	 * Writes the config data to a local file
	 * @param configs
	 * @return indicates if persisting configs successfully
	 */
	public boolean persistConfigs(HashMap<String, Object> configs) {
		boolean success = false;
		
		if (configs != null) {
			// The cache is replaced before writing, so callers see the new values even when the
			// write fails and false is returned.
			_configs = configs;
			String filepath = TalvivelService.getInstance().getContext().getFilesDir()+File.separator+"Talvivel"+File.separator+"Configs.data";
			File f = new File(filepath);
			// Creates the Talvivel folder on first use; if that fails, the FileOutputStream
			// constructor throws and the method returns false.
			f.getParentFile().mkdirs();
			
			ObjectOutputStream os;
			try {
				FileOutputStream fos = new FileOutputStream(f);
				try {
					os = new ObjectOutputStream(fos);
					os.writeObject(configs);
					os.close();
				} finally {
					fos.close();
				}
				
				// Reached only after the object is written and both streams are closed.
				success = true;
				
			} catch (Exception e) {
				TalvivelService.log(Constants.LOG_LEVEL.ERROR, "Configs - failed to persist configs locally.");
				e.printStackTrace();
			}
		}
		
		return success;
	}
	
	public void initConfigs(boolean forceFetch) {
		SystemInfo systemInfo = SystemInfo.getInstance();
		long now = systemInfo.getStartTimeLong();
		long lastFetched = getLastFetchedConfigs();		
		// Fetches when forced, when nothing has been recorded (the stored default is 0), or when
		// at least 300,000 ms have passed. For example, a last fetch 4 minutes before the start
		// time is skipped, while one 5 minutes before triggers a fetch.
		if (forceFetch || lastFetched <= 0 || now - lastFetched >= 5 * 60 * 1000) { // if 5 minutes or more
			TalvivelService.getInstance().runTask(new GetConfigsTask());  
		} else {
			TalvivelService.log(Constants.LOG_LEVEL.INFO, "Configs - configs still fresh, skip updating");
		}
	}
	
	protected long getLastFetchedConfigs() {
		// Every preference in this class lives in this one file; getters and setters must use the
		// same name and keys to see each other's values.
		SharedPreferences _sharedPreferences = TalvivelService.getInstance().getContext().getSharedPreferences("come.talvivel.android.PREFERENCES", Context.MODE_PRIVATE);
		return _sharedPreferences.getLong("lastFetchedConfigs", 0);
	}
	
	protected void setLastFetchedConfigs(Long timestamp) {
		SharedPreferences _sharedPreferences = TalvivelService.getInstance().getContext().getSharedPreferences("come.talvivel.android.PREFERENCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = _sharedPreferences.edit();
		editor.putLong("lastFetchedConfigs", timestamp);
		// commit writes synchronously, so the stamp is on disk before the method returns.
		editor.commit();
	}
	
	public void handleRemoteConfigs(HashMap<String, Object> configs) {
		if (configs == null) {
			TalvivelService.log(Constants.LOG_LEVEL.WARN, "Configs - remote config was NULL.");
			return;
		}
		TalvivelService.log(Constants.LOG_LEVEL.INFO, "Configs - updating values from remote: " + configs.toString());
		// A failed save leaves the old fetch time, so a later initConfigs can fetch again.
		if (persistConfigs(configs)) {
			setLastFetchedConfigs(SystemInfo.getInstance().getCurrentTimeLong());
		}
	}
	
	public String getUserName() {
		SharedPreferences _sharedPreferences = TalvivelService.getInstance().getContext().getSharedPreferences("come.talvivel.android.PREFERENCES", Context.MODE_PRIVATE);
		String userName = _sharedPreferences.getString("TalvivelUserName", null);
		// An unset or empty stored name falls back to the device lookup. That result is not
		// written back, so the lookup repeats on every call.
		if (TextUtils.isEmpty(userName)) {
			userName = getUserNameFromDevice();
		}
		return userName;
	}
	
	public String getUserEmail() {
		SharedPreferences _sharedPreferences = TalvivelService.getInstance().getContext().getSharedPreferences("come.talvivel.android.PREFERENCES", Context.MODE_PRIVATE);
		String userEmail = _sharedPreferences.getString("TalvivelUserEmail", null);
		if (TextUtils.isEmpty(userEmail)) {
			userEmail = getUserEmailFromDevice();
		}
		return userEmail;
	}
	
	public void setUserName(String userName) {
		SharedPreferences _sharedPreferences = TalvivelService.getInstance().getContext().getSharedPreferences("come.talvivel.android.PREFERENCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = _sharedPreferences.edit();
		editor.putString("TalvivelUserName", userName);
		editor.commit();
	}
	
	public void setUserEmail(String userEmail) {
		SharedPreferences _sharedPreferences = TalvivelService.getInstance().getContext().getSharedPreferences("come.talvivel.android.PREFERENCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = _sharedPreferences.edit();
		editor.putString("TalvivelUserEmail", userEmail);
		editor.commit();
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public String getUserNameFromDevice() {
		// The Simulate flag reads true unless set otherwise; when false, no device lookup happens
		// and null is returned.
		if(!Simulate.getHasUserAccount()){
			TalvivelService.log(Constants.LOG_LEVEL.INFO, "Simulating User doesn't have google account.");
			return null;
		}
		
		String fullName = null;
		// The profile provider needs API 14, so older devices skip to the null result.
		if (Utils.hasICS()) {
			
			Cursor cursor = TalvivelService.getInstance().getContext().getContentResolver().query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);
			int count = cursor.getCount();
			String[] columnNames = cursor.getColumnNames();
			// Only the first profile row is read. The first non-empty column whose name matches a
			// display-name column, in cursor column order, wins.
			if (count > 0) {
				cursor.moveToFirst();
				for (int i = 0; i < columnNames.length; i++){
					String columnName = columnNames[i];
					String columnValue = cursor.getString(cursor.getColumnIndex(columnName));
					if (TextUtils.isEmpty(columnValue)) {
						continue;
					}					
					if (columnName.equalsIgnoreCase(ContactsContract.Profile.DISPLAY_NAME) || columnName.equalsIgnoreCase("display_name_alt")) {
						fullName = cursor.getString(cursor.getColumnIndex(columnNames[i]));
						cursor.close();
						return fullName;
					}
				}	
			}
			cursor.close();			
		}
		
		// Only reached when no name was found, so fullName is null here.
		TalvivelService.log(Constants.LOG_LEVEL.INFO, "Couldn't find user's name");
		return fullName;
	}

	public String getUserEmailFromDevice() {
		if(!Simulate.getHasUserAccount()){
			TalvivelService.log(Constants.LOG_LEVEL.INFO, "Simulating User doesn't have google account.");
			return null;
		}

		AccountManager manager = (AccountManager) TalvivelService.getInstance().getContext().getSystemService(Context.ACCOUNT_SERVICE);
		Account[] accountlist = manager.getAccounts();
		for(Account account : accountlist){
			// The first account of type "com.google" wins, and its account name is returned as the
			// email.
			if(account.type.equalsIgnoreCase("com.google")){
				return account.name;
			}
		}
		TalvivelService.log(Constants.LOG_LEVEL.INFO, "Couldn't find user's google account");
		return null;
	}
	
	
	
}
