package com.norvibex.lanvodex.Settings

/**
 * Data-layer gateway for the Settings screen's cloud and persistent-storage
 * dependencies, so the settings view-models never touch a `Context`.
 *
 * **Synchronous cache reads**:
 *  - [cachedBoolean]: Read a Boolean from the cache
 *  - [cachedInt]: Read an Int from the cache
 *
 * **Persistent preference I/O** (suspending):
 *  - [readBoolean], [readInt], [writeBoolean], [writeInt]
 *
 * **Setting changes** (suspending):
 *  - [changePlaybackRouting], [applyKeepalive], [displayInAppNotification],
 *    [modifyPrivacyMode], [modifyShowMyContacts], [modifyContactSettings],
 *    [setInAppNotificationSound], [setLikeNotificationEnabled],
 *    [setNotificationModes], [warmCache]
 */
interface SettingsDataSource {
    /** Read a Boolean from the synchronous cache. Non-suspending (cache-only). */
    fun cachedBoolean(key: String): Boolean?

    /** Read an Int from the synchronous cache. Non-suspending (cache-only). */
    fun cachedInt(key: String): Int?

    /** Read a Boolean from the persistent preferences. */
    suspend fun readBoolean(key: String, defaultValue: Boolean): Boolean

    /** Read an Int from the persistent preferences. */
    suspend fun readInt(key: String, defaultValue: Int): Int

    /** Write a Boolean preference. */
    suspend fun writeBoolean(key: String, value: Boolean)

    /** Write an Int preference. */
    suspend fun writeInt(key: String, value: Int)

    /** In-app notification toggle. */
    suspend fun displayInAppNotification(enabled: Boolean)

    /** Privacy mode toggle. */
    suspend fun modifyPrivacyMode(enabled: Boolean)

    /** Show-my-contacts toggle. */
    suspend fun modifyShowMyContacts(showMyContacts: Boolean)

    /** Contact-settings integer. */
    suspend fun modifyContactSettings(contactSettings: Int)

    /** In-app notification sound toggle. */
    suspend fun setInAppNotificationSound(enabled: Boolean)

    /** Like-notification toggle. */
    suspend fun setLikeNotificationEnabled(enabled: Boolean)

    /** Notification-mode setter. */
    suspend fun setNotificationModes(inAppEnabled: Boolean, likeEnabled: Boolean)

    /** Cache warm-up for a preference key. */
    suspend fun warmCache(key: String, value: String)

    /** Applies the keepalive setting. */
    suspend fun applyKeepalive(enabled: Boolean)

    /** Applies the playback-routing preference. */
    suspend fun changePlaybackRouting(enabled: Boolean)
}
