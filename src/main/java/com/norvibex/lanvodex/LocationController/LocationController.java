package com.norvibex.lanvodex.LocationController;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.location.LocationManagerCompat;

import com.norvibex.lanvodex.Preferences.Preferences;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.PermUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the device's latest location, taken from the platform LocationManager, for tagging
 * outgoing messages with a "geo" object ({"latitude", "longitude", "altitude"}).
 *
 * Locations are only monitored and handed out while sharing is possible: the location permission
 * is granted, the user's location setting ({@link Preferences#LOCATION_SERVICES_ENABLED}) is on
 * and the device location is switched on. {@link #setPermissionsAndSettingsFlags()} re-reads
 * those three.
 */
public class LocationController implements LocationListener {

    private static final long MIN_UPDATE_INTERVAL_MS = 10_000L;
    private static final float MIN_UPDATE_DISTANCE_M = 10f;

    private static LocationController instance;

    private final Context context;
    private final LocationManager locationManager;
    private volatile Location lastLocation;
    private volatile boolean locationServiceAvailable;
    private volatile boolean deviceLocationAvailable;
    private boolean monitoring;

    private LocationController() {
        context = LanvodexApplication.getContext();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        setPermissionsAndSettingsFlags();
    }

    public static synchronized LocationController getInstance() {
        if (instance == null) {
            instance = new LocationController();
        }
        return instance;
    }

    /** Stops monitoring and drops the instance (logout); the next getInstance starts afresh. */
    public static synchronized void destroyInstance() {
        if (instance != null) {
            instance.stopLocationMonitoring();
            instance = null;
        }
    }

    /** True when the permission, the user setting and the device location all allow sharing. */
    public boolean isLocationServiceAvailable() {
        return locationServiceAvailable;
    }

    /** True when the device's location is switched on. */
    public boolean isDeviceLocationAvailable() {
        return deviceLocationAvailable;
    }

    /**
     * True when the location permission was denied, so it can only be changed in the system's
     * app settings.
     */
    public boolean getLocationPermissionSettings() {
        PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
        return prefs != null && prefs.readBoolean(Preferences.LOCATION_PERMISSION_DENIED,
                Preferences.DEFAULT_LOCATION_PERMISSION_DENIED);
    }

    public void setLocationPermissionSettings(boolean permissionDenied) {
        PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
        if (prefs != null) {
            prefs.writeBoolean(Preferences.LOCATION_PERMISSION_DENIED, permissionDenied);
        }
    }

    /** The user's location sharing setting. */
    public void enableLocationSettings(boolean enabled) {
        PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
        if (prefs != null) {
            prefs.writeBoolean(Preferences.LOCATION_SERVICES_ENABLED, enabled);
        }
    }

    /** Re-reads the permission, the user setting and the device location state. */
    public void setPermissionsAndSettingsFlags() {
        deviceLocationAvailable = locationManager != null && LocationManagerCompat.isLocationEnabled(locationManager);
        PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
        boolean userEnabled = prefs == null || prefs.readBoolean(Preferences.LOCATION_SERVICES_ENABLED,
                Preferences.DEFAULT_LOCATION_SERVICES_ENABLED);
        locationServiceAvailable = deviceLocationAvailable && userEnabled && PermUtils.isLocationAvailable(context);
        if (!locationServiceAvailable) {
            stopLocationMonitoring();
        }
    }

    /**
     * Starts location updates when sharing is possible; a running monitor is kept. The last known
     * location of the chosen provider is taken at once.
     */
    @SuppressLint("MissingPermission")
    public synchronized void startLocationMonitoring() {
        if (monitoring || !locationServiceAvailable || locationManager == null) return;
        String provider = chooseProvider();
        if (provider == null) return;
        try {
            Location known = locationManager.getLastKnownLocation(provider);
            if (known != null && (lastLocation == null || known.getTime() > lastLocation.getTime())) {
                lastLocation = known;
            }
            locationManager.requestLocationUpdates(provider, MIN_UPDATE_INTERVAL_MS, MIN_UPDATE_DISTANCE_M,
                    this, Looper.getMainLooper());
            monitoring = true;
        } catch (SecurityException | IllegalArgumentException e) {
            ErrorReporter.report(e);
        }
    }

    public synchronized void stopLocationMonitoring() {
        if (!monitoring) return;
        locationManager.removeUpdates(this);
        monitoring = false;
    }

    @Nullable
    private String chooseProvider() {
        List<String> enabled = locationManager.getProviders(true);
        if (enabled.contains(LocationManager.GPS_PROVIDER)) return LocationManager.GPS_PROVIDER;
        if (enabled.contains(LocationManager.NETWORK_PROVIDER)) return LocationManager.NETWORK_PROVIDER;
        return enabled.isEmpty() ? null : enabled.get(0);
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        lastLocation = location;
    }

    /**
     * The latest location as {"latitude", "longitude", "altitude"}, or null when sharing is not
     * possible or no location is known yet.
     */
    @Nullable
    public JSONObject getLocationJSON() {
        Location location = lastLocation;
        if (!locationServiceAvailable || location == null) return null;
        try {
            JSONObject geo = new JSONObject();
            geo.put("latitude", location.getLatitude());
            geo.put("longitude", location.getLongitude());
            geo.put("altitude", location.getAltitude());
            return geo;
        } catch (JSONException e) {
            ErrorReporter.report(e);
            return null;
        }
    }

    /** Puts the latest location under "geo"; without one the JSON is left unchanged. */
    public void addLocationToJSON(JSONObject json) {
        JSONObject geo = getLocationJSON();
        if (geo == null) return;
        try {
            json.put("geo", geo);
        } catch (JSONException e) {
            ErrorReporter.report(e);
        }
    }
}
