/*
 * Centralizes settings driven by Firebase Remote Config: boolean flags held in StateFlows, a
 * request-hold duration, and connection tunables parsed from a JSON parameter, which are cached in
 * memory and persisted to preferences. initializeFirebaseRemoteConfig runs once. It loads the
 * persisted tunables, registers a real-time listener that activates new values and calls
 * reconfigure, fetches and activates, applies the active keys to the flags, and keeps applying
 * updated keys from the configUpdates flow. reconfigure selects the android block for the running
 * version and stores a RemoteConfigV1 under configMutex. Getters read the cache or the flows
 * without locking and return in-app defaults until a config is loaded, and cleanup allows
 * initialization to run again.
 */
package com.norvibex.lanvodex.Utils

import androidx.annotation.VisibleForTesting
import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.ConfigUpdateListener
import com.google.firebase.remoteconfig.ConfigUpdateListenerRegistration
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException
import com.google.firebase.remoteconfig.configUpdates
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.UtilsTrace.toStackTrace
import com.norvibex.lanvodex.billing.AgeGateConfig
import com.norvibex.lanvodex.billing.AgeGateMode
import java.security.MessageDigest
import java.util.Locale
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONException
import org.json.JSONObject

object FirebaseRemoteConfigManager {
    internal val logger = RVLog(FirebaseRemoteConfigManager::class.java.simpleName)

    /**
     * Test override read by isConnectivityBlockAwareEnabled. While it is null the remote toggle
     * decides; any non-null value wins regardless of Firebase state.
     */
    @JvmStatic
    @VisibleForTesting
    var connectivityBlockAwareForTest: Boolean? = null

    /**
     * Same override pattern for isProcessLifecycleVisibilityEnabled: null defers to the remote
     * toggle.
     */
    @JvmStatic
    @VisibleForTesting
    var processLifecycleVisibilityForTest: Boolean? = null

    /**
     * Override for requestHoldWhileReconnectingMs. When set it is returned as it is, without the
     * clamp to zero or more that applyNumericParam puts on remote values.
     */
    @JvmStatic
    @VisibleForTesting
    var requestHoldWhileReconnectingMsForTest: Long? = null

    /**
     * Checked once outside initLock as a fast path and again inside it, so concurrent callers
     * start the steps only once. It becomes true even when a step threw, so a failed start is not
     * retried until cleanup resets it.
     */
    @Volatile private var isInitialized = false
    /**
     * Monitor for the double-checked initialization block only.
     */
    private val initLock = Object()
    /**
     * Null until the first isHttp2TransportEnabled call, so that call always logs. After that a
     * line is logged only when the toggle differs from this remembered value.
     */
    @Volatile private var lastLoggedHttp2Decision: Boolean? = null // To prevent spamming log
    /**
     * Hosts the persisted-config load, listener registration, feature-update collection, eviction
     * collection and config saves. SupervisorJob keeps one failed child from cancelling the
     * others. cleanup cancels individual jobs rather than this scope, so the scope stays usable
     * for a later initialization.
     */
    internal val managerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Held so cleanup can cancel the coroutine that collects configUpdates. Each initialization
     * replaces it.
     */
    @Volatile private var featureUpdatesJob: Job? = null
    /**
     * Held so cleanup can cancel the collector of evictAllConnections.
     */
    @Volatile private var evictionJob: Job? = null
    /**
     * Serializes writes of savedRemoteConfig between the startup load from preferences and the
     * save in reconfigure. Getters read the volatile field without taking this lock.
     */
    internal val configMutex = Mutex()
    /**
     * Orders listener removal and registration between setupConfigUpdateListener and cleanup.
     */
    internal val listenerMutex = Mutex()
    /**
     * Created with no replay and no buffer. emit therefore suspends until every current collector
     * has taken the config, and a config emitted while nobody collects is dropped.
     */
    internal val _evictAllConnections = MutableSharedFlow<RemoteConfigV1>()
    internal val evictAllConnections: SharedFlow<RemoteConfigV1> = _evictAllConnections.asSharedFlow()

    /**
     * Current connection tunables, null until the startup load or a reconfigure save completes.
     * Getters treat null as "use in-app defaults", and those defaults vary by getter: the backoffs
     * read 0 here but -1 from a loaded config that omitted them.
     */
    @Volatile internal var savedRemoteConfig: RemoteConfigV1? = null


    /**
     * Read and written only inside listenerMutex in this object. A previous registration is
     * removed before a new one is stored.
     */
    internal var configUpdateListenerRegistration: ConfigUpdateListenerRegistration? = null

    /**
     * Kept alongside its registration; cleanup clears both.
     */
    internal var configUpdateListener: ConfigUpdateListener? = null

    // Feature flags driven by Firebase Remote Config toggles
    private val _http2TransportFeatureFlag = MutableStateFlow(FeatureFlag.Http2Transport(false))
    /**
     * These initial values must match the branches of resetToInAppDefault, so that a key missing
     * from Remote Config reads the same as a fresh install. StateFlow drops updates equal to its
     * current value, so reapplying the same toggle does not notify collectors.
     */
    private val _screenViewModelMigration2FeatureFlag = MutableStateFlow(FeatureFlag.ScreenViewModelMigration2(false))
    private val _phoneClaimFeatureFlag = MutableStateFlow(FeatureFlag.PhoneClaim(false))
    private val _phoneLoginFeatureFlag = MutableStateFlow(FeatureFlag.PhoneLogin(false))
    private val _proAiBillingFeatureFlag = MutableStateFlow(FeatureFlag.ProAiBilling(false))
    private val _conversationDetailViewModelFeatureFlag = MutableStateFlow(FeatureFlag.ConversationDetailViewModel(false))
    // Connectivity-block-aware gate, default ON.
    private val _connectivityBlockAwareFeatureFlag = MutableStateFlow(FeatureFlag.ConnectivityBlockAware(true))
    private val _processLifecycleVisibilityFeatureFlag = MutableStateFlow(FeatureFlag.ProcessLifecycleVisibility(true))
    /**
     * Holds milliseconds. applyNumericParam clamps remote values to zero or more, and
     * resetToInAppDefault restores DEFAULT_REQUEST_HOLD_WHILE_RECONNECTING_MS.
     */
    private val _requestHoldWhileReconnectingMs = MutableStateFlow(DEFAULT_REQUEST_HOLD_WHILE_RECONNECTING_MS)


    /**
     * Preference keys under which saveRemoteConfig persists each tunable. Some differ from the
     * JSON keys that reconfigure reads; for example, the JSON key evict_connection_pool is stored
     * under connection_pool_evict_all.
     */
    private const val EVICT_ALL_KEY = "connection_pool_evict_all"
    private const val MAX_IDLE_CONNECTIONS_KEY = "connection_pool_max_idle_connections"
    private const val MIN_JOIN_LANVODEX_BACKOFF_KEY = "min_join_lanvodex_backoff"
    private const val MAX_JOIN_LANVODEX_BACKOFF_KEY = "max_join_lanvodex_backoff"
    private const val IGNORE_JOIN_LANVODEX_BACKOFF_KEY = "ignore_join_lanvodex_backoff"
    private const val POST_MESSAGE_MAX_BACKOFF_KEY = "post_message_max_backoff"
    private const val JOIN_LANVODEX_WATCHDOG_TIMEOUT_KEY = "join_lanvodex_watchdog_timeout"
    private const val IGNORE_JOIN_LANVODEX_WATCHDOG_TIMEOUT_KEY = "ignore_join_lanvodex_watchdog_timeout"
    private const val IGNORE_POST_MESSAGE_BACKOFF_KEY = "ignore_post_message_backoff"
    private const val POST_MESSAGE_MIN_BACKOFF_KEY = "post_message_min_backoff"
    private const val FETCH_THREAD_IF_UNKNOWN_KEY = "fetch_thread_if_unknown"
    private const val CONNECTION_KEEPALIVE_ENABLED_KEY = "connection_keepalive_enabled"
    private const val CONNECTION_KEEPALIVE_USER_LIST_KEY = "connection_keepalive_user_list"
    /**
     * The keep-alive interval and max-pings keys, the stale-join key and the age-gate keys also
     * serve as JSON keys in reconfigure. Renaming one changes both the stored preference and the
     * expected remote field.
     */
    private const val CONNECTION_KEEPALIVE_INTERVAL_CELLULAR_SECONDS_KEY =
        "connection_keepalive_interval_cellular_seconds"
    private const val CONNECTION_KEEPALIVE_INTERVAL_WIFI_SECONDS_KEY =
        "connection_keepalive_interval_wifi_seconds"
    private const val CONNECTION_KEEPALIVE_MAX_PINGS_KEY = "connection_keepalive_max_pings"
    private const val STALE_JOIN_RESCUE_ENABLED_KEY = "stale_join_rescue_enabled"
    private const val AGE_GATE_MODE_KEY = "age_gate_mode"
    private const val AGE_GATE_USER_LIST_KEY = "age_gate_user_list"
    /**
     * Name of the fallback block inside the android object. resolveVersionConfig merges the exact
     * version block on top of it.
     */
    private const val DEFAULT_VERSION_BLOCK_KEY = "default"

    // HTTP/2 transport toggle key.
    private const val HTTP2_TRANSPORT_ENABLED_KEY = "http2_transport_enabled"

    /**
     * Firebase Remote Config toggle keys.
     */
    const val FLAG_CONNECTIVITY_BLOCK_AWARE = "connectivity_block_aware_enabled"
    const val FLAG_PROCESS_LIFECYCLE_VISIBILITY = "process_lifecycle_visibility_enabled"

    /**
     * Android phone-number Claim & Login gates. Default OFF.
     */
    const val FLAG_ANDROID_PHONE_CLAIM = "android_phone_claim"
    const val FLAG_ANDROID_PHONE_LOGIN = "android_phone_login"

    /**
     * Pro+AI billing gate. Default OFF.
     */
    const val FLAG_PRO_AI_BILLING = "pro_ai_billing"

    /**
     * Firebase Remote Config toggle key for the screen ViewModel migration.
     * default OFF.
     */
    const val FLAG_SCREEN_VIEWMODEL_MIGRATION_2 = "screen_viewmodel_migration_2"
    /**
     * Firebase Remote Config toggle key for the ConversationDetail ViewModel.
     * default OFF.
     */
    const val FLAG_CONVERSATION_DETAIL_VIEWMODEL = "conversation_detail_viewmodel"

    /**
     * Firebase Remote Config key for how long requests are held while reconnecting.
     *
     * Per-key apply + reset semantics live on [applyNumericParam] / [resetToInAppDefault].
     */
    const val PARAM_REQUEST_HOLD_WHILE_RECONNECTING_MS = "request_hold_while_reconnecting_ms"

    /**
     * In-app default for [PARAM_REQUEST_HOLD_WHILE_RECONNECTING_MS], also used
     * when the key goes absent in [resetToInAppDefault].
     */
    const val DEFAULT_REQUEST_HOLD_WHILE_RECONNECTING_MS: Long = 8_000L


    // Default keep-alive intervals (seconds).
    const val DEFAULT_KEEPALIVE_INTERVAL_CELLULAR_SECONDS: Long = 55
    const val DEFAULT_KEEPALIVE_INTERVAL_WIFI_SECONDS: Long = 240

    /**
     * Lower bound applied to configured keep-alive intervals in
     * [getConnectionKeepaliveIntervalMs].
     */
    const val MIN_KEEPALIVE_INTERVAL_SECONDS: Long = 15

    // Default for `connection_keepalive_max_pings`.
    const val DEFAULT_KEEPALIVE_MAX_PINGS: Int = 0

    /**
     * Snapshot of the connection tunables from one reconfigure or preference read. Its defaults
     * equal the fallback values that readSavedRemoteConfig and the opt* reads in reconfigure use,
     * so a missing field resolves to the same value on each path. Values of -1 are passed through
     * to getters unchanged.
     */
    internal data class RemoteConfigV1(
        val evict: Boolean = false,
        val maxIdleConnections: Int = 5,
        val minJoinLanvodexBackoff: Long = -1,
        val maxJoinLanvodexBackoff: Long = -1,
        val ignoreJoinLanvodexBackoff: Boolean = true,
        val postMessageMaxBackoff: Long = -1,
        val joinLanvodexWatchdogTimeout: Long = -1,
        val ignoreJoinLanvodexWatchdogTimeout: Boolean = true,
        val ignorePostMessageBackoff: Boolean = true,
        val postMessageMinBackoff: Long = -1,
        val fetchThreadIfUnknown: Boolean = false,
        // Global default ON. Users in connectionKeepaliveUserList get the
        // opposite of this setting.
        val connectionKeepaliveEnabled: Boolean = true,
        val connectionKeepaliveUserList: String = "",
        val connectionKeepaliveIntervalCellularSeconds: Long = DEFAULT_KEEPALIVE_INTERVAL_CELLULAR_SECONDS,
        val connectionKeepaliveIntervalWifiSeconds: Long = DEFAULT_KEEPALIVE_INTERVAL_WIFI_SECONDS,
        val connectionKeepaliveMaxPings: Int = DEFAULT_KEEPALIVE_MAX_PINGS,
        val staleJoinRescueEnabled: Boolean = true,
        val ageGateMode: String = AgeGateMode.ENFORCE.wire,
        val ageGateUserList: String = ""
    ) {
        // Parsed lazily so the CSV strings are split only once per config.
        val connectionKeepaliveUserSet: Set<String> by lazy {
            // Each instance, including one made by copy, parses its own list on first access. The
            // delegate sits outside the constructor, so it takes no part in equals or copy.
            parseCsvUserSet(connectionKeepaliveUserList)
        }
        val ageGateUserSet: Set<String> by lazy {
            // Entries are lowercased because ageGateListEntry produces lowercase hex, so an
            // uppercase hash in the remote list still matches. For example, "AB12" is stored as
            // "ab12".
            parseCsvUserSet(ageGateUserList)
                .mapTo(HashSet()) { it.lowercase(Locale.ROOT) }
        }
    }

    /**
     * QA-menu age-gate override: a forced [mode] and whether the signed-in
     * user should be unblocked.
     */
    private class QaAgeGateOverride(val mode: AgeGateMode, val unblockSignedInUser: Boolean)
    /**
     * clearSavedRemoteConfig resets this to null together with the saved age-gate fields.
     */
    @Volatile private var qaAgeGateOverride: QaAgeGateOverride? = null


    private fun getAppVersion(): String {
        // The !! throws if the application has no version string. reconfigure catches that in its
        // generic Exception handler.
        val appVersion = LanvodexApplication.getInstance().appVersion!!
        // Split by space and take the first part
        val fullVersion = if (appVersion.contains(" ")) {
            // Only the text before the first space is kept.
            appVersion.split(" ")[0]
        } else {
            appVersion
        }

        // Split by dots and drop trailing empty segments
        val parts = fullVersion.split(Regex("\\.")).dropLastWhile { it.isEmpty() }

        // Ensure we have at least major.minor.patch
        if (parts.size >= 3) {
            // Segments after the third are ignored.
            return "${parts[0]}.${parts[1]}.${parts[2]}"
        } else {
            // Reported without throwing, so reconfigure continues with the sentinel version
            // string.
            Utils.handleException(logger, Exception("Unexpected app version format: $appVersion"))
            // fallback if version format is unexpected
            return "VersionError:$appVersion"
        }
    }

    /** Splits a comma-separated list into a set of trimmed, non-empty entries. */
    private fun parseCsvUserSet(raw: String): Set<String> {
        // Empty input returns early. A string made only of commas or spaces still yields an empty
        // set through the loop.
        if (raw.isEmpty()) {
            return emptySet()
        }
        val users = HashSet<String>()
        // For example, " u1 , ,u2,u1" yields {"u1", "u2"}: entries are trimmed, blanks are skipped
        // and the set merges duplicates.
        for (part in raw.split(",")) {
            val trimmed = part.trim()
            if (trimmed.isNotEmpty()) {
                users.add(trimmed)
            }
        }
        return users
    }

    /**
     * Logs only the entry count and the raw length, so the list contents stay out of the log line.
     * For example, "a, b,,c" gives <count=3, len=7 chars>, and a blank string gives <empty>.
     */
    private fun redactUserList(raw: String): String =
        if (raw.isBlank()) "<empty>" else "<count=${parseCsvUserSet(raw).size}, len=${raw.length} chars>"


    /**
     * Steps 1, 2, 4 and 6 launch coroutines and step 3 completes through a Task callback, so none
     * of their effects is guaranteed when this returns. Only step 5 runs synchronously, which
     * means savedRemoteConfig can still be null right after start-up.
     */
    fun initializeFirebaseRemoteConfig() {
        // Lock-free fast path once initialized. The volatile read makes a completed initialization
        // visible to other threads.
        if (isInitialized) {
            return
        }

        // The second check under the lock stops a racing caller from registering listeners and
        // collectors a second time.
        synchronized(initLock) {
            if (!isInitialized) {
                try {
                    // Step 1: Load the persisted config on the IO dispatcher
                    managerScope.launch {
                        // Takes configMutex, the same lock reconfigure takes around its save, so
                        // these two writes do not overlap.
                        configMutex.withLock {
                            savedRemoteConfig = readSavedRemoteConfig()
                        }
                    }

                    // Step 2: Set up config update listener
                    setupConfigUpdateListener()

                    // Step 3: Fetch and activate remote config
                    fetchAndActivateRemoteConfig()

                    // Step 4: Start listening for eviction requests
                    listenForEvictionRequests()

                    // Step 5: Get instance and set up feature toggles
                    val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
                    // Applies whatever values are already activated at this moment. The fetch
                    // completion from step 3 applies them again once fresh values are activated.
                    toggleFeatures(firebaseRemoteConfig)

                    // Step 6: Listen for real-time feature toggle updates
                    featureUpdatesJob = managerScope.launch {
                        // collect on configUpdates keeps this job suspended. cleanup cancels it
                        // through featureUpdatesJob.
                        listenToFeatureUpdates(firebaseRemoteConfig)
                    }

                } catch (e: Exception) {
                    // A throwing step is logged and initialization is still marked done below.
                    // Steps launched before the throw keep running.
                    logger.error("Error initializing Firebase Remote Config for ConnectionPool: ${toStackTrace(e)}")
                }
                isInitialized = true
            }
        }
    }

    /**
     * Each flag is its own data class, so every StateFlow has a distinct element type. Equality by
     * toggle lets StateFlow skip redundant updates.
     */
    sealed interface FeatureFlag {
        data class Http2Transport(val toggle: Boolean) : FeatureFlag
        data class ConnectivityBlockAware(val toggle: Boolean) : FeatureFlag
        data class ProcessLifecycleVisibility(val toggle: Boolean) : FeatureFlag
        data class PhoneClaim(val toggle: Boolean) : FeatureFlag
        data class PhoneLogin(val toggle: Boolean) : FeatureFlag
        data class ProAiBilling(val toggle: Boolean) : FeatureFlag
        data class ScreenViewModelMigration2(val toggle: Boolean) : FeatureFlag
        data class ConversationDetailViewModel(val toggle: Boolean) : FeatureFlag
    }

    /**
     * Apply a single toggle by wire-key. Centralizes the key→flow mapping so
     * the bulk + per-key paths (and their tests) can't desync.
     */

    private fun applyFeatureToggle(key: String, enabled: Boolean) {
        // Keys not listed here fall through and change nothing. That includes
        // PARAM_REQUEST_HOLD_WHILE_RECONNECTING_MS and any unrelated Remote Config key.
        when (key) {
            HTTP2_TRANSPORT_ENABLED_KEY -> _http2TransportFeatureFlag.update { FeatureFlag.Http2Transport(enabled) }
            FLAG_CONNECTIVITY_BLOCK_AWARE -> _connectivityBlockAwareFeatureFlag.update { FeatureFlag.ConnectivityBlockAware(enabled) }
            FLAG_PROCESS_LIFECYCLE_VISIBILITY -> _processLifecycleVisibilityFeatureFlag.update { FeatureFlag.ProcessLifecycleVisibility(enabled) }
            FLAG_ANDROID_PHONE_CLAIM -> _phoneClaimFeatureFlag.update { FeatureFlag.PhoneClaim(enabled) }
            FLAG_ANDROID_PHONE_LOGIN -> _phoneLoginFeatureFlag.update { FeatureFlag.PhoneLogin(enabled) }
            FLAG_PRO_AI_BILLING -> _proAiBillingFeatureFlag.update { FeatureFlag.ProAiBilling(enabled) }
            FLAG_SCREEN_VIEWMODEL_MIGRATION_2 -> _screenViewModelMigration2FeatureFlag.update { FeatureFlag.ScreenViewModelMigration2(enabled) }
            FLAG_CONVERSATION_DETAIL_VIEWMODEL -> _conversationDetailViewModelFeatureFlag.update { FeatureFlag.ConversationDetailViewModel(enabled) }
        }
    }

    /** Numeric param counterpart to [applyFeatureToggle]. Negative
     *  overrides are clamped to 0. */
    private fun applyNumericParam(key: String, raw: Long) {
        when (key) {
            // For example, a remote value of -250 stores 0 and 12000 stores 12000. Other keys are
            // ignored.
            PARAM_REQUEST_HOLD_WHILE_RECONNECTING_MS ->
                _requestHoldWhileReconnectingMs.update { raw.coerceAtLeast(0L) }
        }
    }

    /** Resets a single key to its in-app default when it goes absent from
     *  Firebase Remote Config. Called by [applyRemoteParam] when a key is
     *  not from remote. Unknown keys are ignored.
     *
     *  Each branch uses the same default the StateFlow was initialized to;
     *  this keeps "missing-from-config" identical to "fresh install with no
     *  override".
     *
     *  Defaults:
     *  - `http2_transport_enabled` — false.
     *  - `connectivity_block_aware_enabled` — true.
     *  - `process_lifecycle_visibility_enabled` — true.
     *  - `android_phone_claim`, `android_phone_login`, `pro_ai_billing` — false.
     *  - `request_hold_while_reconnecting_ms` — [DEFAULT_REQUEST_HOLD_WHILE_RECONNECTING_MS].
     *  - `screen_viewmodel_migration_2`, `conversation_detail_viewmodel` — false.
     */
    private fun resetToInAppDefault(key: String) {
        // Uses the same wire keys as applyFeatureToggle. A new flag needs a branch in both;
        // otherwise an absent key would keep its last remote value instead of reverting.
        when (key) {
            HTTP2_TRANSPORT_ENABLED_KEY -> applyFeatureToggle(key, false)
            FLAG_CONNECTIVITY_BLOCK_AWARE -> applyFeatureToggle(key, true)
            FLAG_PROCESS_LIFECYCLE_VISIBILITY -> applyFeatureToggle(key, true)
            // Claim & Login flags default OFF.
            FLAG_ANDROID_PHONE_CLAIM -> applyFeatureToggle(key, false)
            FLAG_ANDROID_PHONE_LOGIN -> applyFeatureToggle(key, false)
            FLAG_PRO_AI_BILLING -> applyFeatureToggle(key, false)
            PARAM_REQUEST_HOLD_WHILE_RECONNECTING_MS ->
                _requestHoldWhileReconnectingMs.update { DEFAULT_REQUEST_HOLD_WHILE_RECONNECTING_MS }
            FLAG_SCREEN_VIEWMODEL_MIGRATION_2 -> applyFeatureToggle(key, false)
            FLAG_CONVERSATION_DETAIL_VIEWMODEL -> applyFeatureToggle(key, false)
            else -> return
        }
        // Reached only for known keys, because the else branch returns before logging.
        logger.info("REMOTE CONFIG: key $key absent from active config - in-app default applied")
    }

    /** Test-only hook to set the conversation detail ViewModel flag
     *  without going through FirebaseRemoteConfig. */
    @VisibleForTesting
    fun setConversationDetailViewModelEnabledForTest(enabled: Boolean) {
        // Writes the flow directly, bypassing applyFeatureToggle. Collectors see the change just
        // as they would a remote update.
        _conversationDetailViewModelFeatureFlag.update { FeatureFlag.ConversationDetailViewModel(enabled) }
    }

    // Test-only hook to drive the HTTP/2 flag without FirebaseRemoteConfig.
    @VisibleForTesting
    internal fun setHttp2TransportConfigForTest(enabled: Boolean) {
         _http2TransportFeatureFlag.update { FeatureFlag.Http2Transport(enabled) }
    }

    /** Test-only hook to set `screen_viewmodel_migration_2` without
     *  booting Firebase SDKs. */
    @VisibleForTesting
    fun setScreenViewModelMigration2EnabledForTest(enabled: Boolean) {
         _screenViewModelMigration2FeatureFlag.update { FeatureFlag.ScreenViewModelMigration2(enabled) }
    }

    /**
     * Each getter wraps the private flow in a read-only view. Collectors receive the current value
     * at once and then each distinct change.
     */
    fun getHttp2TransportFeatureFlag(): StateFlow<FeatureFlag.Http2Transport> = _http2TransportFeatureFlag.asStateFlow()
    fun getScreenViewModelMigration2FeatureFlag(): StateFlow<FeatureFlag.ScreenViewModelMigration2> = _screenViewModelMigration2FeatureFlag.asStateFlow()
    /**
     * These property getters create a new read-only wrapper on each access, all over the same
     * backing flow.
     */
    val phoneClaimFeatureFlag: StateFlow<FeatureFlag.PhoneClaim> get() = _phoneClaimFeatureFlag.asStateFlow()
    val phoneLoginFeatureFlag: StateFlow<FeatureFlag.PhoneLogin> get() = _phoneLoginFeatureFlag.asStateFlow()
    val proAiBillingFeatureFlag: StateFlow<FeatureFlag.ProAiBilling> get() = _proAiBillingFeatureFlag.asStateFlow()
    fun getConversationDetailViewModelFeatureFlag(): StateFlow<FeatureFlag.ConversationDetailViewModel> = _conversationDetailViewModelFeatureFlag.asStateFlow()
    fun getConnectivityBlockAwareFeatureFlag(): StateFlow<FeatureFlag.ConnectivityBlockAware> = _connectivityBlockAwareFeatureFlag.asStateFlow()
    fun getProcessLifecycleVisibilityFeatureFlag(): StateFlow<FeatureFlag.ProcessLifecycleVisibility> = _processLifecycleVisibilityFeatureFlag.asStateFlow()
    fun getRequestHoldWhileReconnectingMs(): StateFlow<Long> = _requestHoldWhileReconnectingMs.asStateFlow()

    /**
     * Per-screen predictive-back gate read from the activated Remote Config values. Off when the
     * key is absent or Remote Config is not available.
     */
    @JvmStatic
    fun isPredictiveBackEnabled(key: String): Boolean =
        try {
            // Reads the activated value. A pushed change therefore takes effect only after
            // activate runs in the update listener or in fetchAndActivate.
            FirebaseRemoteConfig.getInstance().getBoolean(key)
        } catch (e: Exception) {
            logger.error("REMOTE CONFIG: predictive back flag $key unavailable: ${toStackTrace(e)}")
            // Any exception, such as Firebase not being initialized, turns the gate off instead of
            // propagating.
            false
        }

    /**
     * The test override, when set, wins over the remote toggle.
     */
    @JvmStatic
    fun isConnectivityBlockAwareEnabled(): Boolean =
        connectivityBlockAwareForTest ?: _connectivityBlockAwareFeatureFlag.value.toggle

    /**
     * The test override comes first, then the remote toggle, which starts as true.
     */
    @JvmStatic
    fun isProcessLifecycleVisibilityEnabled(): Boolean =
        processLifecycleVisibilityForTest ?: _processLifecycleVisibilityFeatureFlag.value.toggle

    /**
     * The override comes first, otherwise the last remote or default value, which is 8000 ms until
     * a remote value arrives.
     */
    @JvmStatic
    fun requestHoldWhileReconnectingMs(): Long =
        requestHoldWhileReconnectingMsForTest ?: _requestHoldWhileReconnectingMs.value

    /**
     * Per-key apply:
     *   fromRemote=false → resetToInAppDefault (key no longer overridden)
     *   fromRemote=true  → applyFeatureToggle with readBoolean, and for
     *                      [PARAM_REQUEST_HOLD_WHILE_RECONNECTING_MS] also
     *                      applyNumericParam with readLong
     */
    @VisibleForTesting
    internal fun applyRemoteParam(
        key: String,
        fromRemote: Boolean,
        readBoolean: (String) -> Boolean,
        readLong: (String) -> Long,
    ) {
        // A key whose active value no longer comes from the remote template reverts to its in-app
        // default. For example, pro_ai_billing goes back to false once it disappears remotely.
        if (!fromRemote) { resetToInAppDefault(key); return }
        // Every remote key is read as a boolean and offered to applyFeatureToggle, which ignores
        // keys it does not know.
        applyFeatureToggle(key, readBoolean(key))
        // The hold key is also read as a long and clamped by applyNumericParam, so a remote 1500
        // becomes a 1500 ms hold.
        if (key == PARAM_REQUEST_HOLD_WHILE_RECONNECTING_MS) applyNumericParam(key, readLong(key))
    }

    /**
     * Reads RemoteConfig and configures the toggle feature states.
     */
    private fun toggleFeatures(fbSnapshot: FirebaseRemoteConfig) {
        // Every key in the snapshot is applied with fromRemote set to true, so this bulk path
        // never calls resetToInAppDefault. Keys missing from the snapshot keep their current flow
        // values.
        for ((key, _) in fbSnapshot.all.entries) {
            try {
                applyRemoteParam(
                    key = key,
                    fromRemote = true,
                    readBoolean = { fbSnapshot.getBoolean(it) },
                    readLong = { fbSnapshot.getLong(it) },
                )
            } catch (e: Exception) {
                // A failure on one key is reported, and the loop continues with the remaining
                // keys.
                Utils.handleException(logger, e)
                logger.error("REMOTE CONFIG: Error toggling feature $key: ${toStackTrace(e)}")
            }
        }
    }

    /** Applies real-time FirebaseRemoteConfig updates to the feature toggles */
    private suspend fun listenToFeatureUpdates(fbSnapshot: FirebaseRemoteConfig) {
        // Each ConfigUpdate carries only the names of changed keys. Values are read from the
        // instance, so they reflect whatever is activated at the time of reading.
        fbSnapshot.configUpdates.collect { configUpdate ->
            for (key in configUpdate.updatedKeys) {
                try {
                    // The source is checked per key. A key removed remotely reports a default or
                    // static source and is reset instead of being read as a boolean.
                    val fromRemote = fbSnapshot.getValue(key).source == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE
                    logger.info("REMOTE CONFIG: Feature toggle updated - $key=${fbSnapshot.getBoolean(key)}, source=${fbSnapshot.getValue(key).source}")
                    applyRemoteParam(
                        key = key,
                        fromRemote = fromRemote,
                        readBoolean = { fbSnapshot.getBoolean(it) },
                        readLong = { fbSnapshot.getLong(it) },
                    )
                } catch (e: Exception) {
                    // One failing key is logged, and the remaining keys of the same update are
                    // still processed.
                    logger.error("REMOTE CONFIG: Error processing feature toggle update for $key: ${toStackTrace(e)}")
                }
            }
        }
    }


    /**
     * Persists each field of config under its own preference key. When preferences is null nothing
     * is written, but reconfigure still replaces savedRemoteConfig afterwards. User lists are
     * logged only through redactUserList.
     */
    internal fun saveRemoteConfig(config: RemoteConfigV1) {
        logger.info("Saving remote config: evict=${config.evict}, maxIdleConnections=${config.maxIdleConnections}, " +
                "minJoinBackoff=${config.minJoinLanvodexBackoff}, maxJoinBackoff=${config.maxJoinLanvodexBackoff}, " +
                "ignoreJoinBackoff=${config.ignoreJoinLanvodexBackoff}, postMessageMaxBackoff=${config.postMessageMaxBackoff}, " +
                "joinLanvodexWatchdogTimeout=${config.joinLanvodexWatchdogTimeout}, ignoreJoinLanvodexWatchdogTimeout=${config.ignoreJoinLanvodexWatchdogTimeout}, " +
                "ignorePostMessageBackoff=${config.ignorePostMessageBackoff}, " +
                "postMessageMinBackoff=${config.postMessageMinBackoff}, " +
                "fetchThreadIfUnknown=${config.fetchThreadIfUnknown}, " +
                "connectionKeepaliveEnabled=${config.connectionKeepaliveEnabled}, " +
                "connectionKeepaliveUserList=${redactUserList(config.connectionKeepaliveUserList)}, " +
                "keepaliveIntervalCellularS=${config.connectionKeepaliveIntervalCellularSeconds}, " +
                "keepaliveIntervalWifiS=${config.connectionKeepaliveIntervalWifiSeconds}, " +
                "keepaliveMaxPings=${config.connectionKeepaliveMaxPings}, " +
                "staleJoinRescueEnabled=${config.staleJoinRescueEnabled}, " +
                "ageGateMode=${config.ageGateMode}, " +
                "ageGateUserList=${redactUserList(config.ageGateUserList)}")

        LanvodexApplication.getInstance().preferences?.writeBoolean(EVICT_ALL_KEY, config.evict)
        LanvodexApplication.getInstance().preferences?.writeInt(MAX_IDLE_CONNECTIONS_KEY, config.maxIdleConnections)
        LanvodexApplication.getInstance().preferences?.writeLong(MIN_JOIN_LANVODEX_BACKOFF_KEY, config.minJoinLanvodexBackoff)
        LanvodexApplication.getInstance().preferences?.writeLong(MAX_JOIN_LANVODEX_BACKOFF_KEY, config.maxJoinLanvodexBackoff)
        LanvodexApplication.getInstance().preferences?.writeBoolean(IGNORE_JOIN_LANVODEX_BACKOFF_KEY, config.ignoreJoinLanvodexBackoff)
        LanvodexApplication.getInstance().preferences?.writeLong(POST_MESSAGE_MAX_BACKOFF_KEY, config.postMessageMaxBackoff)
        LanvodexApplication.getInstance().preferences?.writeLong(JOIN_LANVODEX_WATCHDOG_TIMEOUT_KEY, config.joinLanvodexWatchdogTimeout)
        LanvodexApplication.getInstance().preferences?.writeBoolean(IGNORE_JOIN_LANVODEX_WATCHDOG_TIMEOUT_KEY, config.ignoreJoinLanvodexWatchdogTimeout)
        LanvodexApplication.getInstance().preferences?.writeBoolean(IGNORE_POST_MESSAGE_BACKOFF_KEY, config.ignorePostMessageBackoff)
        LanvodexApplication.getInstance().preferences?.writeLong(POST_MESSAGE_MIN_BACKOFF_KEY, config.postMessageMinBackoff)
        LanvodexApplication.getInstance().preferences?.writeBoolean(FETCH_THREAD_IF_UNKNOWN_KEY, config.fetchThreadIfUnknown)
        LanvodexApplication.getInstance().preferences?.writeBoolean(CONNECTION_KEEPALIVE_ENABLED_KEY, config.connectionKeepaliveEnabled)
        LanvodexApplication.getInstance().preferences?.write(CONNECTION_KEEPALIVE_USER_LIST_KEY, config.connectionKeepaliveUserList)
        LanvodexApplication.getInstance().preferences?.writeLong(CONNECTION_KEEPALIVE_INTERVAL_CELLULAR_SECONDS_KEY, config.connectionKeepaliveIntervalCellularSeconds)
        LanvodexApplication.getInstance().preferences?.writeLong(CONNECTION_KEEPALIVE_INTERVAL_WIFI_SECONDS_KEY, config.connectionKeepaliveIntervalWifiSeconds)
        LanvodexApplication.getInstance().preferences?.writeInt(CONNECTION_KEEPALIVE_MAX_PINGS_KEY, config.connectionKeepaliveMaxPings)
        LanvodexApplication.getInstance().preferences?.writeBoolean(STALE_JOIN_RESCUE_ENABLED_KEY, config.staleJoinRescueEnabled)
        LanvodexApplication.getInstance().preferences?.write(AGE_GATE_MODE_KEY, config.ageGateMode)
        LanvodexApplication.getInstance().preferences?.write(AGE_GATE_USER_LIST_KEY, config.ageGateUserList)
    }

    /**
     * Removes the persisted tunables, so readSavedRemoteConfig returns defaults on the next load.
     * In memory, only the age-gate fields of savedRemoteConfig are reset; the other tunables keep
     * their values until the next reconfigure or process start.
     */
    fun clearSavedRemoteConfig() {
        logger.info("Clearing saved remote config")
        LanvodexApplication.getInstance().preferences?.remove(EVICT_ALL_KEY)
        LanvodexApplication.getInstance().preferences?.remove(MAX_IDLE_CONNECTIONS_KEY)
        LanvodexApplication.getInstance().preferences?.remove(MIN_JOIN_LANVODEX_BACKOFF_KEY)
        LanvodexApplication.getInstance().preferences?.remove(MAX_JOIN_LANVODEX_BACKOFF_KEY)
        LanvodexApplication.getInstance().preferences?.remove(IGNORE_JOIN_LANVODEX_BACKOFF_KEY)
        LanvodexApplication.getInstance().preferences?.remove(POST_MESSAGE_MAX_BACKOFF_KEY)
        LanvodexApplication.getInstance().preferences?.remove(JOIN_LANVODEX_WATCHDOG_TIMEOUT_KEY)
        LanvodexApplication.getInstance().preferences?.remove(IGNORE_JOIN_LANVODEX_WATCHDOG_TIMEOUT_KEY)
        LanvodexApplication.getInstance().preferences?.remove(IGNORE_POST_MESSAGE_BACKOFF_KEY)
        LanvodexApplication.getInstance().preferences?.remove(POST_MESSAGE_MIN_BACKOFF_KEY)
        LanvodexApplication.getInstance().preferences?.remove(FETCH_THREAD_IF_UNKNOWN_KEY)
        LanvodexApplication.getInstance().preferences?.remove(CONNECTION_KEEPALIVE_ENABLED_KEY)
        LanvodexApplication.getInstance().preferences?.remove(CONNECTION_KEEPALIVE_USER_LIST_KEY)
        LanvodexApplication.getInstance().preferences?.remove(CONNECTION_KEEPALIVE_INTERVAL_CELLULAR_SECONDS_KEY)
        LanvodexApplication.getInstance().preferences?.remove(CONNECTION_KEEPALIVE_INTERVAL_WIFI_SECONDS_KEY)
        LanvodexApplication.getInstance().preferences?.remove(CONNECTION_KEEPALIVE_MAX_PINGS_KEY)
        LanvodexApplication.getInstance().preferences?.remove(STALE_JOIN_RESCUE_ENABLED_KEY)
        LanvodexApplication.getInstance().preferences?.remove(AGE_GATE_MODE_KEY)
        LanvodexApplication.getInstance().preferences?.remove(AGE_GATE_USER_LIST_KEY)
        // Reset the in-memory age-gate fields and drop any QA-menu override too.
        savedRemoteConfig = savedRemoteConfig?.copy(
            ageGateMode = AgeGateMode.ENFORCE.wire,
            ageGateUserList = ""
        )
        // The QA override is dropped together with the age-gate config, so neither survives a
        // clear.
        qaAgeGateOverride = null
        // Also removes six preference keys that saveRemoteConfig does not write, plus the stored
        // HTTP/2 key. The in-memory HTTP/2 flag flow is left as it is.
        LanvodexApplication.getInstance().preferences?.remove("timeline_progress_fix_enabled")
        LanvodexApplication.getInstance().preferences?.remove("timeline_progress_fix_user_list")
        LanvodexApplication.getInstance().preferences?.remove("partial_audio_download_fix_enabled")
        LanvodexApplication.getInstance().preferences?.remove("partial_audio_download_fix_user_list")
        LanvodexApplication.getInstance().preferences?.remove("live_cell_recovery_ui_fix_enabled")
        LanvodexApplication.getInstance().preferences?.remove("live_cell_recovery_ui_fix_user_list")
        LanvodexApplication.getInstance().preferences?.remove(HTTP2_TRANSPORT_ENABLED_KEY)
    }

    /**
     * Rebuilds a RemoteConfigV1 from preferences. Each read supplies the same fallback twice, once
     * as the read default and once through the elvis for a null preferences object. Both equal the
     * RemoteConfigV1 defaults, so a first launch yields the same values as RemoteConfigV1().
     */
    internal fun readSavedRemoteConfig(): RemoteConfigV1 {
        val evict = LanvodexApplication.getInstance().preferences?.readBoolean(EVICT_ALL_KEY, false) ?: false
        val maxIdleConnections = LanvodexApplication.getInstance().preferences?.readInt(MAX_IDLE_CONNECTIONS_KEY, 5) ?: 5
        val minJoinLanvodexBackoff = LanvodexApplication.getInstance().preferences?.readLong(MIN_JOIN_LANVODEX_BACKOFF_KEY, -1) ?: -1
        val maxJoinLanvodexBackoff = LanvodexApplication.getInstance().preferences?.readLong(MAX_JOIN_LANVODEX_BACKOFF_KEY, -1) ?: -1
        val ignoreJoinLanvodexBackoff = LanvodexApplication.getInstance().preferences?.readBoolean(IGNORE_JOIN_LANVODEX_BACKOFF_KEY, true) ?: true
        val postMessageMaxBackoff = LanvodexApplication.getInstance().preferences?.readLong(POST_MESSAGE_MAX_BACKOFF_KEY, -1) ?: -1
        val joinLanvodexWatchdogTimeout = LanvodexApplication.getInstance().preferences?.readLong(JOIN_LANVODEX_WATCHDOG_TIMEOUT_KEY, -1) ?: -1
        val ignoreJoinLanvodexWatchdogTimeout = LanvodexApplication.getInstance().preferences?.readBoolean(IGNORE_JOIN_LANVODEX_WATCHDOG_TIMEOUT_KEY, true) ?: true
        val postMessageMinBackoff = LanvodexApplication.getInstance().preferences?.readLong(POST_MESSAGE_MIN_BACKOFF_KEY, -1) ?: -1
        val ignorePostMessageBackoff = LanvodexApplication.getInstance().preferences?.readBoolean(IGNORE_POST_MESSAGE_BACKOFF_KEY, true) ?: true
        val fetchThreadIfUnknown = LanvodexApplication.getInstance().preferences?.readBoolean(FETCH_THREAD_IF_UNKNOWN_KEY, false) ?: false
        val connectionKeepaliveEnabled = LanvodexApplication.getInstance().preferences?.readBoolean(CONNECTION_KEEPALIVE_ENABLED_KEY, true) ?: true
        val connectionKeepaliveUserList = LanvodexApplication.getInstance().preferences?.read(CONNECTION_KEEPALIVE_USER_LIST_KEY, "") ?: ""
        val keepaliveCellularS = LanvodexApplication.getInstance().preferences?.readLong(CONNECTION_KEEPALIVE_INTERVAL_CELLULAR_SECONDS_KEY, DEFAULT_KEEPALIVE_INTERVAL_CELLULAR_SECONDS) ?: DEFAULT_KEEPALIVE_INTERVAL_CELLULAR_SECONDS
        val keepaliveWifiS = LanvodexApplication.getInstance().preferences?.readLong(CONNECTION_KEEPALIVE_INTERVAL_WIFI_SECONDS_KEY, DEFAULT_KEEPALIVE_INTERVAL_WIFI_SECONDS) ?: DEFAULT_KEEPALIVE_INTERVAL_WIFI_SECONDS
        val keepaliveMaxPings = LanvodexApplication.getInstance().preferences?.readInt(CONNECTION_KEEPALIVE_MAX_PINGS_KEY, DEFAULT_KEEPALIVE_MAX_PINGS) ?: DEFAULT_KEEPALIVE_MAX_PINGS
        val staleJoinRescueEnabled = LanvodexApplication.getInstance().preferences?.readBoolean(STALE_JOIN_RESCUE_ENABLED_KEY, true) ?: true
        // AgeGate default ENFORCE.
        val ageGateMode = LanvodexApplication.getInstance().preferences?.read(AGE_GATE_MODE_KEY, AgeGateMode.ENFORCE.wire) ?: AgeGateMode.ENFORCE.wire
        // ageGateMode is returned as stored; getAgeGateConfig parses it through AgeGateMode.parse
        // on each call.
        val ageGateUserList = LanvodexApplication.getInstance().preferences?.read(AGE_GATE_USER_LIST_KEY, "") ?: ""

        return RemoteConfigV1(
            evict = evict,
            maxIdleConnections = maxIdleConnections,
            minJoinLanvodexBackoff = minJoinLanvodexBackoff,
            maxJoinLanvodexBackoff = maxJoinLanvodexBackoff,
            ignoreJoinLanvodexBackoff = ignoreJoinLanvodexBackoff,
            postMessageMaxBackoff = postMessageMaxBackoff,
            joinLanvodexWatchdogTimeout = joinLanvodexWatchdogTimeout,
            ignoreJoinLanvodexWatchdogTimeout = ignoreJoinLanvodexWatchdogTimeout,
            ignorePostMessageBackoff = ignorePostMessageBackoff,
            postMessageMinBackoff = postMessageMinBackoff,
            fetchThreadIfUnknown = fetchThreadIfUnknown,
            connectionKeepaliveEnabled = connectionKeepaliveEnabled,
            connectionKeepaliveUserList = connectionKeepaliveUserList,
            connectionKeepaliveIntervalCellularSeconds = keepaliveCellularS,
            connectionKeepaliveIntervalWifiSeconds = keepaliveWifiS,
            connectionKeepaliveMaxPings = keepaliveMaxPings,
            staleJoinRescueEnabled = staleJoinRescueEnabled,
            ageGateMode = ageGateMode,
            ageGateUserList = ageGateUserList
        )
    }

    fun fetchThreadIfUnknown(): Boolean {
        // False until a config is loaded, which matches the RemoteConfigV1 default.
        return savedRemoteConfig?.fetchThreadIfUnknown ?: false
    }

    /**
     * Resolves the keep-alive cadence (milliseconds) for the active engine.
     * `cellular = true` → cellular interval; `false` → Wi-Fi interval. Pulled
     * fresh each call so a Firebase Remote Config update can change cadence without an app
     * restart.
     */
    @JvmStatic
    fun getConnectionKeepaliveIntervalMs(cellular: Boolean): Long {
        // Read once into a local, so both branches see the same snapshot even if reconfigure
        // replaces the field meanwhile.
        val rc = savedRemoteConfig
        val fallbackS = if (cellular) DEFAULT_KEEPALIVE_INTERVAL_CELLULAR_SECONDS
        else DEFAULT_KEEPALIVE_INTERVAL_WIFI_SECONDS
        // A loaded config supplies the interval for the requested network; without one the
        // fallback is used.
        val raw = when {
            rc == null -> fallbackS
            cellular -> rc.connectionKeepaliveIntervalCellularSeconds
            else -> rc.connectionKeepaliveIntervalWifiSeconds
        }
        // A non-positive configured value falls back to the default, and anything below the 15 s
        // floor is raised to it. For example, cellular 0 gives 55 s, cellular 10 gives 15 s and
        // Wi-Fi 300 gives 300 s.
        val seconds = (if (raw > 0) raw else fallbackS).coerceAtLeast(MIN_KEEPALIVE_INTERVAL_SECONDS)
        // Converts seconds to milliseconds, e.g. 55 becomes 55000.
        return seconds * 1000L
    }

    /**
     * Configured cap on keep-alive pings; [DEFAULT_KEEPALIVE_MAX_PINGS] when
     * no config is loaded.
     */
    @JvmStatic
    fun getConnectionKeepaliveMaxPings(): Int = savedRemoteConfig?.connectionKeepaliveMaxPings ?: DEFAULT_KEEPALIVE_MAX_PINGS

    /**
     * Gate for the stale-join rescue, controlled by the
     * `stale_join_rescue_enabled` key. Defaults to ON when no config is loaded.
     */
    @JvmStatic
    fun isStaleJoinRescueEnabled(): Boolean = savedRemoteConfig?.staleJoinRescueEnabled ?: true

    /**
     * Lowercase SHA-256 hex of [userId], the form in which age-gate user list
     * entries are stored and compared.
     */
    @JvmStatic
    fun ageGateListEntry(userId: String): String {
        // A fresh MessageDigest per call avoids sharing one instance, which is not thread-safe,
        // across callers.
        val md = MessageDigest.getInstance("SHA-256")
        // The id is hashed as UTF-8 bytes, so list entries must be produced the same way to match.
        val digest = md.digest(userId.toByteArray(Charsets.UTF_8))
        // Each of the 32 digest bytes becomes two lowercase hex digits, 64 characters in all. A
        // byte of -85 formats as "ab" because %02x prints a Byte unsigned.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Returns the active [AgeGateConfig] for [userId]: the saved mode plus
     * whether the hashed [userId] is in the age-gate user list. Returns
     * [AgeGateConfig.DEFAULT] while no config is loaded.
     */
    @JvmStatic
    fun getAgeGateConfig(userId: String?): AgeGateConfig {
        // Without a loaded config the default applies, even for a user who would be listed.
        val remoteConfig = savedRemoteConfig ?: return AgeGateConfig.DEFAULT
        // A null or empty id is never listed. Otherwise the id's hash is looked up in the
        // lowercased set.
        val userListed = !userId.isNullOrEmpty() && ageGateListEntry(userId) in remoteConfig.ageGateUserSet
        // The stored mode string is parsed on every call, so a raw value from
        // setAgeGateConfigForTest goes through the same parsing as a remote one.
        return AgeGateConfig(AgeGateMode.parse(remoteConfig.ageGateMode), userListed)
    }

    /**
     * Resolves whether the connection-keepalive feature should run for the
     * given [userId]. Users in the configured list get the opposite of the
     * global setting.
     */
    fun isConnectionKeepaliveEnabledForUser(userId: String): Boolean {
        // The snapshot is read once, so the decision and the log lines below agree.
        val remoteConfig = savedRemoteConfig
        if (remoteConfig == null) {
            // Default is ON when no Firebase Remote Config value has been loaded yet.
            return true
        }

        // Ids are matched exactly as given, with no trimming, case folding or hashing on this
        // side, unlike the age-gate list.
        val userInList = userId in remoteConfig.connectionKeepaliveUserSet
        // The list inverts the global setting. With the global setting true, a listed user gets
        // false; with it false, a listed user gets true.
        val enabled = if (userInList) !remoteConfig.connectionKeepaliveEnabled
        else remoteConfig.connectionKeepaliveEnabled

        // The log calls the list an exclusion list when the global setting is on and an inclusion
        // list when it is off.
        if (userInList) {
            if (remoteConfig.connectionKeepaliveEnabled) {
                logger.info("KEEP_ALIVE_PING: Connection keepalive for user ${userId}: DISABLED (exclusion list in Firebase Remote Config)")
            } else {
                logger.info("KEEP_ALIVE_PING: Connection keepalive for user ${userId}: ENABLED (inclusion list in Firebase Remote Config)")
            }
        } else {
            logger.info("KEEP_ALIVE_PING: Connection keepalive for user ${userId}: ${if (enabled) "ENABLED" else "DISABLED"} (global setting in Firebase Remote Config)")
        }
        return enabled
    }

    @JvmStatic
    fun isHttp2TransportEnabled(): Boolean {
        // Reads the current toggle without suspending, so non-coroutine callers can use it
        // directly.
        val toggle = _http2TransportFeatureFlag.value.toggle
        // Log only when the decision changes
        if (lastLoggedHttp2Decision != toggle) {
            // Remembered before logging, so the next call with the same toggle stays quiet.
            lastLoggedHttp2Decision = toggle
            logger.info("HTTP2 transport gate: ${if (toggle) "ENABLED" else "DISABLED"}")
        }
        return toggle
    }

    /**
     * Returns the current value only; code that must react to changes should collect
     * getScreenViewModelMigration2FeatureFlag.
     */
    @JvmStatic
    fun isScreenViewModelMigration2Enabled(): Boolean = _screenViewModelMigration2FeatureFlag.value.toggle

    @JvmStatic
    fun isConversationDetailViewModelEnabled(): Boolean = _conversationDetailViewModelFeatureFlag.value.toggle

    /**
     * Exposes the private key-to-flow mapping, so tests exercise the same branches as remote
     * updates.
     */
    @VisibleForTesting
    fun applyFeatureToggleForTest(key: String, enabled: Boolean) {
        applyFeatureToggle(key, enabled)
    }

    /**
     * True while nothing is loaded, matching the RemoteConfigV1 default.
     */
    fun ignorePostMessageBackoff(): Boolean {
        return savedRemoteConfig?.ignorePostMessageBackoff ?: true
    }

    fun ignoreJoinLanvodexWatchdogTimeout(): Boolean {
        return savedRemoteConfig?.ignoreJoinLanvodexWatchdogTimeout ?: true
    }

    /**
     * Returns -1 while nothing is loaded, the same value a loaded config carries when its JSON
     * omitted the key.
     */
    fun getJoinLanvodexWatchdogTimeout(): Long {
        return savedRemoteConfig?.joinLanvodexWatchdogTimeout ?: -1
    }

    fun ignoreJoinLanvodexBackoff(): Boolean {
        return savedRemoteConfig?.ignoreJoinLanvodexBackoff ?: true
    }

    /**
     * With nothing loaded both bounds are 0 and the result is 0. With a loaded config that omitted
     * both keys they are -1, and the result is -1.
     */
    fun getRandomPostMessageMaxBackoff(): Long {
        val minBackoff = savedRemoteConfig?.postMessageMinBackoff ?: 0L
        val maxBackoff = savedRemoteConfig?.postMessageMaxBackoff ?: 0L
        return calculateRandomBackoffTime(minBackoff, maxBackoff)
    }

    /**
     * Same draw over the join bounds. For example, min 200 and max 800 give a uniform value from
     * 200 through 800 inclusive.
     */
    fun getRandomJoinLanvodexBackoff(): Long {
        val minBackoff = savedRemoteConfig?.minJoinLanvodexBackoff ?: 0L
        val maxBackoff = savedRemoteConfig?.maxJoinLanvodexBackoff ?: 0L
        return calculateRandomBackoffTime(minBackoff, maxBackoff)
    }

    private fun calculateRandomBackoffTime(minBackoff: Long, maxBackoff: Long): Long {
        // Inverted bounds are not drawn from; the minimum is returned, so min 900 with max 300
        // gives 900.
        if (minBackoff > maxBackoff) {
          return minBackoff
        }
        // Random.nextLong excludes its upper bound, hence maxBackoff + 1 to make the maximum
        // reachable. Equal bounds such as 400 and 400 return 400.
        return Random.nextLong(minBackoff, maxBackoff + 1)
    }

    /**
     * Keeps one collector on evictAllConnections; each config it receives is only logged here.
     */
    private fun listenForEvictionRequests() {
        evictionJob = managerScope.launch {
            // With this subscriber present, emits from reconfigure are delivered rather than
            // dropped for lack of collectors.
            evictAllConnections.collect { config ->
                logger.info("Connection pool eviction requested, maxIdleConnections=${config.maxIdleConnections}")
            }
        }

    }
    /**
       * Sets up a real-time listener for Firebase Remote Config updates
       * that activates the new values and reconfigures.
       */
    private fun setupConfigUpdateListener() {
        // The instance is captured once and reused inside the listener for activation.
        val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        // Registration runs in a coroutine under listenerMutex, so it is ordered against the
        // removal in cleanup.
        managerScope.launch {
            listenerMutex.withLock {
                // Any earlier registration is removed first, so repeated setup leaves a single
                // active listener.
                configUpdateListenerRegistration?.remove()
                val listener = object : ConfigUpdateListener {
                    override fun onUpdate(configUpdate: ConfigUpdate) {
                        // New values are activated before reconfigure reads them. reconfigure runs
                        // when the activation Task completes, whether or not activation succeeded.
                        firebaseRemoteConfig.activate().addOnCompleteListener { reconfigure() }
                    }

                    // Errors are only logged, and the registration is left in place.
                    override fun onError(error: FirebaseRemoteConfigException) {
                        logger.error("Config update listener error: ${error.message}")
                    }
                }
                configUpdateListener = listener
                configUpdateListenerRegistration = firebaseRemoteConfig.addOnConfigUpdateListener(listener)
            }
        }
        // Logged as soon as the coroutine is launched, which can be before the listener is
        // actually registered.
        logger.info("Real-time config update listener added for ConnectionPool")
    }
    /**
     * Fetches and activates once at start-up; the listener registered above handles later pushes.
     */
    private fun fetchAndActivateRemoteConfig() {
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // task.result is true when newly fetched values were activated, and false when
                    // the active config was already current.
                    val updated = task.result
                    logger.info("Firebase Remote Config fetch and activate successful for ConnectionPool. Updated: $updated")
                    // Re-evaluate config with the freshly activated values
                    reconfigure()
                    // After the JSON tunables, the boolean flags and the hold value are applied
                    // from the same activated values.
                    val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
                    toggleFeatures(firebaseRemoteConfig)
                } else {
                    // On failure nothing is reapplied, so the flags and savedRemoteConfig keep
                    // their current values.
                    val exception = task.exception
                    val error = if (exception != null) toStackTrace(exception) else "Unknown error"
                    logger.error("Firebase Remote Config fetch failed for ConnectionPool: $error")
                }
            }

    }

    /**
     * Undoes initializeFirebaseRemoteConfig. The listener is removed asynchronously under
     * listenerMutex, the collector jobs are cancelled at once, and isInitialized is cleared so a
     * later call starts everything again. savedRemoteConfig and the flag values are left as they
     * are.
     */
    fun cleanup() {
        logger.info("ConnectionPool Firebase Remote Config cleanup completed")
        // Launched because withLock suspends, so the removal may complete after cleanup returns.
        managerScope.launch {
            // Remove the config update listener
            listenerMutex.withLock {
                configUpdateListenerRegistration?.remove()
                configUpdateListenerRegistration = null
                configUpdateListener = null
            }
        }
        featureUpdatesJob?.cancel()
        featureUpdatesJob = null
        evictionJob?.cancel()
        evictionJob = null
        // Cleared even if the listener removal above has not run yet.
        isInitialized = false
    }

    /**
     * Resolves the version-specific remote-config JSON object for the given
     * [appVersion].
     *
     * Lookup precedence:
     *   1. Exact-match block under [appVersion] — highest priority.
     *   2. `"default"` block — fallback.
     *
     * When both blocks exist, the result is a shallow merge of `"default"`
     * first then the exact block on top (exact wins on conflicts). The
     * returned object is a fresh JSONObject; neither input block is mutated.
     *
     * Returns `null` when neither block exists; [reconfigure] then keeps the
     * previously loaded config.
     */
    @VisibleForTesting
    internal fun resolveVersionConfig(androidConfig: JSONObject, appVersion: String): JSONObject? {
        // optJSONObject returns null for a missing key or a non-object value, so either case
        // counts as an absent block.
        val defaultBlock = androidConfig.optJSONObject(DEFAULT_VERSION_BLOCK_KEY)
        val exactBlock = androidConfig.optJSONObject(appVersion)
        return when {
            // When there is no default block, the result is the exact block or null.
            defaultBlock == null -> exactBlock  // may be null
            // In this case the default block instance itself is returned.
            exactBlock == null -> {
                logger.info("Remote config: no exact block for $appVersion — using '$DEFAULT_VERSION_BLOCK_KEY' block")
                defaultBlock
            }
            else -> {
                // When both blocks exist, the default keys go in first and the exact keys
                // overwrite them. For example, default {"a":1,"b":2} with exact {"b":3} gives
                // {"a":1,"b":3}. Values are put as they are, so a nested object is shared with its
                // source block rather than merged key by key.
                val merged = JSONObject()
                val defaultKeys = defaultBlock.keys()
                while (defaultKeys.hasNext()) {
                    val k = defaultKeys.next()
                    merged.put(k, defaultBlock.get(k))
                }
                val exactKeys = exactBlock.keys()
                while (exactKeys.hasNext()) {
                    val k = exactKeys.next()
                    merged.put(k, exactBlock.get(k))
                }
                logger.info("Remote config: merged '$DEFAULT_VERSION_BLOCK_KEY' block with exact block for $appVersion (exact wins on conflicts)")
                merged
            }
        }
    }

    /**
     * Reconfigures the component based on the latest Firebase Remote Config.
     */
    fun reconfigure() {
        // Parses the JSON string parameter control_connection_parameters on the calling thread and
        // saves the result through managerScope. The expected shape is an android object holding a
        // default block and blocks keyed by major.minor.patch. Malformed JSON and other failures
        // here are reported and leave savedRemoteConfig unchanged.
        try {
            val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
            val controlConfig = firebaseRemoteConfig.getString("control_connection_parameters")
            // An empty value, which is also what an absent string parameter reads as, leaves the
            // cached config unchanged.
            if (controlConfig.isEmpty()) {
                logger.info("Remote config for 'app_config' is empty, skipping.")
                return
            }

            // A malformed version yields a VersionError string, which can match only through the
            // default block.
            val appVersion = getAppVersion()
            val json = JSONObject(controlConfig)

            // Without an android object, the previous config is kept and only a log line is
            // written.
            val androidConfig = json.optJSONObject("android")
            if (androidConfig != null) {
                // When neither the exact nor the default block exists, the method returns early,
                // so savedRemoteConfig keeps its previous value or stays null.
                val config = resolveVersionConfig(androidConfig, appVersion) ?: run {
                    // No matching block: leave `savedRemoteConfig` untouched.
                    val availableKeys = androidConfig.keys().asSequence().toList()
                    val saveStateNote = if (savedRemoteConfig == null) {
                        "no prior config — tunables resolve to in-app defaults"
                    } else {
                        "keeping previously loaded config"
                    }
                    logger.info(
                        "Remote config has no version block or default block for app version: $appVersion. " +
                        "Available keys: $availableKeys. $saveStateNote."
                    )
                    return
                }

                logger.info("Applying remote config for version: $appVersion")

                // Each field falls back to the RemoteConfigV1 default when its key is missing or
                // not convertible. A partial block therefore resets the fields it omits to
                // defaults, not to the previously saved values.
                val evict = config.optBoolean("evict_connection_pool", false)
                val minJoinLanvodexBackoff = config.optLong("min_join_lanvodex_backoff", -1)
                val maxJoinLanvodexBackoff = config.optLong("max_join_lanvodex_backoff", -1)
                val ignoreJoinLanvodexBackoff = config.optBoolean("ignore_join_lanvodex_backoff", true)
                val postMessageMaxBackoff = config.optLong("post_message_max_backoff", -1)
                val maxIdleConnections = config.optInt("connection_pool_max_idle_connections", 5)
                val joinLanvodexWatchdogTimeout = config.optLong("join_lanvodex_watchdog_timeout", -1)
                val ignoreJoinLanvodexWatchdogTimeout = config.optBoolean("ignore_join_lanvodex_watchdog_timeout", true)
                val ignorePostMessageBackoff = config.optBoolean("ignore_post_message_backoff", true)
                val postMessageMinBackoff = config.optLong("post_message_min_backoff", -1)
                val fetchThreadIfUnknown = config.optBoolean("fetch_thread_if_unknown", false)
                val connectionKeepaliveEnabled = config.optBoolean("connection_keepalive_enabled", true)
                // The raw list string is kept; RemoteConfigV1 splits it lazily on the first
                // lookup.
                val connectionKeepaliveUserList = config.optString("connection_keepalive_user_list", "")
                val keepaliveIntervalCellularS = config.optLong(
                    CONNECTION_KEEPALIVE_INTERVAL_CELLULAR_SECONDS_KEY,
                    DEFAULT_KEEPALIVE_INTERVAL_CELLULAR_SECONDS
                )
                val keepaliveIntervalWifiS = config.optLong(
                    CONNECTION_KEEPALIVE_INTERVAL_WIFI_SECONDS_KEY,
                    DEFAULT_KEEPALIVE_INTERVAL_WIFI_SECONDS
                )
                val keepaliveMaxPings = config.optInt(
                    CONNECTION_KEEPALIVE_MAX_PINGS_KEY,
                    DEFAULT_KEEPALIVE_MAX_PINGS
                )
                // Default ON.
                val staleJoinRescueEnabled = config.optBoolean(STALE_JOIN_RESCUE_ENABLED_KEY, true)
                // Default ENFORCE; the value is normalised through AgeGateMode.parse.
                val ageGateMode = AgeGateMode.parse(
                    config.optString(AGE_GATE_MODE_KEY, AgeGateMode.ENFORCE.wire)
                ).wire
                // Kept raw. getAgeGateConfig compares entries, after lowercasing, against the
                // ageGateListEntry hash of the user id.
                val ageGateUserList = config.optString(AGE_GATE_USER_LIST_KEY, "")

                logger.info("Remote config 'evict_connection_pool': $evict, maxIdleConnections: $maxIdleConnections, " +
                        "minJoinBackoff: $minJoinLanvodexBackoff, maxJoinBackoff: $maxJoinLanvodexBackoff, " +
                        "ignoreJoinBackoff: $ignoreJoinLanvodexBackoff, postMessageMaxBackoff: $postMessageMaxBackoff, " +
                        "joinLanvodexWatchdogTimeout: $joinLanvodexWatchdogTimeout, ignoreJoinLanvodexWatchdogTimeout: $ignoreJoinLanvodexWatchdogTimeout, " +
                        "postMessageMinBackoff: $postMessageMinBackoff, ignorePostMessageBackoff: $ignorePostMessageBackoff, " +
                        "fetchThreadIfUnknown: $fetchThreadIfUnknown, " +
                        "connectionKeepaliveEnabled: $connectionKeepaliveEnabled, " +
                        "connectionKeepaliveUserList: ${redactUserList(connectionKeepaliveUserList)}, " +
                        "keepaliveIntervalCellularS: $keepaliveIntervalCellularS, " +
                        "keepaliveIntervalWifiS: $keepaliveIntervalWifiS, " +
                        "keepaliveMaxPings: $keepaliveMaxPings, " +
                        "staleJoinRescueEnabled: $staleJoinRescueEnabled, " +
                        "ageGateMode: $ageGateMode, " +
                        "ageGateUserList: ${redactUserList(ageGateUserList)}")

                // Save the new config
                managerScope.launch {
                    // Built inside the coroutine from the values already parsed above, so parsing
                    // is complete before anything is persisted.
                    val newConfig = RemoteConfigV1(
                        evict = evict,
                        maxIdleConnections = maxIdleConnections,
                        minJoinLanvodexBackoff = minJoinLanvodexBackoff,
                        maxJoinLanvodexBackoff = maxJoinLanvodexBackoff,
                        ignoreJoinLanvodexBackoff = ignoreJoinLanvodexBackoff,
                        postMessageMaxBackoff = postMessageMaxBackoff,
                        joinLanvodexWatchdogTimeout = joinLanvodexWatchdogTimeout,
                        ignoreJoinLanvodexWatchdogTimeout = ignoreJoinLanvodexWatchdogTimeout,
                        ignorePostMessageBackoff = ignorePostMessageBackoff,
                        postMessageMinBackoff = postMessageMinBackoff,
                        fetchThreadIfUnknown = fetchThreadIfUnknown,
                        connectionKeepaliveEnabled = connectionKeepaliveEnabled,
                        connectionKeepaliveUserList = connectionKeepaliveUserList,
                        connectionKeepaliveIntervalCellularSeconds = keepaliveIntervalCellularS,
                        connectionKeepaliveIntervalWifiSeconds = keepaliveIntervalWifiS,
                        connectionKeepaliveMaxPings = keepaliveMaxPings,
                        staleJoinRescueEnabled = staleJoinRescueEnabled,
                        ageGateMode = ageGateMode,
                        ageGateUserList = ageGateUserList
                    )
                    // Preferences are written before the in-memory field is replaced, both under
                    // configMutex, so the startup load cannot run between them.
                    configMutex.withLock {
                        saveRemoteConfig(newConfig)
                        savedRemoteConfig = newConfig
                    }
                    // Emits after the lock is released. With no buffer, this suspends until the
                    // eviction collector takes the config, and the value is dropped if no
                    // collector exists.
                    if (evict) {
                        _evictAllConnections.emit(newConfig)
                    }
                }
            } else {
                // Same outcome as a missing version block: nothing is saved.
                logger.info("No specific remote config found for app version: $appVersion")
            }
        } catch (e: JSONException) {
            // A JSONException, for example from a non-JSON string, is logged and reported, and
            // nothing is saved.
            logger.error("Error parsing remote config JSON: ${e.message}")
            Utils.handleException(logger, e)
        } catch (e: Exception) {

            // Any other failure, such as a missing app version, is reported and also leaves the
            // cache unchanged.
            Utils.handleException(logger, e)
        }
    }

    /**
     * QA-menu age-gate override entry point. No-op in this build.
     *
     * @param mode wire string per [AgeGateMode].
     * @param unblockSignedInUser whether the signed-in user should be unblocked.
     */
    internal fun applyAgeGateOverrideForQa(mode: String, unblockSignedInUser: Boolean = false) {
    }

    @VisibleForTesting
    internal fun clearSavedConfigForTest() {
        // Returns to the not-loaded state, so getters go back to their in-app defaults.
        savedRemoteConfig = null
    }

    @VisibleForTesting
    internal fun setConnectionKeepaliveConfigForTest(
        enabled: Boolean,
        userList: String = "",
    ) {
        // Starts from RemoteConfigV1 defaults when nothing is loaded and changes only the
        // keep-alive switch and list. Preferences are not touched.
        val current = savedRemoteConfig ?: RemoteConfigV1()
        savedRemoteConfig = current.copy(
            connectionKeepaliveEnabled = enabled,
            connectionKeepaliveUserList = userList,
        )
    }

    @VisibleForTesting
    internal fun setKeepaliveTuningForTest(
        cellularSeconds: Long,
        wifiSeconds: Long,
        maxPings: Int,
    ) {
        // Same copy pattern for the interval and ping tunables. Values are stored unclamped;
        // getConnectionKeepaliveIntervalMs applies its floor when reading.
        val current = savedRemoteConfig ?: RemoteConfigV1()
        savedRemoteConfig = current.copy(
            connectionKeepaliveIntervalCellularSeconds = cellularSeconds,
            connectionKeepaliveIntervalWifiSeconds = wifiSeconds,
            connectionKeepaliveMaxPings = maxPings,
        )
    }

    /**
     * Test-only setter. Stuffs the age-gate fields onto the cached
     * [RemoteConfigV1] so [getAgeGateConfig] behaves deterministically without
     * needing a live Firebase Remote Config fetch.
     */
    @VisibleForTesting
    internal fun setAgeGateConfigForTest(mode: String, userList: String = "") {
        // mode is stored raw; getAgeGateConfig parses it on read.
        val current = savedRemoteConfig ?: RemoteConfigV1()
        savedRemoteConfig = current.copy(
            ageGateMode = mode,
            ageGateUserList = userList,
        )
    }

    @VisibleForTesting
    internal fun setStaleJoinRescueEnabledForTest(enabled: Boolean) {
        // Copies the loaded config, or the defaults, changing only the stale-join switch.
        val current = savedRemoteConfig ?: RemoteConfigV1()
        savedRemoteConfig = current.copy(staleJoinRescueEnabled = enabled)
    }
}
