package com.norvibex.lanvodex.LanvodexSignal

import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.System.BrokerEvent
import com.norvibex.lanvodex.System.ChangeSignalFlow
import com.norvibex.lanvodex.Utils.RVLog
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow

/**
 * Production [LinkedDevicesRepository], backed by [ChangeSignalFlow] and
 * [LanvodexEncryptionCode.getLinkedDevices].
 *
 * Infrastructure (`myUserId`, `loadDevices`, `dcmPresent`) is injectable
 * and defaults to the production controller singletons. The device list is
 * re-queried whenever a linked device is reported added or removed.
 */
class ControllerLinkedDevicesRepository @JvmOverloads constructor(
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val myUserId: () -> String = { SessionManager.getInstance().getUserId() },
    private val loadDevices: () -> List<LinkedDevice> = { LanvodexEncryptionCode.getInstance().getLinkedDevices() },
    private val dcmPresent: (String, String) -> Boolean = { userId, deviceId ->
        LanvodexEncryptionCode.getInstance().isDCMPresentForDevice(userId, deviceId)
    },
) : LinkedDevicesRepository {

    // Any added or removed event reloads the full device list, not just the device that changed.
    override fun linkedDevices(): Flow<Array<LinkedDevice>> =
        ChangeSignalFlow.resilientTickedQuery(
            ChangeSignalFlow.changeTicks(
                listOf(
                    BrokerEvent("reload_linked_devices_added"),
                    BrokerEvent("reload_linked_devices_removed"),
                )
            ),
            logger,
            io = io,
        ) {
            // myUserId is read on every query rather than once at construction, so each rebuild
            // uses the current session user.
            buildLinkedDeviceArray(loadDevices(), myUserId(), dcmPresent)
        }

    companion object {
        private val logger = RVLog("LinkedDevicesRepository")
    }
}
