/*
 * A Telecom ConnectionService that accepts a new self-managed VoIP connection only when the
 * request carries a placement id the app issued earlier. The companion object holds shared state
 * guarded by stateLock: an id counter, the set of pending ids and the single current connection.
 * The expected order is that a caller gets an id from notePlacementRequested and puts it in the
 * request extras under EXTRA_PLACEMENT_ID. Telecom then calls onCreateIncomingConnection or
 * onCreateOutgoingConnection, which route to handleNewConnection. That method consumes the id,
 * ends any previous connection, then configures and activates the new one. The failure callbacks,
 * cancelPendingPlacements and endCall drop pending ids, so a later request carrying one of them is
 * rejected.
 */
package com.norvibex.lanvodex.telephony

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle
import android.telecom.RemoteConference
import android.telecom.RemoteConnection
import android.telecom.TelecomManager
import android.telecom.VideoProfile

import androidx.annotation.RequiresApi

import com.norvibex.lanvodex.Utils.BuildConfigUtil
import com.norvibex.lanvodex.Utils.RVLog

import java.util.HashSet

@RequiresApi(Build.VERSION_CODES.O)
class LanvodexTelecomConnectionService : ConnectionService() {

    override fun onUnbind(intent: Intent?): Boolean {
        return super.onUnbind(intent)
    }

    /**
     * A null request, or a false result from
     * BuildConfigUtil.isAndroidVersionGreaterOrEqualThanP(), defers to the base class. Otherwise
     * handleNewConnection decides, and it returns null when the placement id is not pending.
     */
    override fun onCreateIncomingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ): Connection? {
        if(request == null) {
            return super.onCreateIncomingConnection(
                connectionManagerPhoneAccount,
                request
            )
        } else {
            if (BuildConfigUtil.isAndroidVersionGreaterOrEqualThanP()) {
                return handleNewConnection(request)
            }
            else {
                return super.onCreateIncomingConnection(
                    connectionManagerPhoneAccount,
                    request
                )
            }
        }
    }

    /**
     * Drops the request's placement id so that it can no longer be accepted if it arrives again.
     */
    override fun onCreateIncomingConnectionFailed(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ) {
        consumeFailedPlacement("incoming", request)
        super.onCreateIncomingConnectionFailed(connectionManagerPhoneAccount, request)
    }

    override fun onCreateOutgoingConnectionFailed(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ) {
        consumeFailedPlacement("outgoing", request)
        super.onCreateOutgoingConnectionFailed(connectionManagerPhoneAccount, request)
    }

    /**
     * Routed the same way as incoming requests, so outgoing calls also need a pending placement
     * id.
     */
    override fun onCreateOutgoingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ): Connection? {
        if(request == null) {
            return super.onCreateOutgoingConnection(
                connectionManagerPhoneAccount,
                request
            )
        } else {
            if (BuildConfigUtil.isAndroidVersionGreaterOrEqualThanP()) {
                return handleNewConnection(request)
            }
            else {
                return super.onCreateOutgoingConnection(
                    connectionManagerPhoneAccount,
                    request
                )
            }
        }
    }
    override fun onCreateOutgoingHandoverConnection(
        fromPhoneAccountHandle: PhoneAccountHandle?,
        request: ConnectionRequest?
    ): Connection? {
        return super.onCreateOutgoingHandoverConnection(
            fromPhoneAccountHandle,
            request
        )
    }
    override fun onCreateIncomingHandoverConnection(
        fromPhoneAccountHandle: PhoneAccountHandle?,
        request: ConnectionRequest?
    ): Connection? {
        return super.onCreateIncomingHandoverConnection(fromPhoneAccountHandle, request)
    }

    override fun onHandoverFailed(request: ConnectionRequest?, error: Int) {
        super.onHandoverFailed(request, error)
    }
    override fun onConference(connection1: Connection?, connection2: Connection?) {
        super.onConference(connection1, connection2)
    }



    override fun onRemoteConferenceAdded(conference: RemoteConference?) {
        super.onRemoteConferenceAdded(conference)
    }

    override fun onRemoteExistingConnectionAdded(connection: RemoteConnection?) {
        super.onRemoteExistingConnectionAdded(connection)
    }


    /**
     * Marks the connection self-managed, audio-only and using VoIP audio mode, with a fixed caller
     * name, and keeps the request's account handle in the extras. It then calls setActive straight
     * away, so the connection never enters a ringing or dialing state here.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun placeCall(connection: LanvodexVoIPConnection, request: ConnectionRequest) {
        connection.apply {
            setAddress(request.address, TelecomManager.PRESENTATION_ALLOWED)
            connectionProperties = Connection.PROPERTY_SELF_MANAGED
            setCallerDisplayName("Lanvodex_VoIP", TelecomManager.PRESENTATION_ALLOWED)
            videoState = VideoProfile.STATE_AUDIO_ONLY
            audioModeIsVoip = true

            val bundle = Bundle().apply {
              putParcelable(LanvodexVoIPConnection.EXTRA_PHONE_ACCOUNT_HANDLE, request.accountHandle)
            }
            connection.putExtras(bundle)
            setActive()
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun handleNewConnection(request: ConnectionRequest?): LanvodexVoIPConnection? {
        if (request == null) return null
        // When the extra is missing, the thread id falls back to the empty string.
        val threadFound = request.extras?.getString(PhoneAccountUtils.extraTelcoThreadId)?: ""
        // Ids are issued from 1 upward, so a missing extra, which reads as NO_PLACEMENT_ID (-1),
        // never matches a pending id.
        val placementId = placementIdOf(request)
        synchronized(stateLock) {
            // Only requests whose placement id is still pending are accepted; unknown
            // Telecom-initiated requests are rejected.
            if (!pendingPlacementIds.remove(placementId)) {
                return null
            }
            // The previous connection is disconnected with LOCAL and destroyed while the lock is
            // held, so only one connection stays referenced.
            lanvodexVoIPConnection?.let { endCall(it) }
            val connection = LanvodexVoIPConnection(threadFound)

            placeCall(connection, request)

            // Stored so that the companion endCall() can later end this connection.
            lanvodexVoIPConnection = connection
            return connection
        }
    }


    companion object {
        private val logger = RVLog(LanvodexTelecomConnectionService::class.java.simpleName)
        /**
         * Kept in the companion, so every service instance shares it; read and written only under
         * stateLock.
         */
        private var lanvodexVoIPConnection: LanvodexVoIPConnection? = null
        private var nextPlacementId = 0L
        private val stateLock = Any()
        private val pendingPlacementIds = HashSet<Long>()
        private const val NO_PLACEMENT_ID = -1L
        const val EXTRA_PLACEMENT_ID =
            "lanvodex_telecom_placement_id"

        /**
         * Uses pre-increment, so with the counter at 0 the call returns 1 and adds 1 to the
         * pending set. The two steps happen under the same lock.
         */
        internal fun notePlacementRequested(): Long =
            synchronized(stateLock) {
                (++nextPlacementId).also { pendingPlacementIds += it }
            }

        /**
         * Discards every outstanding id, so every request already in flight is rejected when it
         * reaches handleNewConnection.
         */
        internal fun cancelPendingPlacements() {
            synchronized(stateLock) {
                pendingPlacementIds.clear()
            }
        }

        /**
         * Removing an id that is absent, or -1 from a request with no extra, changes nothing.
         */
        internal fun consumeFailedPlacement(
            kind: String,
            request: ConnectionRequest?
        ) {
            val placementId = placementIdOf(request)
            synchronized(stateLock) {
                pendingPlacementIds -= placementId
            }
        }

        /**
         * Returns -1 for a null request, for null extras and for a missing key.
         */
        private fun placementIdOf(request: ConnectionRequest?): Long =
            request?.extras?.getLong(
                EXTRA_PLACEMENT_ID,
                NO_PLACEMENT_ID,
            ) ?: NO_PLACEMENT_ID

        /**
         * Clears the pending ids and detaches the current connection under the lock, then ends it
         * outside the lock. A second call finds null and does nothing.
         */
        fun endCall() {
            val connection = synchronized(stateLock) {
                pendingPlacementIds.clear()
                lanvodexVoIPConnection.also { lanvodexVoIPConnection = null }
            }
            connection?.let(::endCall)
        }

        /**
         * setDisconnected is skipped when the state is already DISCONNECTED, but destroy is called
         * in every case.
         */
        internal fun endCall(lanvodexVoIPConnection: LanvodexVoIPConnection) {
            if (lanvodexVoIPConnection.state != Connection.STATE_DISCONNECTED) {
                lanvodexVoIPConnection.setDisconnected(
                    DisconnectCause(
                        DisconnectCause.LOCAL
                    )
                )
            }
            lanvodexVoIPConnection.destroy()
        }
    }
}
