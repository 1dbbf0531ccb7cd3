/*
 * A view model that keeps five boolean account settings in a state flow and shows cached values at
 * once while the stored values load in the background. The constructor seeds the state from the
 * data source's cache. The init block then reads every key and merges the results in. Each setter
 * passes the inherited optimistic helper a key, a read/write pair on the state, an optional
 * command and a persist step. Keys marked as touched keep the user's value over the loaded one.
 */
package com.norvibex.lanvodex.Settings

import androidx.lifecycle.viewModelScope
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel backing the account settings.
 *
 * Special cases:
 *   - [setPrivacyModeEnabled] / [setShowMyContactsEnabled] apply the
 *     change through [dataSource] AND persist a cache mirror.
 *   - [setKeepaliveEnabled] additionally calls
 *     [SettingsDataSource.applyKeepalive] before persisting the cache
 *     mirror.
 */
class AccountSettingsViewModel @JvmOverloads constructor(
    private val dataSource: SettingsDataSource = ControllerSettingsDataSource(),
    reportFailure: (Exception) -> Unit = { Utils.handleException(logger, it) },
) : PrefBackedSettingsViewModel<AccountSettingsViewModel.AccountSettingsState>(
    initialState = seedFromCache(dataSource),
    reportFailure = reportFailure,
) {

    // isLoading is true on construction because seedFromCache leaves it at its default. It turns
    // false only when the load merge succeeds or the catch block runs.
    data class AccountSettingsState(
        val prefetchWifiOnly: Boolean = false,
        val contactSyncEnabled: Boolean = false,
        val privacyModeEnabled: Boolean = false,
        val showMyContactsEnabled: Boolean = true,
        val keepaliveEnabled: Boolean = true,
        val isLoading: Boolean = true,
    )

    init {
        /**
         * Runs in viewModelScope, so the constructor returns before any read finishes. Until then
         * the UI sees the cached seed.
         */
        viewModelScope.launch {
            try {
                // The cache is warmed before the five reads. If warmCache or any read throws,
                // nothing loaded is applied and control goes to the catch block.
                dataSource.warmCache("cat_settings", "sub_cat_account")
                // Values the user already touched while loading are kept
                // instead of being overwritten by the loaded ones.
                val prefetch = dataSource.readBoolean("prefetch_wifi_only", false)
                val contactSync = dataSource.readBoolean("contact_sync_enabled", false)
                val privacy = dataSource.readBoolean("privacy_enabled", false)
                val showMyContacts = dataSource.readBoolean("show_my_contacts_enabled", true)
                val keepalive = dataSource.readBoolean("connection_keepalive_enabled", true)

                // compareAndSet fails if another write, such as a setter, changed the state after
                // cur was read. The loop then retries against the fresh state, so a concurrent
                // toggle is not lost. For example, the user flips keepalive mid-merge, so the
                // first pass fails. The second pass reads the flipped value, and
                // loadedUnlessTouched keeps it if the key counts as touched.
                var seeded = false
                while (!seeded) {
                    val cur = _state.value
                    seeded = _state.compareAndSet(
                        cur,
                        cur.copy(
                            prefetchWifiOnly = loadedUnlessTouched(
                                "prefetch_wifi_only", prefetch, cur.prefetchWifiOnly),
                            contactSyncEnabled = loadedUnlessTouched(
                                "contact_sync_enabled", contactSync, cur.contactSyncEnabled),
                            privacyModeEnabled = loadedUnlessTouched(
                                "privacy_enabled", privacy, cur.privacyModeEnabled),
                            showMyContactsEnabled = loadedUnlessTouched(
                                "show_my_contacts_enabled", showMyContacts, cur.showMyContactsEnabled),
                            keepaliveEnabled = loadedUnlessTouched(
                                "connection_keepalive_enabled", keepalive, cur.keepaliveEnabled),
                            isLoading = false,
                        ),
                    )
                }
            } catch (e: Exception) {
                // Surface the failure, then clear isLoading so the rows
                // render with their current values.
                reportFailure(e)
                // Only isLoading changes here. The rows keep the cached seed or any values the
                // user set.
                _state.update { it.copy(isLoading = false) }
            }
        }
    }

    // No command is passed, so the change goes only through the persist step.
    fun setPrefetchWifiOnly(enabled: Boolean) {
        optimistic(
            key = "prefetch_wifi_only",
            read = { it.prefetchWifiOnly },
            write = { s, v -> s.copy(prefetchWifiOnly = v) },
            value = enabled,
            persist = { dataSource.writeBoolean("prefetch_wifi_only", enabled) },
        )
    }

    // Like prefetch, this setting has no command and only writes the boolean.
    fun setContactSyncEnabled(enabled: Boolean) {
        optimistic(
            key = "contact_sync_enabled",
            read = { it.contactSyncEnabled },
            write = { s, v -> s.copy(contactSyncEnabled = v) },
            value = enabled,
            persist = { dataSource.writeBoolean("contact_sync_enabled", enabled) },
        )
    }

    fun setPrivacyModeEnabled(enabled: Boolean) {
        // Apply the change through the data source AND persist the
        // cache mirror, via optimistic's optional `command` lambda.
        optimistic(
            key = "privacy_enabled",
            read = { it.privacyModeEnabled },
            write = { s, v -> s.copy(privacyModeEnabled = v) },
            value = enabled,
            command = { dataSource.modifyPrivacyMode(enabled) },
            persist = { dataSource.writeBoolean("privacy_enabled", enabled) },
        )
    }

    // Like privacy mode, the change goes through the data source via command as well as the cache
    // mirror.
    fun setShowMyContactsEnabled(enabled: Boolean) {
        optimistic(
            key = "show_my_contacts_enabled",
            read = { it.showMyContactsEnabled },
            write = { s, v -> s.copy(showMyContactsEnabled = v) },
            value = enabled,
            command = { dataSource.modifyShowMyContacts(enabled) },
            persist = { dataSource.writeBoolean("show_my_contacts_enabled", enabled) },
        )
    }

    /**
     * Sets privacy mode and show-my-contacts together in the local state,
     * marking both keys as touched so a pending load doesn't overwrite
     * them. This doesn't call the data source.
     */
    fun applyAgeVerificationRestriction(privacyModeEnabled: Boolean, showMyContactsEnabled: Boolean) {
        // Both keys are marked before the state write. The write changes the state, which forces a
        // running load merge to retry, and that retry already sees both keys as touched.
        markTouched("privacy_enabled")
        markTouched("show_my_contacts_enabled")
        _state.update { s ->
            s.copy(
                privacyModeEnabled = privacyModeEnabled,
                showMyContactsEnabled = showMyContactsEnabled,
            )
        }
    }

    // Unlike the other settings here, this one defaults to true both in the cache seed and in the
    // loaded read.
    fun setKeepaliveEnabled(enabled: Boolean) {
        optimistic(
            key = "connection_keepalive_enabled",
            read = { it.keepaliveEnabled },
            write = { s, v -> s.copy(keepaliveEnabled = v) },
            value = enabled,
            command = { dataSource.applyKeepalive(enabled) },
            persist = { dataSource.writeBoolean("connection_keepalive_enabled", enabled) },
        )
    }

    // The logger lives here so the constructor's default reportFailure can refer to it before any
    // instance exists.
    private companion object {
        val logger = RVLog("AccountSettingsViewModel")

        /**
         * Called while the superclass constructor arguments are being evaluated, so it can only
         * use the passed data source. A cache miss yields null and falls back to the same default
         * readBoolean uses. For example, an uncached privacy_enabled seeds false, while an
         * uncached show_my_contacts_enabled seeds true.
         */
        fun seedFromCache(ds: SettingsDataSource): AccountSettingsState =
            AccountSettingsState(
                prefetchWifiOnly = ds.cachedBoolean("prefetch_wifi_only") ?: false,
                contactSyncEnabled = ds.cachedBoolean("contact_sync_enabled") ?: false,
                privacyModeEnabled = ds.cachedBoolean("privacy_enabled") ?: false,
                showMyContactsEnabled = ds.cachedBoolean("show_my_contacts_enabled") ?: true,
                keepaliveEnabled = ds.cachedBoolean("connection_keepalive_enabled") ?: true,
            )
    }
}
