/*
 * Builds the linked-devices array for the fragment's Loader path off the main thread. initDataset
 * gets the devices from LanvodexEncryptionCode, marks each with whether a DCM exists for the
 * current user and that device, and returns them as an array. onStartLoading forces a fresh load
 * each time the loader starts.
 */
package com.norvibex.lanvodex.LanvodexSignal;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Utils.RVLog;

import java.util.List;

public class OtherDevicesListLoader extends AsyncTaskLoader<LinkedDevice[]> {
    private RVLog logger = new RVLog("OtherDevicesListLoader");

    public OtherDevicesListLoader(Context context) {
        super(context);
    }

    @Override public LinkedDevice[] loadInBackground() {
        return initDataset();
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Forcing a load here means each start queries again instead of reusing a cached result.
        forceLoad();
    }

    private LinkedDevice[] initDataset() {
        LanvodexEncryptionCode lanvodexEncryptionCode = LanvodexEncryptionCode.getInstance();
        List<LinkedDevice> linkedDeviceList = lanvodexEncryptionCode.getLinkedDevices();
        String userId = SessionManager.getInstance().getUserId();

        for (LinkedDevice linkedDevice: linkedDeviceList) {
            // Sets the flag on the device objects of the returned list itself.
            linkedDevice.setDCMAvailable(lanvodexEncryptionCode.isDCMPresentForDevice(userId, linkedDevice.getDeviceId()));
        }

        LinkedDevice dataset[] = new LinkedDevice[linkedDeviceList.size()];
        dataset = linkedDeviceList.toArray(dataset);
        return dataset;
    }
}
