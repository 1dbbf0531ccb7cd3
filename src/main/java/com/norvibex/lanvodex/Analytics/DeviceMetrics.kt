package com.norvibex.lanvodex.Analytics

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import com.norvibex.lanvodex.AudioControl.Bluetooth.BluetoothUtils
import com.norvibex.lanvodex.Preferences.Preferences
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.PermUtils

/**
 * Helpers that report device properties as stable strings for analytics
 * payloads. Same modeling as [BluetoothMetrics].
 */
object DeviceMetrics {

    /**
     * App flavor identifier — always "lanvodex".
     */
    @JvmStatic
    fun appFlavor(): String = "lanvodex"

    /** OS API level (e.g. "30" for Android 11). */
    @JvmStatic
    fun osApiLevel(): String = Build.VERSION.SDK_INT.toString()

    /**
     * 64-bit ABI hint. `"true"` if any 64-bit ABI is supported
     * (arm64-v8a / x86_64).
     */
    @JvmStatic
    fun cpuAbi64Bit(): String {
        // A device with only 32-bit ABIs has an empty array here, which gives "false".
        val abis = Build.SUPPORTED_64_BIT_ABIS
        return (abis != null && abis.isNotEmpty()).toString()
    }

    /** `"true"` on API 31+ (Android 12 and later). */
    @JvmStatic
    fun supportsCommDevice(): String = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S).toString()

    /**
     * `"true"` when the OS supports the LE-Audio APIs that arrived in
     * Android 13.
     */
    @JvmStatic
    fun supportsBleAudio(): String = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU).toString()

    /**
     * 1,073,741,824 bytes, a binary gigabyte.
     */
    private const val GB = 1024L * 1024L * 1024L

    /**
     * Classify total device RAM into a tag.
     *
     * Buckets:
     *   "low"  - < 2GB
     *   "mid"  - 2-4GB
     *   "high" - > 4GB
     *   "unknown" - if we couldn't read RAM at all
     */
    internal fun ramTier(totalBytes: Long): String {
        // Zero and the -1 error value from totalRamBytes both give "unknown".
        if (totalBytes <= 0L) return "unknown"
        return when {
            // Exactly 2 GB falls through to "mid". 3,221,225,472 bytes (3 GB) is "mid".
            totalBytes < 2L * GB -> "low"
            // Exactly 4 GB is still "mid". 4 GB plus one byte is "high".
            totalBytes <= 4L * GB -> "mid"
            else                 -> "high"
        }
    }

    /** Read total device RAM in bytes, returning -1 on error. */
    private fun totalRamBytes(context: Context): Long {
        return try {
            // A null or unexpected service makes the cast throw. The catch below turns that into
            // -1.
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val mi = ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            mi.totalMem
        } catch (e: Exception) {
            -1L
        }
    }

    /** Convenience entry point that does the read + classify in one step. */
    @JvmStatic
    fun deviceRamTier(context: Context): String = ramTier(totalRamBytes(context))

    /**
     * Map the integer mic-routing preference (the ordinal of
     * `Preferences.MIC_ROUTING_OPTIONS`) to a stable lowercase tag.
     */
    internal fun micRoutingOptionFromOrdinal(option: Int?): String = when (option) {
        // Stored values are compared to enum ordinals, so reordering MIC_ROUTING_OPTIONS changes
        // how saved prefs map. A null value matches no branch.
        Preferences.MIC_ROUTING_OPTIONS.LATEST.ordinal   -> "latest"
        Preferences.MIC_ROUTING_OPTIONS.LEGACY.ordinal   -> "legacy"
        Preferences.MIC_ROUTING_OPTIONS.DISABLED.ordinal -> "disabled"
        else                                             -> "unknown"
    }

    /** Convenience: read the pref live (Application + Prefs are global singletons). */
    @JvmStatic
    fun micRoutingOption(): String {
        // With no application instance, v is null and the result is "unknown". An unset pref reads
        // as DEFAULT_MIC_CONTROL_OPTION.
        val v = LanvodexApplication.getInstance()?.preferences
            ?.readInt(
                /*key=*/"audio_mic_routing",
                /*defaultValue=*/Preferences.DEFAULT_MIC_CONTROL_OPTION,
            )
        return micRoutingOptionFromOrdinal(v)
    }

    /**
     * `btConnectGranted` reflects the runtime-permission state. On
     * devices < API 31 the BLUETOOTH_CONNECT permission doesn't
     * exist, so we report "implicit" rather than
     * `true` to disambiguate the trivial-grant case.
     */
    @JvmStatic
    fun btConnectGranted(context: Context): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return "implicit"
        return PermUtils.isBluetoothConnectPermAvailable(context).toString()
    }

    /**
     * `btLeSupported` - does the system report BLE feature flag?
     */
    @JvmStatic
    fun btLeSupported(context: Context): String =
        context.packageManager
            .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
            .toString()

    /**
     * `bt5_2mPhy` - does the controller support the LE 2M PHY?
     * Any unexpected platform behavior counts as "unknown" rather
     * than crashing the metric emit.
     */
    @JvmStatic
    fun bt5_2mPhy(context: Context): String {
        return try {
            // isLe2MPhySupported needs API 26. With no manager or adapter the result is "false",
            // not "unknown".
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return "false"
            val bm = context.getSystemService(Context.BLUETOOTH_SERVICE) as? android.bluetooth.BluetoothManager
            val adapter = bm?.adapter
            (adapter?.isLe2MPhySupported ?: false).toString()
        } catch (e: Exception) {
            "unknown"
        }
    }

    /**
     * `hasBondedBtAudio` - does the user own any *paired* BT audio
     * device. Without BLUETOOTH_CONNECT on API 31+, or without an
     * adapter, we report "unknown".
     */
    @JvmStatic
    fun hasBondedBtAudio(context: Context): String {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Without the permission the bonded list can't be read, so the answer is "unknown"
                // rather than "false".
                if (!PermUtils.isBluetoothConnectPermAvailable(context)) {
                    return "unknown"
                }
            }
            val bm = context.getSystemService(Context.BLUETOOTH_SERVICE) as? android.bluetooth.BluetoothManager
            // No adapter gives "unknown", but a null bonded set gives "false".
            val adapter = bm?.adapter ?: return "unknown"
            val bonded: Collection<android.bluetooth.BluetoothDevice> =
                BluetoothUtils.getBondedDevices(adapter) ?: return "false"
            val hasAudio = bonded.filterNotNull().any { device ->
                val bc = BluetoothUtils.getBluetoothClass(device)
                // A device counts if its class advertises the AUDIO service or has major class
                // AUDIO_VIDEO. Devices with a null class never count.
                bc != null && (bc.hasService(android.bluetooth.BluetoothClass.Service.AUDIO) ||
                               bc.majorDeviceClass == android.bluetooth.BluetoothClass.Device.Major.AUDIO_VIDEO)
            }
            hasAudio.toString()
        } catch (e: Exception) {
            "unknown"
        }
    }
}
