/*
 * Shows the audio-quality settings screen with six spinners: noise reduction, encoder bit rate,
 * AGC level, AGC compression gain, AGC limiter and high-pass filter. Each spinner is filled from a
 * fixed label list and preselected from a stored preference. It writes the new choice back to the
 * same key as soon as the selection changes. Three keys store the list position, compression gain
 * stores the number itself, and the two On/Off spinners store a boolean.
 */
package com.norvibex.lanvodex.Settings;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.norvibex.lanvodex.Preferences.Preferences;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.LanvodexActivity;

public class AudioQualitySettings extends LanvodexActivity {

	/**
	 * This preference cache is taken from the application singleton when the activity is
	 * constructed, so that instance must already exist.
	 */
	private PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();

     
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_audio_quality);
        setupActionBar(R.string.audioQuality_desc);

        // s is reused for each spinner; each listener is attached before s is reassigned.
        Spinner s;
        int selectedIndex;
        
        // input
        
        s = (Spinner) findViewById(R.id.st_noiseReductionSpinner);
        // The saved value is the position in this list, so reordering or inserting labels changes
        // what stored settings mean; the default 3 selects High (15dB).
        String[] btn_list_nr = new String[] {"Off", "Low (6dB)", "Medium (10dB)", "High (15dB)", "Very High (20dB)"};
        ArrayAdapter<String> aa3 = new ArrayAdapter<String>(this, R.layout.aligned_spinner_item, btn_list_nr);
       	s.setAdapter(aa3);
       	s.setSelection(prefs.readInt("noise_reduction_setting", 3));
       	s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
   		{
   			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
   			{
   				prefs.writeInt("noise_reduction_setting", position);
   			}

   			public void onNothingSelected(AdapterView<?> arg0)
   			{
   			}
   		});
       	
        s = (Spinner) findViewById(R.id.st_encoderBitRateSpinner);
        // Bit rates are also saved as positions, not numbers; the default 2 selects 20000.
        String[] btn_list_bitrate = new String[] {"9800", "14000", "20000", "24000", "30000", "35000", "40000"};
        ArrayAdapter<String> aa4 = new ArrayAdapter<String>(this, R.layout.aligned_spinner_item, btn_list_bitrate);
       	s.setAdapter(aa4);
       	s.setSelection(prefs.readInt("encoder_bitrate_setting", 2));
       	s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
   		{
   			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
   			{
   				prefs.writeInt("encoder_bitrate_setting", position);
   			}

   			public void onNothingSelected(AdapterView<?> arg0)
   			{
   			}
   		});
       	
        s = (Spinner) findViewById(R.id.st_agcSpinner);
        // The AGC level is saved by position, with the default index taken from Preferences.
        String[] btn_list_agc = new String[] {"Off", "1", "3", "6", "9", "12", "15", "18", "21", "24", "27", "30", "31"};
        ArrayAdapter<String> aa1 = new ArrayAdapter<String>(this, R.layout.aligned_spinner_item, btn_list_agc);
       	s.setAdapter(aa1);
       	s.setSelection(prefs.readInt("agc_setting", Preferences.DEFAULT_AGC_SETTING));
       	s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
   		{
   			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
   			{          				
   				prefs.writeInt("agc_setting", position);
   			}

   			public void onNothingSelected(AdapterView<?> arg0)
   			{
   			}
   		});
       	
        s = (Spinner) findViewById(R.id.st_agcCompressionGainSpinner);
        // Unlike the spinners above, this key holds the gain number itself, so the saved value
        // must be mapped back to a position before selecting.
        String[] btn_list_agc_compression = new String[] {"0", "15", "30", "45", "60", "75", "83", "90"};
        ArrayAdapter<String> aa2 = new ArrayAdapter<String>(this, R.layout.aligned_spinner_item, btn_list_agc_compression);
       	s.setAdapter(aa2);
       	int gainsettingFromPrefs = prefs.readInt("agc_compression_gain_setting", Preferences.DEFAULT_AGC_COMPRESSION_GAIN_SETTING);
		selectedIndex = 0;
		// This is a linear search for the saved number: a saved 45 stops at index 3, while a value
		// not in the list leaves selectedIndex at 8, the list length.
		for(int i=0;i<btn_list_agc_compression.length;i++)
		{
			if(Integer.valueOf(btn_list_agc_compression[i])==gainsettingFromPrefs)break;
			selectedIndex++;
		}
        
       	s.setSelection(selectedIndex);
       	// The final reference lets the listener turn the chosen position back into its number.
       	final String[] btn_list_agc_comparr = btn_list_agc_compression;
       	s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
   		{
   			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
   			{
   				// Selecting position 6 writes 83, not 6.
   				prefs.writeInt("agc_compression_gain_setting", Integer.valueOf(btn_list_agc_comparr[position]));
   			}

   			public void onNothingSelected(AdapterView<?> arg0)
   			{
   			}
   		});
       	
        s = (Spinner) findViewById(R.id.st_agcLimiterSpinner);
        String[] btn_list_agc_limiter = new String[] {"Off", "On"};
        
        ArrayAdapter<String> aa4lim = new ArrayAdapter<String>(this, R.layout.aligned_spinner_item, btn_list_agc_limiter);
       	s.setAdapter(aa4lim);
       	
       	// A saved true maps to position 1 (On) and false to 0 (Off); a missing key defaults to On.
       	s.setSelection(prefs.readBoolean("agc_limiter", true) ? 1:0);
       	s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
   		{
   			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
   			{          				
   				// Only position 1 stores true; any other position stores false.
   				prefs.writeBoolean("agc_limiter", position==1?true:false);
   			}

   			public void onNothingSelected(AdapterView<?> arg0)
   			{
   			}
   		});
      	
        s = (Spinner) findViewById(R.id.st_highPassFilterSpinner);
        String[] btn_list_hpf = new String[] {"Off", "On"};
        
        ArrayAdapter<String> aa3hpf = new ArrayAdapter<String>(this, R.layout.aligned_spinner_item, btn_list_hpf);
       	s.setAdapter(aa3hpf);
       	// This uses the same boolean-to-position mapping as the limiter, also defaulting to On
       	// when the key is missing.
       	s.setSelection(prefs.readBoolean("high_pass_filter_setting", true) ? 1:0);
       	s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
   		{
   			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
   			{          				
   				prefs.writeBoolean("high_pass_filter_setting", position == 1 ? true:false);
   			}

   			public void onNothingSelected(AdapterView<?> arg0)
   			{
   			}
   		});      	
    }


}
