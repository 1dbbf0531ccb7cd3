/*
 * Settings screen that turns Bluetooth support on or off and lists the connected headsets. The
 * checkbox stores the choice under the "bluetooth_enabled" preference, starts or stops
 * BluetoothController, and then updateStatus rebuilds the status label and device rows from
 * scratch. updateStatus also runs on resume and whenever a "bluetooth_status_update" native
 * message arrives, so the screen follows changes made elsewhere.
 */
package com.norvibex.lanvodex.Settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.view.MenuItem;
import com.norvibex.lanvodex.AudioControl.Bluetooth.BluetoothController;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.LanvodexActivity;

public class BluetoothSettings extends LanvodexActivity implements NativeMessageObserver {

	private PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
	private ViewGroup devicesList;
	
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_bluetooth);
	    setupActionBar(R.string.bluetooth);
	    
		final CompoundButton cb = (CompoundButton)this.findViewById(R.id.st_btEnabledCheckBox);
		RelativeLayout cbLabel = (RelativeLayout)this.findViewById(R.id.st_btEnabledRelativeLayout);
		// Set before the listener below is attached, so restoring the saved state does not start
		// or stop the controller.
		cb.setChecked(prefs.readBoolean("bluetooth_enabled", false));
		
		// Tapping the label toggles the checkbox, which fires its change listener, so both paths
		// share one code path.
		cbLabel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				cb.setChecked(!cb.isChecked());
			}
		});
		
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				BluetoothSettings.this.prefs.writeBoolean("bluetooth_enabled", isChecked);
				
				if (!isChecked)
					BluetoothController.getInstance().stop(true);
				else
					BluetoothController.getInstance().start(null);
			
				updateStatus();
			}
			
		});
		
		MessageBroker.registerObserverForNativeMessage(this, "bluetooth_status_update", true);
		LanvodexApplication.getInstance().registerSystemCallback("BluetoothSettings", this);
		
		// Must be assigned before updateStatus on the next line, which clears and fills this
		// layout.
		devicesList = (ViewGroup)this.findViewById(R.id.st_btMainLayout);
		
		updateStatus();
		
	}
	
	/**
	 * Hides the list and the label first, so nothing is shown when the preference is off.
	 * Otherwise one message is chosen: not available when Bluetooth is unsupported or unavailable
	 * off call, not enabled when Bluetooth is off, no devices when there is no connected device
	 * name or no device array, and the enabled message with one row per device otherwise.
	 */
	private void updateStatus() {
		
		LayoutInflater mInflater = this.getLayoutInflater();
		BluetoothController btController = BluetoothController.getInstance();
		TextView phoneBtStatus = (TextView)BluetoothSettings.this.findViewById(R.id.bluetooth_status_label);
		String connectedDeviceName = btController.getConnectedDeviceName();
		
		// clear existing devices
		devicesList.removeAllViews();
		devicesList.setVisibility(View.GONE);
		phoneBtStatus.setVisibility(View.GONE);
		
		// look for devices
		if (prefs.readBoolean("bluetooth_enabled", false)) {
			
			if (btController.isBluetoothSupported() && btController.isBluetoothAvailableOffCall()) {
				
				if (!btController.isBluetoothEnabled()) {
					phoneBtStatus.setText(getString(R.string.bluetooth_not_enabled));
					phoneBtStatus.setVisibility(View.VISIBLE);
				}
				else if (TextUtils.isEmpty(connectedDeviceName)) {
					phoneBtStatus.setText(R.string.bluetooth_no_devices);
					phoneBtStatus.setVisibility(View.VISIBLE);
				}
				else {
					
					final String[] devices = btController.getConnectedDevicesNames();
					if (devices == null) {
						phoneBtStatus.setText(getString(R.string.bluetooth_no_devices));
						phoneBtStatus.setVisibility(View.VISIBLE);
						// Returns with the device list still hidden.
						return;
					}
						
					devicesList.setVisibility(View.VISIBLE);
					
					for (String device : devices) {
					
						View v = mInflater.inflate(R.layout.settings_bluetooth_cell, null);
						
						TextView connectedHeadsetField = (TextView) v.findViewById(R.id.bt_connected_headset_field);
						CheckBox cb = (CheckBox)v.findViewById(R.id.bt_connected_headset_checkbox);
						
						devicesList.addView(v);
							
						StringBuilder b = new StringBuilder();
						
						b.append(device);
						b.append(" (");
						
						// The status comes from the controller as a whole, so every row shows the
						// same text; a device "H1" with audio and PTT connected reads "H1 ("
						// followed by the audio-and-PTT string and " )".
						if (btController.isAudioConnected()) {
							
							if (btController.isPTTConnected())
								b.append(getString(R.string.bluetooth_audio_and_ptt));
							else
								b.append(getString(R.string.bluetooth_audio_only));
							
						} else {
							b.append(getString(R.string.bluetooth_connecting));
						}
						
						b.append(" )");
						
						connectedHeadsetField.setText(b.toString());
							
						cb.setTag(device);
						// Checked before the listener is attached, so marking the connected device
						// does not trigger a reconnect.
						cb.setChecked(device.equals(connectedDeviceName));
						
						cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								
								BluetoothController btController = BluetoothController.getInstance();
								
								String currDevice = (String) buttonView.getTag();
								
								// Unchecking the connected device is undone by re-checking it;
								// that call fires this listener again, which takes the same branch
								// and stops there since the state no longer changes. Any other
								// device replaces the current connection.
								if (currDevice.equals(btController.getConnectedDeviceName())) {
									buttonView.setChecked(true);
								}
								else {
									btController.stop(true);
									btController.start((String) buttonView.getTag());
								}
								
								// Rebuilds every row, including the one holding this checkbox.
								updateStatus();												
							}
						});
						
					}
					
					phoneBtStatus.setText(getString(R.string.bluetooth_enabled));								
					phoneBtStatus.setVisibility(View.VISIBLE);
				}
			}
			else {
				phoneBtStatus.setText(getString(R.string.bluetooth_not_available));
				phoneBtStatus.setVisibility(View.VISIBLE);
			}
		}
						
	}
	
	@Override
	public void onResume(){
		
		super.onResume();
		updateStatus();		
	}

	@Override
	public void handleMessage(final String operation, Object message) {
		
		// Posted to the UI thread because updateStatus touches views; only status-update messages
		// cause a refresh.
		runOnUiThread(new Runnable(){
			
			@Override
			public void run() {
				
				if (operation.equals("bluetooth_status_update")) {
					updateStatus();
				}
				
			}
		});
		
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		// Returns true for every item, so any menu event is treated as handled.
		return true;
	}
	
}
