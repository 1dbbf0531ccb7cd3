package com.norvibex.lanvodex.Settings;

import android.os.Bundle;

import com.norvibex.lanvodex.LanvodexActivity;
import com.norvibex.lanvodex.R;

/**
 * Debug-only screen behind the "Network function testing" settings row (never listed in release
 * builds). It has no test actions of its own.
 */
public class NetworkFunctionTesting extends LanvodexActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar(R.string.network_function_testing);
    }
}
