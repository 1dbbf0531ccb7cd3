package com.norvibex.lanvodex.LanvodexSignal

import kotlinx.coroutines.flow.Flow

/**
 * Data layer for the Other Devices list: an interface with a
 * [kotlinx.coroutines.flow.Flow]-based contract, plus a
 * [buildLinkedDeviceArray] top-level transform.
 */
interface LinkedDevicesRepository {
    /**
     * Stream of the linked-device list.
     */
    fun linkedDevices(): Flow<Array<LinkedDevice>>
}

/**
 * Sets the DCM availability of each entry from [dcmPresent], then
 * returns the devices as an array.
 *
 * [dcmPresent] takes (myUserId, deviceId).
 */
fun buildLinkedDeviceArray(
    devices: List<LinkedDevice>,
    myUserId: String,
    dcmPresent: (String, String) -> Boolean
): Array<LinkedDevice> {
    // Mutates the passed LinkedDevice objects in place, so anyone holding the list sees the
    // updated flag.
    devices.forEach { device ->
        device.isDCMAvailable = dcmPresent(myUserId, device.deviceId)
    }
    // An empty list yields an empty array.
    return devices.toTypedArray()
}
