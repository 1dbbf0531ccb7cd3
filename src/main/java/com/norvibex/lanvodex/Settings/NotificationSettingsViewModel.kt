/*
 * Holds the notification preferences as observable state for a settings screen. The state starts
 * from cached values. A coroutine then warms the cache, reads fresh values and merges them in.
 * Each setter updates the state at once through the base class helpers, runs a command on the data
 * source and persists the new value. setNotificationMode changes the enabled and silent flags
 * together and also persists a third flag that the state does not hold.
 */
package com.norvibex.lanvodex.Settings

import androidx.lifecycle.viewModelScope
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils
import com.norvibex.lanvodex.contacts.ContactsController
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The initial state is built synchronously from the cache, so the screen has values before the
 * load finishes. The default reportFailure passes exceptions to Utils.handleException with this
 * class's logger.
 */
class NotificationSettingsViewModel @JvmOverloads constructor(
    private val dataSource: SettingsDataSource = ControllerSettingsDataSource(),
    reportFailure: (java.lang.Exception) -> Unit = { e -> Utils.handleException(logger, e) }
) : PrefBackedSettingsViewModel<NotificationSettingsViewModel.NotificationSettingsState>(
    initialState = seedFromCache(dataSource),
    reportFailure = reportFailure
) {
    init {
        viewModelScope.launch {
            try {
                // The cache is warmed before any read. Each readBoolean default matches the
                // fallback in seedFromCache, so a missing key gives the same value whether it
                // comes from the seed or from the load.
                dataSource.warmCache("cat_settings", "sub_cat_notifications")
                val notifEnabled = dataSource.readBoolean("notif_enabled", true)
                val silEnabled = dataSource.readBoolean("silnotif_enabled", false)
                val peopleNotif = dataSource.readBoolean("sysnotif_people_enabled", true)
                val growthNotif = dataSource.readBoolean("sysnotif_growth_enabled", true)

                val inAppSnd = dataSource.readBoolean("notif_inapp", true)
                val likeNotif = dataSource.readBoolean("notif_like", true)
                val displayInApp = dataSource.readBoolean("notif_display_inapp", true)
                // Apply loaded values, keeping any the user already changed meanwhile
                _state.update { s -> s.copy(
                    notificationsEnabled = loadedUnlessTouched("notif_enabled", notifEnabled, s.notificationsEnabled),
                    silentEnabled = loadedUnlessTouched("silnotif_enabled", silEnabled, s.silentEnabled),
                    peopleNotifications = loadedUnlessTouched("sysnotif_people_enabled", peopleNotif, s.peopleNotifications),
                    growthNotifications = loadedUnlessTouched("sysnotif_growth_enabled", growthNotif, s.growthNotifications),
                    inAppSound = loadedUnlessTouched("notif_inapp", inAppSnd, s.inAppSound),
                    likeNotifications = loadedUnlessTouched("notif_like", likeNotif, s.likeNotifications),
                    displayInApp = loadedUnlessTouched("notif_display_inapp", displayInApp, s.displayInApp),
                    isLoading = false
                ) }
            } catch (e: Exception) {
                // On failure no fields change; they keep their seeded cache values. Only isLoading
                // is cleared, so the screen stops waiting.
                reportFailure(e)
                _state.update { it.copy(isLoading = false) }
            }
        }
    }

    // The command maps the flag to the matching ON or OFF contact action constant. The same key is
    // used for tracking and for persisting.
    fun setPeopleNotifications(enabled: Boolean) {
        optimistic(
            key = "sysnotif_people_enabled",
            read = { it.peopleNotifications },
            write = { s, v -> s.copy(peopleNotifications = v) },
            value = enabled,
            command = { dataSource.modifyContactSettings(if (enabled) ContactsController.CONTACT_ACTION_PEOPLE_NOTIFICATIONS_ON else ContactsController.CONTACT_ACTION_PEOPLE_NOTIFICATIONS_OFF) },
            persist = { dataSource.writeBoolean("sysnotif_people_enabled", enabled) },
        )
    }

    fun setGrowthNotifications(enabled: Boolean) {
        optimistic(
            key = "sysnotif_growth_enabled",
            read = { it.growthNotifications },
            write = { s, v -> s.copy(growthNotifications = v) },
            value = enabled,
            command = { dataSource.modifyContactSettings(if (enabled) ContactsController.CONTACT_ACTION_GROWTH_NOTIFICATIONS_ON else ContactsController.CONTACT_ACTION_GROWTH_NOTIFICATIONS_OFF) },
            persist = { dataSource.writeBoolean("sysnotif_growth_enabled", enabled) },
        )
    }

    fun setInAppSound(enabled: Boolean) {
        optimistic(
            key = "notif_inapp",
            read = { it.inAppSound },
            write = { s, v -> s.copy(inAppSound = v) },
            value = enabled,
            command = { dataSource.setInAppNotificationSound(enabled) },
            persist = { dataSource.writeBoolean("notif_inapp", enabled) },
        )
    }

    // The command makes two calls in order. If setLikeNotificationEnabled throws,
    // modifyContactSettings is not reached.
    fun setLikeNotifications(enabled: Boolean) {
        optimistic(
            key = "notif_like",
            read = { it.likeNotifications },
            write = { s, v -> s.copy(likeNotifications = v) },
            value = enabled,
            command = {
                dataSource.setLikeNotificationEnabled(enabled)
                dataSource.modifyContactSettings(if (enabled) ContactsController.CONTACT_ACTION_LIKE_NOTIFICATIONS_ON else ContactsController.CONTACT_ACTION_LIKE_NOTIFICATIONS_OFF)
            },
            persist = { dataSource.writeBoolean("notif_like", enabled) },
        )
    }

    fun setDisplayInApp(enabled: Boolean) {
        optimistic(
            key = "notif_display_inapp",
            read = { it.displayInApp },
            write = { s, v -> s.copy(displayInApp = v) },
            value = enabled,
            command = { dataSource.displayInAppNotification(enabled) },
            persist = { dataSource.writeBoolean("notif_display_inapp", enabled) },
        )
    }

    // menEnabled is not part of the state. It is only written to storage under mennotif_enabled.
    fun setNotificationMode(notifEnabled: Boolean, silEnabled: Boolean, menEnabled: Boolean) {
        // optimisticUpdate receives only the notif_enabled key, so the silent key is marked here.
        // This lets loadedUnlessTouched in init keep the user's silent choice if the load is still
        // running.
        markTouched("silnotif_enabled")
        // This snapshot is taken before the update and is what revert restores. For example, with
        // enabled=true and silent=false, a call with (false, true) reverts to true and false.
        val current = _state.value
        optimisticUpdate(
            key = "notif_enabled",
            apply = { s -> s.copy(notificationsEnabled = notifEnabled, silentEnabled = silEnabled) },
            revert = { s -> s.copy(notificationsEnabled = current.notificationsEnabled, silentEnabled = current.silentEnabled) },
            command = { dataSource.setNotificationModes(notifEnabled, silEnabled) },
            persist = {
                dataSource.writeBoolean("notif_enabled", notifEnabled)
                dataSource.writeBoolean("silnotif_enabled", silEnabled)
                dataSource.writeBoolean("mennotif_enabled", menEnabled)
            },
        )
    }

    private companion object {
        val logger = RVLog("NotificationSettingsViewModel")

        /**
         * cachedBoolean returns null for an uncached key, and the elvis fallback then supplies the
         * same default as the data class. isLoading is left at its default of true until the load
         * in init clears it.
         */
        fun seedFromCache(ds: SettingsDataSource) = NotificationSettingsState(
            notificationsEnabled = ds.cachedBoolean("notif_enabled") ?: true,
            silentEnabled = ds.cachedBoolean("silnotif_enabled") ?: false,
            peopleNotifications = ds.cachedBoolean("sysnotif_people_enabled") ?: true,
            growthNotifications = ds.cachedBoolean("sysnotif_growth_enabled") ?: true,
            inAppSound = ds.cachedBoolean("notif_inapp") ?: true,
            likeNotifications = ds.cachedBoolean("notif_like") ?: true,
            displayInApp = ds.cachedBoolean("notif_display_inapp") ?: true,
        )
    }

    // isLoading is true from construction until the coroutine in init either applies the loaded
    // values or fails. In both cases it becomes false.
    data class NotificationSettingsState(
        val notificationsEnabled: Boolean = true,
        val silentEnabled: Boolean = false,
        val peopleNotifications: Boolean = true,
        val growthNotifications: Boolean = true,
        val inAppSound: Boolean = true,
        val likeNotifications: Boolean = true,
        val displayInApp: Boolean = true,
        val isLoading: Boolean = true,
    )
}
