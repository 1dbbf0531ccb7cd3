package com.norvibex.lanvodex.Network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.annotation.VisibleForTesting
import androidx.core.content.ContextCompat
import com.norvibex.lanvodex.System.ErrorReporter
import com.norvibex.lanvodex.System.MessageBroker
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils

/**
 * System-wide network connectivity listener with explicit state transition handling.
 *
 * ## Purpose
 * Monitors Android network state changes and broadcasts connectivity events
 * via MessageBroker on the "network connectivity" channel.
 *
 * ## Network Transition Messages
 * Broadcasts ConnectivityInfo messages with three types:
 *
 * 1. **CONNECTIVITY_LOST** (type=0): Complete network loss
 *    - Sent when: Network changes to UNKNOWN state (no WiFi, no cellular)
 *
 * 2. **CONNECTIVITY_RESTORED** (type=1): Network recovery
 *    - Sent when: Network appears after UNKNOWN state
 *
 * 3. **CONNECTIVITY_REFRESH** (type=2): Network configuration changed
 *    - Sent when: Transition between different non-UNKNOWN states OR
 *                 same state and the network is validated
 *
 * ## Deduplication Logic
 * REFRESH messages are suppressed within a time window after the last one:
 * - 60s for API 35+, 40s for earlier versions
 * - CONNECTIVITY_LOST and CONNECTIVITY_RESTORED reset the window and are never deduplicated
 *
 * ## Thread Safety
 * - getInstance(): Synchronized
 * - startListening/stopListening: Synchronized on instance
 * - getLastKnownNetworkType: Volatile reads
 */
class ConnectivityListener private constructor() : ConnectivityManager.NetworkCallback() {

    companion object {
        const val LAST_KNOWN_CONNECTION_WIFI = "WIFI"
        private const val LAST_KNOWN_CONNECTION_CELLULAR = "CELLULAR"
        private const val LAST_KNOWN_CONNECTION_UNKNOWN = "UNKNOWN"

        private val logger = RVLog("ConnectivityListener")

        /**
         * Retrieve the singleton instance of ConnectivityListener.
         *
         * ## Thread Safety
         * Synchronized for safe concurrent access.
         *
         * @return Singleton instance, created on first call
         */
        @JvmStatic
        @Synchronized
        fun getInstance(): ConnectivityListener {
            // Creation happens under the class-level lock from @Synchronized, so only one instance
            // is ever built.
            if (sInstance == null) {
                sInstance = ConnectivityListener()
            }
            return sInstance!!
        }

        /**
         * Current network type name as reported by Utils.getCurrentNetworkTypeName().
         */
        @JvmStatic
        val currentNetworkType: String
            get() = Utils.getCurrentNetworkTypeName()

        @Volatile
        private var sInstance: ConnectivityListener? = null
    }

    /**
     * Get the last known network type.
     *
     * ## Returns
     * - "WIFI" if last known transport was WiFi
     * - "CELLULAR" if last known transport was cellular
     * - "UNKNOWN" if offline or last state was unknown
     *
     * @return Last known network type
     */
    @Volatile
    var lastKnownNetworkType: String = LAST_KNOWN_CONNECTION_UNKNOWN
        /**
         * This changes only through setLastKnownNetworkType, so its value is always one of the
         * three constants.
         */
        private set

    @Volatile
    private var connectivityManager: ConnectivityManager? = null

    @Volatile
    private var isListening: Boolean = false

    /**
     * Check if device currently has any network connection.
     *
     * @return true if network available
     */
    fun hasNetwork(): Boolean {
        // Unlike isOnWifiNetwork(), this queries Utils at call time rather than using tracked
        // state.
        return Utils.hasNetwork()
    }

    /**
     * Check if device is currently connected to WiFi.
     *
     * @return true if last known network type is WIFI
     */
    fun isOnWifiNetwork(): Boolean {
        // This reflects the last callback-derived state, not a live query. It reads false until
        // the first callback arrives.
        return lastKnownNetworkType == LAST_KNOWN_CONNECTION_WIFI
    }

    /**
     * NetworkCallback: Called when network becomes available.
     *
     * @param network The newly available Network
     */
    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        // No capabilities are passed, so they are looked up for this network.
        onChangeInActiveNetwork(network)
    }

    /**
     * NetworkCallback: Called when network is lost.
     *
     * ## Special Handling
     * If another network is already active (e.g., WiFi lost but Cellular still active),
     * evaluates that active network instead.
     *
     * Otherwise delegates to onChangeInActiveNetwork() for the lost network.
     *
     * @param network The lost Network
     */
    override fun onLost(network: Network) {
        super.onLost(network)
        val msg: String
        // The service is looked up from the application context here. It does not rely on the
        // connectivityManager field, which stopListening() clears.
        val connectivityManager =
            ContextCompat.getSystemService(
                LanvodexApplication.getContext(),
                ConnectivityManager::class.java
            )
        val activeNetwork: Network? = connectivityManager?.activeNetwork

        // If a different network is still active, evaluate that one instead.
        if (activeNetwork != null && activeNetwork != network) {
            msg = "onLost > Network lost but another network is active, checking active network"
            logger.info(msg)

            onChangeInActiveNetwork(activeNetwork)
            return
        }

        msg = "onLost > Network lost and no other active network"
        logger.info(msg)

        // Passing null still makes onChangeInActiveNetwork look up capabilities for the lost
        // network. If none come back, the state is UNKNOWN and LOST is posted when the last known
        // type was online.
        onChangeInActiveNetwork(network, null)
    }

    /**
     * NetworkCallback: Called when network capabilities change.
     *
     * Passes capabilities to avoid additional system lookups.
     *
     * @param network The Network whose capabilities changed
     * @param networkCapabilities The new NetworkCapabilities
     */
    override fun onCapabilitiesChanged(
        network: Network,
        networkCapabilities: NetworkCapabilities
    ) {
        super.onCapabilitiesChanged(network, networkCapabilities)
        // Updates for a network other than the active one (for example background cellular
        // while on WiFi) are ignored.
        val activeNetwork = ContextCompat.getSystemService(
            LanvodexApplication.getContext(),
            ConnectivityManager::class.java
        )?.activeNetwork
        if (activeNetwork != null && activeNetwork != network) {
            return
        }
        // Capability updates arrive repeatedly for the same network. The duplicate window keeps
        // validated same-state updates from posting a REFRESH each time.
        onChangeInActiveNetwork(network, networkCapabilities)
    }

    /**
     * NetworkCallback: Called when the network blocked status for this app changes.
     *
     * ## Handling
     * Only processes if FirebaseRemoteConfigManager.isConnectivityBlockAwareEnabled() == true.
     * Detects transitions from unblocked → blocked and vice versa.
     *
     * ## Message Dispatch
     * - **Blocked transition**: Posts CONNECTIVITY_LOST
     * - **Unblocked transition**: Posts CONNECTIVITY_RESTORED
     * - No transition: Logs for debugging
     *
     * @param network The network whose blocking status changed
     * @param blocked true if now blocked, false if now unblocked
     */
    override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
        // The status is recorded before the remote-config check. Transitions are therefore tracked
        // even while the feature is off, and turning it on compares against the real last value.
        val wasBlocked = lastBlockedStatus
        lastBlockedStatus = blocked

        if (!FirebaseRemoteConfigManager.isConnectivityBlockAwareEnabled()) {
            return
        }

        when {
            // A null wasBlocked counts as unblocked. The first callback with blocked=true posts
            // LOST, while a first callback with blocked=false posts nothing.
            blocked && wasBlocked != true -> {
                // Network just became blocked — treat as connection lost
                logger.warn("onBlockedStatusChanged > uid network BLOCKED (background restriction) - treating as CONNECTIVITY_LOST")
                // Blocking neither changes lastKnownNetworkType nor resets the REFRESH window.
                // isOnWifiNetwork() can still return true while blocked.
                postConnectivityMessage(ConnectivityInfo.CONNECTIVITY_LOST, LAST_KNOWN_CONNECTION_UNKNOWN, lastKnownNetworkType)
            }
            !blocked && wasBlocked == true -> {
                // Network just became unblocked — treat as connection restored
                logger.info("onBlockedStatusChanged > uid network UNBLOCKED - treating as CONNECTIVITY_RESTORED")
                // The order is reversed from the LOST case above: current is the tracked type and
                // previous is UNKNOWN.
                postConnectivityMessage(ConnectivityInfo.CONNECTIVITY_RESTORED, lastKnownNetworkType, LAST_KNOWN_CONNECTION_UNKNOWN)
            }
            else -> {
                logger.debug("onBlockedStatusChanged > blocked=$blocked (no transition)")
            }
        }
    }

    @VisibleForTesting
    fun resetBlockedStatusForTest() {
        // After a reset, the next blocked=true posts LOST and the next blocked=false posts
        // nothing.
        lastBlockedStatus = null
    }

    /** Last reported blocked status, used to detect transitions. */
    @Volatile
    private var lastBlockedStatus: Boolean? = null

    /**
     * Handle any change in active network state with unified logic.
     *
     * ## Parameters
     * @param network The Network whose state changed
     * @param networkCapabilities Optional NetworkCapabilities; auto-fetched if not provided
     *
     * ## Message Dispatch Logic
     * 1. Extract WiFi and Cellular transport flags
     * 2. Determine explicit network state via determineNetworkState()
     * 3. Check transition in order:
     *    a. Connection lost: → CONNECTIVITY_LOST
     *    b. Connection restored: UNKNOWN → specific transport → CONNECTIVITY_RESTORED
     *    c. Network switch: Different online states → CONNECTIVITY_REFRESH (if not duplicate)
     *    d. Potential refresh: Same state and validated → CONNECTIVITY_REFRESH (if not duplicate)
     *    e. Otherwise: Just update tracking variable
     *
     * @see determineNetworkState for state mapping
     * @see isThisDuplicateRefreshCall for deduplication logic
     * @see postConnectivityMessage for message dispatch
     */
    private fun onChangeInActiveNetwork(network: Network, networkCapabilities: NetworkCapabilities? = null) {
        val connectivityManager = ContextCompat.getSystemService(
            LanvodexApplication.getContext(),
            ConnectivityManager::class.java
        )
        val capabilities = networkCapabilities ?: connectivityManager?.getNetworkCapabilities(network)
        val hasWifi = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        val hasCellular = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
        // This stays nullable when no capabilities are available. Only an explicit true counts as
        // validated.
        val hasValidated = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

        // PHASE 1: Determine current active network state
        val currentState = determineNetworkState(hasWifi, hasCellular)

        // PHASE 2: Classify the transition type
        val isConnectionLost = isConnectionLost(currentState)
        val isConnectionRestored = isConnectionRestored(currentState)
        val isNetworkSwitch = isNetworkSwitch(currentState)
        val isPotentialRefresh = isPotentialRefresh(currentState, hasValidated)

        // PHASE 3: Handle connection events (four cases: lost, restored, switch, refresh)
        when {
            isConnectionLost -> handleConnectionLost(currentState)
            isConnectionRestored -> handleConnectionRestored(currentState)
            isNetworkSwitch -> handleNetworkSwitch(currentState, hasValidated)
            isPotentialRefresh -> handlePotentialRefresh(currentState)
            // No event to send: just update tracking variable
            else -> setLastKnownNetworkType(hasWifi, hasCellular)
        }
    }

    /**
     * Phase 1: Determine the current network state from transport flags.
     *
     * ## Logic
     * Maps WiFi/Cellular flags to explicit state strings with WiFi priority:
     * - hasWifi=true → "WIFI" (regardless of cellular presence)
     * - hasWifi=false && hasCellular=true → "CELLULAR"
     * - Both false → "UNKNOWN" (offline)
     *
     * @param hasWifi Whether WiFi transport is available
     * @param hasCellular Whether Cellular transport is available
     * @return Current state: "WIFI", "CELLULAR", or "UNKNOWN"
     */
    private fun determineNetworkState(hasWifi: Boolean, hasCellular: Boolean): String {
        return when {
            // WiFi outranks cellular, so a network reporting both transports is tracked as WIFI.
            hasWifi -> LAST_KNOWN_CONNECTION_WIFI
            hasCellular -> LAST_KNOWN_CONNECTION_CELLULAR
            else -> LAST_KNOWN_CONNECTION_UNKNOWN
        }
    }

    /**
     * Phase 2a: Detect connection loss transition (any state → UNKNOWN).
     *
     * @param currentState The new network state
     * @return true if connection lost: (currentState == UNKNOWN && lastKnownNetworkType != UNKNOWN)
     */
    private fun isConnectionLost(currentState: String): Boolean {
        return currentState == LAST_KNOWN_CONNECTION_UNKNOWN && lastKnownNetworkType != LAST_KNOWN_CONNECTION_UNKNOWN
    }

    /**
     * Phase 2b: Detect connection restoration transition (UNKNOWN → WIFI/CELLULAR).
     *
     * @param currentState The new network state
     * @return true if connection restored: (lastKnownNetworkType == UNKNOWN && currentState != UNKNOWN)
     */
    private fun isConnectionRestored(currentState: String): Boolean {
        return lastKnownNetworkType == LAST_KNOWN_CONNECTION_UNKNOWN && currentState != LAST_KNOWN_CONNECTION_UNKNOWN
    }

    /**
     * Phase 2c: Detect network switch transition (between two different non-UNKNOWN states).
     *
     * ## Common Examples
     * - WIFI → CELLULAR
     * - CELLULAR → WIFI
     *
     * @param currentState The new network state
     * @return true if network switched between two different online states
     */
    private fun isNetworkSwitch(currentState: String): Boolean {
        return currentState != lastKnownNetworkType &&
                lastKnownNetworkType != LAST_KNOWN_CONNECTION_UNKNOWN &&
                currentState != LAST_KNOWN_CONNECTION_UNKNOWN
    }

    /**
     * Phase 2d: Detect potential refresh (same state + validated).
     *
     * @param currentState The new network state
     * @param hasValidated Whether NET_CAPABILITY_VALIDATED is present
     * @return true if potential refresh: (currentState == lastKnownNetworkType && hasValidated == true)
     */
    private fun isPotentialRefresh(currentState: String, hasValidated: Boolean?): Boolean {
        return currentState == lastKnownNetworkType && hasValidated == true
    }

    /**
     * Phase 3a: Handle connection loss (transition to UNKNOWN state).
     *
     * ## Actions
     * 1. Reset deduplication timestamp (allow future REFRESH messages)
     * 2. Log the transition
     * 3. Update lastKnownNetworkType to UNKNOWN
     * 4. Dispatch CONNECTIVITY_LOST with previous state info
     *
     * @param currentState The new network state (UNKNOWN)
     */
    private fun handleConnectionLost(currentState: String) {
        // Clearing the timestamp means the first REFRESH after reconnecting is never suppressed by
        // one sent before the loss.
        resetDuplicateHandlerCounterForRefreshCounter()
        logger.info("onChangeInActiveNetwork > CONNECTIVITY_LOST")
        // This is read before setLastKnownNetworkType overwrites it. Otherwise the message would
        // report UNKNOWN as both states.
        val previousState = lastKnownNetworkType  // Capture old state before transitioning
        setLastKnownNetworkType(false, false)
        postConnectivityMessage(
            ConnectivityInfo.CONNECTIVITY_LOST,
            currentState,
            previousState
        )
    }

    /**
     * Phase 3b: Handle connection restoration (transition from UNKNOWN to online state).
     *
     * ## Actions
     * 1. Reset deduplication timestamp (allow future REFRESH messages)
     * 2. Update lastKnownNetworkType to current state
     * 3. Log the transition with new state
     * 4. Dispatch CONNECTIVITY_RESTORED with new and previous states
     *
     * @param currentState The new network state (WIFI or CELLULAR)
     */
    private fun handleConnectionRestored(currentState: String) {
        // Same reset as on loss: a switch or validation right after restoration can post REFRESH
        // immediately.
        resetDuplicateHandlerCounterForRefreshCounter()
        val isWifi = currentState == LAST_KNOWN_CONNECTION_WIFI
        val isCellular = currentState == LAST_KNOWN_CONNECTION_CELLULAR
        val previousState = lastKnownNetworkType
        setLastKnownNetworkType(isWifi, isCellular)
        logger.info("onChangeInActiveNetwork > CONNECTIVITY_RESTORED (to $currentState)")
        postConnectivityMessage(
            ConnectivityInfo.CONNECTIVITY_RESTORED,
            currentState,
            previousState
        )
    }

    /**
     * Phase 3c: Handle network switch (transition between two online states).
     *
     * ## Actions
     * 1. Update lastKnownNetworkType to the new state
     * 2. If within the duplicate window: skip the message
     * 3. Otherwise: update the refresh timestamp and dispatch CONNECTIVITY_REFRESH
     *
     * @param currentState The new network state (WIFI or CELLULAR)
     * @param hasValidated Whether NET_CAPABILITY_VALIDATED is present (for logging)
     */
    private fun handleNetworkSwitch(currentState: String, hasValidated: Boolean?) {
        val isWifi = currentState == LAST_KNOWN_CONNECTION_WIFI
        val isCellular = currentState == LAST_KNOWN_CONNECTION_CELLULAR
        val previousState = lastKnownNetworkType
        // The tracked type is updated before the duplicate check, so a suppressed switch still
        // moves lastKnownNetworkType. The next event is then classified against the new state, for
        // example CELLULAR rather than WIFI.
        setLastKnownNetworkType(isWifi, isCellular)

        // Deduplicate: Prevent rapid-fire refresh calls
        if (isThisDuplicateRefreshCall()) {
            return
        }

        // A switch sends REFRESH whether or not the new network is validated. A same-state refresh
        // requires validation.
        if (hasValidated == true) {
            logger.info("onChangeInActiveNetwork > Network switched to $currentState and validated. Sending REFRESH.")
        } else {
            // Send REFRESH even if not validated yet
            logger.info("onChangeInActiveNetwork > Network switched to $currentState (not yet validated). Sending REFRESH - SessionManager will verify connection health.")
        }

        // The send time is recorded only when a REFRESH is actually posted, so suppressed calls do
        // not extend the window.
        updateDuplicateHandlerCounterForRefreshCounter()
        postConnectivityMessage(
            ConnectivityInfo.CONNECTIVITY_REFRESHED,
            currentState,
            previousState
        )
    }

    /**
     * Phase 3d: Handle potential refresh (same state + validated).
     *
     * ## Actions
     * 1. Check isThisDuplicateRefreshCall() to prevent spam
     * 2. If not duplicate: dispatch CONNECTIVITY_REFRESH (lastKnownNetworkType unchanged)
     * 3. If duplicate: silently skip
     *
     * @param currentState The unchanged network state (WIFI or CELLULAR)
     */
    private fun handlePotentialRefresh(currentState: String) {
        // Deduplicate: Prevent spam of redundant refresh calls for same validated network
        if (!isThisDuplicateRefreshCall()) {
            val previousState = lastKnownNetworkType
            // This is logged before the update, so it shows the previous send time, or 0 after a
            // loss or restore.
            logger.info("onChangeInActiveNetwork > Sending REFRESH. lastRefreshSentAt=$lastRefreshSentAt")
            updateDuplicateHandlerCounterForRefreshCounter()
            postConnectivityMessage(
                ConnectivityInfo.CONNECTIVITY_REFRESHED,
                currentState,
                previousState
            )
        }
    }

    /**
     * Dispatch connectivity message to all registered listeners.
     *
     * Creates ConnectivityInfo with type, previous state, and new state and
     * broadcasts it on the "network connectivity" MessageBroker channel.
     *
     * @param type 0 = lost, 1 = restored, 2 = refresh
     * @param currentState One of "WIFI", "CELLULAR", "UNKNOWN"
     * @param previousState One of "WIFI", "CELLULAR", "UNKNOWN"
     */
    private fun postConnectivityMessage(
        type: Int,
        currentState: String,
        previousState: String
    ) {
        // ConnectivityInfo takes (type, previous, current), the reverse of this method's parameter
        // order.
        val msg = ConnectivityInfo(type, previousState, currentState)
        MessageBroker.postMessage("network connectivity", msg, false)
    }

    /** Last time we sent CONNECTIVITY_REFRESH (ms). 0 = none. Used for duplicate window. */
    private var lastRefreshSentAt: Long = 0L

    /**
     * The window depends only on the device's API level: 60_000 ms from API 35, 40_000 ms below
     * it.
     */
    private fun getDuplicateInterval(): Long = if (Build.VERSION.SDK_INT >= 35) {
        60_000L // 60 seconds
    } else {
        40_000L // 40 seconds
    }

    /**
     * Whether a REFRESH was already sent within the duplicate window.
     *
     * @return True if this is a duplicate call within window, false to proceed
     */
    private fun isThisDuplicateRefreshCall(): Boolean {
        // With lastRefreshSentAt at 0 the difference is the whole epoch time, so the first REFRESH
        // is never suppressed. On API 35+, if the last REFRESH went out at T, a call at T+60_000
        // is still a duplicate because of the <=, and one at T+60_001 goes through.
        return System.currentTimeMillis() - lastRefreshSentAt <= getDuplicateInterval()
    }

    /**
     * Record the time of the REFRESH being sent.
     */
    private fun updateDuplicateHandlerCounterForRefreshCounter() {
        lastRefreshSentAt = System.currentTimeMillis()
    }

    private fun resetDuplicateHandlerCounterForRefreshCounter() {
        lastRefreshSentAt = 0L
    }

    /**
     * Update the network type tracking variable.
     *
     * ## Parameter Logic
     * - hasWifi=true, hasCellular=true → "WIFI" (WiFi priority)
     * - hasWifi=true, hasCellular=false → "WIFI"
     * - hasWifi=false, hasCellular=true → "CELLULAR"
     * - hasWifi=false, hasCellular=false → "UNKNOWN"
     *
     * @param hasWifi Whether WiFi transport is available
     * @param hasCellular Whether Cellular transport is available
     * @see determineNetworkState for the same logic pattern
     */
    private fun setLastKnownNetworkType(hasWifi: Boolean, hasCellular: Boolean) {
        val newState =
            if (hasWifi) LAST_KNOWN_CONNECTION_WIFI
            else if (hasCellular) LAST_KNOWN_CONNECTION_CELLULAR
            else LAST_KNOWN_CONNECTION_UNKNOWN

        lastKnownNetworkType = newState
    }

    /**
     * Start listening for network connectivity changes.
     *
     * ## Lifecycle
     * Safe to call multiple times (no-op if already listening).
     *
     * ## Implementation
     * Registers this NetworkCallback with ConnectivityManager for networks with
     * internet capability on WiFi or cellular transport.
     *
     * ## Error Handling
     * Handles TooManyRequestsException:
     * - Logs error to ErrorReporter
     * - Unregisters this callback
     * - Retries registration once
     *
     * @param context Context used to obtain the ConnectivityManager
     */
    fun startListening(context: Context) {
        synchronized(this) {
            // The same callback object is registered at most once. Repeated calls return here
            // instead of registering again.
            if (isListening) {
                return
            }

            // With several transport types, a network satisfying any one of them matches.
            // WiFi-only and cellular-only networks both trigger callbacks, and both must offer
            // INTERNET.
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build()
            val systemService = ContextCompat.getSystemService(
                context,
                ConnectivityManager::class.java
            )

            // Returning here leaves isListening false, so a later call can try again.
            if (systemService == null) {
                logger.error("ConnectivityManager is null, cannot register network callback")
                ErrorReporter.report(Exception("ConnectivityManager is null in startListening()"))
                return
            }
            // This is stored before registration and stays set if registration fails.
            // stopListening() only uses it while isListening is true.
            connectivityManager = systemService

            try {
                systemService.registerNetworkCallback(request, this)
                isListening = true
                logger.info("ConnectivityListener started listening successfully")
            } catch (e: Exception) {
                // Handle TooManyRequestsException (too many registered callbacks)
                val isTooManyRequests = e.javaClass.name.contains("TooManyRequestsException")
                if (isTooManyRequests) {
                    logger.error("TooManyRequestsException: Too many network callbacks registered. This may occur if services are created/destroyed rapidly. Attempting to unregister existing callbacks and retry.")
                    ErrorReporter.report(e)
                    // Try to unregister and retry once
                    try {
                        // If unregistering throws, for example because this callback was never
                        // registered, the error is ignored and registration is still retried.
                        try {
                            systemService.unregisterNetworkCallback(this)
                        } catch (ignored: IllegalArgumentException) {
                        }
                        isListening = false
                        systemService.registerNetworkCallback(request, this)
                        isListening = true
                        logger.info("ConnectivityListener retry registration successful after cleanup")
                    } catch (retryException: Exception) {
                        logger.error("Failed to retry network callback registration: ${retryException.message}")
                        ErrorReporter.report(retryException)
                        isListening = false
                    }
                } else {
                    logger.error("Failed to register network callback: ${e.message}")
                    ErrorReporter.report(e)
                    isListening = false
                }
            }
        }
    }

    /**
     * Stop listening for network connectivity changes.
     *
     * ## Lifecycle
     * Safe to call multiple times (no-op if already stopped).
     *
     * ## Cleanup
     * - Unregisters NetworkCallback from ConnectivityManager
     * - Nulls out ConnectivityManager reference
     *
     * ## Error Handling
     * Logs failures to ErrorReporter; isListening flag and connectivityManager
     * are cleared either way.
     */
    fun stopListening() {
        synchronized(this) {
            if (!isListening) {
                return
            }

            try {
                connectivityManager?.unregisterNetworkCallback(this)
                // isListening and connectivityManager are cleared on both paths, so
                // startListening() can register again afterward.
                isListening = false
                connectivityManager = null
                logger.info("ConnectivityListener stopped listening successfully")
            } catch (e: Exception) {
                logger.error("Failed to unregister network callback: ${e.message}")
                ErrorReporter.report(e)
                isListening = false
                connectivityManager = null
            }
        }
    }
}
