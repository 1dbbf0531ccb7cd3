/*
 * Wraps Android Bluetooth calls that need runtime permission so that each one returns a neutral
 * value instead of calling the platform when permission is missing. Every method branches the same
 * way. When BuildConfigUtil.isSOrGreater() is true, it first asks PermUtils for the connect
 * permission (the scan permission in cancelDiscovery); otherwise it calls the platform API
 * directly. The fallbacks differ by method, so a caller cannot tell a denied permission from a
 * genuinely empty or absent result. Methods without a Context parameter take theirs from
 * LanvodexApplication.getContext().
 */
package com.norvibex.lanvodex.AudioControl.Bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.ParcelUuid
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.BuildConfigUtil
import com.norvibex.lanvodex.Utils.PermUtils
import java.io.IOException
import java.util.UUID
import org.apache.commons.collections4.CollectionUtils
import org.apache.commons.lang3.ArrayUtils

class BluetoothUtils {
    companion object {
        /**
         * Without permission this returns an empty commons-collections collection. On the direct
         * path the adapter's bonded set is passed through unchanged.
         */
        @SuppressLint("MissingPermission")
        fun getBondedDevices(btAdapter: BluetoothAdapter): Collection<BluetoothDevice>? {
            return if (BuildConfigUtil.isSOrGreater())
                if (PermUtils.isBluetoothConnectPermAvailable(LanvodexApplication.getContext())) btAdapter.bondedDevices else CollectionUtils.emptyCollection()
            else
                btAdapter.bondedDevices
        }

        /**
         * This is the headset-profile overload. Without permission it returns a new empty
         * ArrayList, so callers iterate zero devices rather than handle an exception.
         */
        @SuppressLint("MissingPermission")
        fun getConnectedDevices(btHeadset: BluetoothHeadset): List<BluetoothDevice>? {
            return if (BuildConfigUtil.isSOrGreater())
                if (PermUtils.isBluetoothConnectPermAvailable(LanvodexApplication.getContext())) btHeadset.connectedDevices else ArrayList()
            else
                btHeadset.connectedDevices
        }

        /**
         * Without permission this returns false, the same answer as a device whose headset audio
         * link is down.
         */
        @SuppressLint("MissingPermission")
        fun isAudioConnected(btHeadset: BluetoothHeadset, bluetoothDevice: BluetoothDevice): Boolean {
            return if (BuildConfigUtil.isSOrGreater())
                if (PermUtils.isBluetoothConnectPermAvailable(LanvodexApplication.getContext())) btHeadset.isAudioConnected(
                    bluetoothDevice
                ) else false
            else
                btHeadset.isAudioConnected(bluetoothDevice)
        }

        /**
         * Without permission this returns null, the same as a device reporting no class, so
         * callers reading major or minor class must null-check in both cases.
         */
        @SuppressLint("MissingPermission")
        fun getBluetoothClass(bluetoothDevice: BluetoothDevice): BluetoothClass? {
            return if (BuildConfigUtil.isSOrGreater())
                if (PermUtils.isBluetoothConnectPermAvailable(LanvodexApplication.getContext())) bluetoothDevice.bluetoothClass else null
            else
                bluetoothDevice.bluetoothClass
        }

        /**
         * This falls back to the literal "X" rather than null, so an emptiness check on the name
         * passes even though the real name was never read.
         */
        @SuppressLint("MissingPermission")
        fun getName(bluetoothDevice: BluetoothDevice): String? {
            return if (BuildConfigUtil.isSOrGreater())
                if (PermUtils.isBluetoothConnectPermAvailable(LanvodexApplication.getContext())) bluetoothDevice.name else "X"
            else
                bluetoothDevice.name
        }

        /**
         * Without permission this returns -1, which matches none of the platform's DEVICE_TYPE_
         * constants, so a when over those constants falls into its else branch.
         */
        @SuppressLint("MissingPermission")
        fun getType(bluetoothDevice: BluetoothDevice): Int {
            return if (BuildConfigUtil.isSOrGreater())
                if (PermUtils.isBluetoothConnectPermAvailable(LanvodexApplication.getContext())) bluetoothDevice.type else -1
            else
                bluetoothDevice.type
        }

        /**
         * This uses the same -1 fallback as getType, which is distinct from BOND_NONE,
         * BOND_BONDING and BOND_BONDED.
         */
        @SuppressLint("MissingPermission")
        fun getBondState(bluetoothDevice: BluetoothDevice): Int {
            return if (BuildConfigUtil.isSOrGreater())
                if (PermUtils.isBluetoothConnectPermAvailable(LanvodexApplication.getContext())) bluetoothDevice.bondState else -1
            else
                bluetoothDevice.bondState
        }

        /**
         * Without permission this returns an empty array. The direct path can still return null
         * when the device has no cached service UUIDs.
         */
        @SuppressLint("MissingPermission")
        fun getUUIDs(bluetoothDevice: BluetoothDevice): Array<ParcelUuid>? {
            return if (BuildConfigUtil.isSOrGreater())
                if (PermUtils.isBluetoothConnectPermAvailable(LanvodexApplication.getContext())) bluetoothDevice.uuids else arrayOf()
            else
                bluetoothDevice.uuids
        }

        /**
         * This is the A2DP overload, with the same empty-list fallback as the headset version.
         */
        @SuppressLint("MissingPermission")
        fun getConnectedDevices(btA2dp: BluetoothA2dp): List<BluetoothDevice>? {
            return if (BuildConfigUtil.isSOrGreater())
                if (PermUtils.isBluetoothConnectPermAvailable(LanvodexApplication.getContext())) btA2dp.connectedDevices else ArrayList()
            else
                btA2dp.connectedDevices
        }

        /**
         * ArrayUtils.contains treats a null uuids array as not containing the value. A device with
         * no cached UUIDs therefore reports false, just like the no-permission case.
         */
        @SuppressLint("MissingPermission")
        fun supportsSPP(device: BluetoothDevice, sppParcelUUID: ParcelUuid): Boolean {
            return if (BuildConfigUtil.isSOrGreater())
                if (PermUtils.isBluetoothConnectPermAvailable(LanvodexApplication.getContext())) ArrayUtils.contains(device.uuids, sppParcelUUID) else false
            else
                ArrayUtils.contains(device.uuids, sppParcelUUID)
        }

        /**
         * Discovery is cancelled only if it is running. On the permission-checked path the guard
         * is the scan permission rather than connect, and if that is missing the call does
         * nothing.
         */
        @SuppressLint("MissingPermission")
        fun cancelDiscovery(context: Context, bluetoothAdapter: BluetoothAdapter) {
            if (BuildConfigUtil.isSOrGreater()) {
                if (PermUtils.isBluetoothScanPermAvailable(context)) {
                    if (bluetoothAdapter.isDiscovering) {
                        bluetoothAdapter.cancelDiscovery()
                    }
                }
            } else {
                if (bluetoothAdapter.isDiscovering) {
                    bluetoothAdapter.cancelDiscovery()
                }
            }
        }

        /**
         * Without permission this returns null instead of throwing, so callers must null-check
         * before connecting. The platform call itself can still throw IOException.
         */
        @SuppressLint("MissingPermission")
        @Throws(IOException::class)
        fun createRfcommSocketToServiceRecord(context: Context, bluetoothDevice: BluetoothDevice, uuid: UUID): BluetoothSocket? {
            return if (BuildConfigUtil.isSOrGreater())
                if (PermUtils.isBluetoothConnectPermAvailable(context)) bluetoothDevice.createRfcommSocketToServiceRecord(uuid) else null
            else
                bluetoothDevice.createRfcommSocketToServiceRecord(uuid)
        }

        /**
         * This is the insecure-socket counterpart of createRfcommSocketToServiceRecord, with the
         * same null fallback and IOException behaviour.
         */
        @SuppressLint("MissingPermission")
        @Throws(IOException::class)
        fun createInsecureRfcommSocketToServiceRecord(context: Context, bluetoothDevice: BluetoothDevice, uuid: UUID): BluetoothSocket? {
            return if (BuildConfigUtil.isSOrGreater())
                if (PermUtils.isBluetoothConnectPermAvailable(context)) bluetoothDevice.createInsecureRfcommSocketToServiceRecord(uuid) else null
            else
                bluetoothDevice.createInsecureRfcommSocketToServiceRecord(uuid)
        }

        /**
         * Unlike the other wrappers, a missing permission here throws IOException with a fixed
         * message, so it reaches the same catch block as a failed connection attempt.
         */
        @SuppressLint("MissingPermission")
        @Throws(IOException::class)
        fun connect(context: Context, socket: BluetoothSocket) {
            return if (BuildConfigUtil.isSOrGreater())
                if (PermUtils.isBluetoothConnectPermAvailable(context)) socket.connect() else throw IOException("Bluetooth connect unavailable")
            else
                socket.connect()
        }
    }

}
