/*
 * Chooses a PTT implementation for a paired Bluetooth device, or none. It reads the device name
 * and lowercases it, treating null, empty or unreadable names as "". A device that SPPKnownPTTImpl
 * supports gets that class. Otherwise, a name starting with one of the two PLT prefixes gets a
 * BroadcastReceiverPTTImpl for company id 85.
 */
package com.norvibex.lanvodex.AudioControl.Bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvibex.lanvodex.Utils.LogRedact;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.UtilsTrace;

import org.apache.commons.lang3.StringUtils;

public class BluetoothDevicePTTInterfaceFactory {


	/**
	 * Package-private name keys that PTTCommand uses as ATCommandMap keys. Lookups lowercase the
	 * device name first.
	 */
	static final String DEVICE_NIGHTHAWK = "nighthawk";
	private static final String DEVICE_JABRA = "jabra";
    static final String DEVICE_JAWBONE = "jawbone";
    private static RVLog logger = new RVLog("BluetoothDevicePTTInterfaceFactory");

	static final String DEVICE_SAVOX = "savox bt";
	static final String DEVICE_ODT_CHIPS = "odt chips\u00ae 2.0";
	public static final String DEVICE_AINA_PTT = "APTT30032E";
	public static final String DEVICE_PRYMEBLU_BT_PTT2_ZD = "ptt-220";

	private static final String DEVICE_PLT_LEGEND = "plt_legend";
	private static final String DEVICE_PLT_VPRO = "plt_voyagerpro";

    /**
     * Returns null when neither check matches, so callers must handle devices that have no PTT
     * support.
     */
    @Nullable
	static BluetoothDevicePTTInterface getHeadsetInterface(
			@NonNull BluetoothDevice device, @NonNull Handler handler)	{

		String bluetoothDeviceName;

        // Any exception while reading the name is logged, and the name becomes "". An empty name
        // matches no PLT prefix, but the SPP check below still runs.
        try {
            bluetoothDeviceName = BluetoothUtils.Companion.getName(device);

            if (bluetoothDeviceName == null || StringUtils.isEmpty(bluetoothDeviceName)) {
                bluetoothDeviceName = "";
            }else{
                bluetoothDeviceName = bluetoothDeviceName.toLowerCase();
            }
            // Logs only the name's length and a hash, not the name itself.
            logger.info("Bluetooth Device name : "+ LogRedact.lengthAndHash(bluetoothDeviceName));
        } catch (Exception e) {
            bluetoothDeviceName = "";
            logger.error(UtilsTrace.printStackTrace(e));
        }



		// The SPP check runs first and uses the device itself, not the lowercased name, so it wins
		// over a PLT prefix match.
		if (SPPKnownPTTImpl.supports(device)){
            return new SPPKnownPTTImpl(handler, device);
		}
		else if(StringUtils.startsWithAny(bluetoothDeviceName, DEVICE_PLT_LEGEND, DEVICE_PLT_VPRO)){
			// 85 becomes the company id in the receiver's intent category, which is the same
			// category PlantronicsReceiver checks for.
			return new BroadcastReceiverPTTImpl(handler, 85,  device);
		}

        return null;
	}


}
