package com.norvibex.lanvodex.LocationController;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;

/**
 * Receives the fused location updates that EditProfileInfo requests through a PendingIntent and
 * hands the newest fix to {@link LocationControllerViewModel}'s location LiveData.
 */
public class LocationUpdateBroadcastReceiver extends BroadcastReceiver {
    static final String ACTION_PROCESS_UPDATES =
            "com.google.android.gms.location.sample.backgroundlocationupdates.action.PROCESS_UPDATES";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_PROCESS_UPDATES.equals(intent.getAction())) return;
        LocationResult result = LocationResult.extractResult(intent);
        if (result == null) return;
        Location location = result.getLastLocation();
        if (location != null) {
            LocationControllerViewModel.myLocationLiveData.postValue(location);
        }
    }
}
