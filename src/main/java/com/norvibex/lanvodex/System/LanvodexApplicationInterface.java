/*
 * Declares the application-wide contract for foreground, pro and user-presence state, the last
 * network type, crash-report extras, feature flags, analytics events and string resource lookup.
 */
package com.norvibex.lanvodex.System;

import com.norvibex.lanvodex.Preferences.FeatureManager;

import java.util.HashMap;

import org.json.JSONObject;

public interface LanvodexApplicationInterface
{
    public boolean isInForeground();
	public boolean isLanvodexPro();
	public boolean isUserPresent();
	public String getLastKnownNetworkType();
	public void addCrashExtraMapToBugSense(HashMap<String, Object> extraMap);
	public FeatureManager getFeatureManager();
	public void trackMixPanelEvent(String message, JSONObject mixpanelJsonObj);
	public String getString(int resource_id);
}
