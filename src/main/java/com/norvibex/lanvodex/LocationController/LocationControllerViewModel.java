/*
 * Turns a device Location, a pair of latitude/longitude strings or a ready-made address string
 * into a short place label, and posts it to a LiveData that every instance shares, because both
 * LiveData fields are static. Each updateGeoLocation overload wraps its input in a
 * ReverseGeocodeRunnableForLocation and hands it to the application's low-priority background
 * executor. The label therefore arrives asynchronously, and callers observe getMyGeoLocation
 * instead of receiving a return value. getMyLocation exposes the second shared LiveData in the
 * same way.
 */
package com.norvibex.lanvodex.LocationController;

import android.location.Address;
import android.location.Location;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Provides the current location and its reverse-geocoded description to the rest of the application.
 */
public class LocationControllerViewModel extends ViewModel {
    private static final RVLog logger = new RVLog("LocationControllerViewModel");
    /**
     * Static, so all ViewModel instances and all runnables write to and observe the same label,
     * which is updated only through postValue from background threads.
     */
    static final MutableLiveData<String> myGeoLocationLiveData = new MutableLiveData<>();
    static final MutableLiveData<Location> myLocationLiveData = new MutableLiveData<>();

    public LiveData<String> getMyGeoLocation() {
        return myGeoLocationLiveData;
    }

    public LiveData<Location> getMyLocation() {
        return myLocationLiveData;
    }

    public void updateGeoLocation(Location loc) {
        LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorLowPriority(new ReverseGeocodeRunnableForLocation(loc));
    }

    public void updateGeoLocation(String addressString) {
        LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorLowPriority(new ReverseGeocodeRunnableForLocation(addressString));
    }

    public void updateGeoLocation(String latitude, String longitude) {
        LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorLowPriority(new ReverseGeocodeRunnableForLocation(latitude, longitude));
    }

    /**
     * Holds one kind of input at a time; each constructor leaves the other fields null, so run()
     * picks its branch by which fields are set.
     */
    private static class ReverseGeocodeRunnableForLocation implements Runnable {
        String address, latitude, longitude;
        Location loc = null;

        public ReverseGeocodeRunnableForLocation(String addressString) {
            latitude = longitude = null;
            address = addressString;
        }

        public ReverseGeocodeRunnableForLocation(String latitudeString, String longitudeString) {
            address = null;
            latitude = latitudeString;
            longitude = longitudeString;
        }

        ReverseGeocodeRunnableForLocation(Location loc_arg) {
            latitude = longitude = address = null;
            this.loc = loc_arg;
        }

        @Override
        public void run() {
            try {
                Double lat, lon;

                StringBuilder sb = new StringBuilder();

                List<Address> addresses = null;
                // Branch order matters: a Location wins first, then a non-empty address string,
                // which is used verbatim with no geocoder call. Otherwise both coordinate strings
                // must parse, and a null or non-numeric one throws into the catch below, so
                // nothing is posted.
                if (this.loc != null) {
                    lat = this.loc.getLatitude();
                    lon = this.loc.getLongitude();
                    addresses = LanvodexApplication.getInstance().getGeocoder().getFromLocation(lat, lon, 1);
                } else if (StringUtils.isNotEmpty(this.address)) {
                    sb.append(this.address);
                } else {
                    lat = Double.parseDouble(this.latitude);
                    lon = Double.parseDouble(this.longitude);
                    addresses = LanvodexApplication.getInstance().getGeocoder().getFromLocation(lat, lon, 1);
                }
                // Only the first result is used. Locality Austin with admin area Texas gives
                // "Austin, Texas". When the two match ignoring case, the name appears once, and a
                // missing locality leaves the admin area alone. With no results, the geocoder
                // branches post an empty string.
                if(!CollectionUtils.isEmpty(addresses)) {
                    if (addresses.size() > 0) {
                        Address addr = addresses.get(0);
                        if (addr.getLocality() != null) {
                            sb.append(addr.getLocality());
                        }
                        if (addr.getAdminArea() != null && !addr.getAdminArea().equalsIgnoreCase(sb.toString())) {
                            if (sb.length() > 0) {
                                sb.append(", " + addr.getAdminArea());
                            } else {
                                sb.append(addr.getAdminArea());
                            }
                        }
                    }
                }

                // postValue rather than setValue because this runs on the background executor;
                // LiveData delivers the value on the main thread.
                myGeoLocationLiveData.postValue(sb.toString());
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
        }
    }
}
