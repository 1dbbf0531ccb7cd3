/*
 * Runs settings reads, writes and side-effect calls on the injected dispatcher, which defaults to
 * Dispatchers.IO, so callers can invoke them from any coroutine. Preference access goes through
 * the application singleton's PreferencesCache, looked up fresh on every use. Contact-level
 * settings are sent through ContactsController for the current session user. Keepalive changes go
 * to RVNetClient, and notification toggles go to LocalNotificationManager.
 */
package com.norvibex.lanvodex.Settings

import com.norvibex.lanvodex.AudioControl.AudioUtils
import com.norvibex.lanvodex.Network.RVNetClient
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.Notification.LocalNotificationManager
import com.norvibex.lanvodex.Preferences.PreferencesCache
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.contacts.ContactsController
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Controller-backed implementation. */
class ControllerSettingsDataSource(
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : SettingsDataSource {

    /**
     * This getter runs on every access, so it always sees the application's current cache. If the
     * cache is missing it throws IllegalStateException, and that exception propagates out of
     * whichever suspend call touched it.
     */
    private val prefs: PreferencesCache
        get() = LanvodexApplication.getInstance().preferences
            ?: throw IllegalStateException("PreferencesCache unavailable")

    /**
     * The Unit return type means any value returned by readCategory is discarded; only the loading
     * side effect matters.
     */
    override suspend fun warmCache(category: String, subCategory: String): Unit = withContext(io) {
        prefs.readCategory(category, subCategory)
    }

    override suspend fun readBoolean(key: String, fallback: Boolean): Boolean = withContext(io) {
        prefs.readBoolean(key, fallback)
    }

    override suspend fun readInt(key: String, fallback: Int): Int = withContext(io) {
        prefs.readInt(key, fallback)
    }

    /**
     * This call is not suspending and does not switch dispatcher. The safe call returns null when
     * the cache is missing instead of throwing, and readBooleanIfCached may return null as well.
     */
    override fun cachedBoolean(key: String): Boolean? =
        LanvodexApplication.getInstance().preferences?.readBooleanIfCached(key)

    override fun cachedInt(key: String): Int? =
        LanvodexApplication.getInstance().preferences?.readIntIfCached(key)

    /**
     * The block body keeps the return type as Unit, whatever writeBoolean returns.
     */
    override suspend fun writeBoolean(key: String, value: Boolean) {
        withContext(io) { prefs.writeBoolean(key, value) }
    }

    override suspend fun writeInt(key: String, value: Int) {
        withContext(io) { prefs.writeInt(key, value) }
    }

    override suspend fun modifyPrivacyMode(enable: Boolean): Unit = withContext(io) {
        // Contact modification codes: 4 turns privacy mode on, 5 turns it off
        val mode = if (enable) ContactsController.CONTACT_ACTION_ENABLE_PRIVACY_MODE else ContactsController.CONTACT_ACTION_DISABLE_PRIVACY_MODE
        // The user id is read from SessionManager at call time, so the change targets whichever
        // session is current.
        ContactsController.getInstance().modifyContact(SessionManager.getInstance().userId, mode, "", "")
    }

    override suspend fun modifyShowMyContacts(enable: Boolean): Unit = withContext(io) {
        // Contact modification codes: 14 shows my contacts, 15 hides them
        val mode = if (enable) ContactsController.CONTACT_ACTION_ENABLE_SHOW_MY_CONTACTS else ContactsController.CONTACT_ACTION_DISABLE_SHOW_MY_CONTACTS
        ContactsController.getInstance().modifyContact(SessionManager.getInstance().userId, mode, "", "")
    }

    override suspend fun applyKeepalive(enable: Boolean): Unit = withContext(io) {
        // Without a valid session this returns silently, so an enable request made before a
        // session exists neither starts keepalive nor reports failure.
        if (!SessionManager.getInstance().hasValidSession()) return@withContext
        if (enable) RVNetClient.getInstance().startKeepalive() else RVNetClient.getInstance().stopKeepalive()
    }

    override suspend fun modifyContactSettings(action: Int): Unit = withContext(io) {
        // The action code is forwarded unchanged, together with the current session's user id.
        ContactsController.getInstance().modifyContactSettings(SessionManager.getInstance().userId, action)
    }

    override suspend fun setInAppNotificationSound(enabled: Boolean): Unit = withContext(io) {
        LocalNotificationManager.getInstance().setInAppNotificationSound(enabled)
    }

    override suspend fun setLikeNotificationEnabled(enabled: Boolean): Unit = withContext(io) {
        LocalNotificationManager.getInstance().setLikeNotificationEnabled(enabled)
    }

    override suspend fun displayInAppNotification(enabled: Boolean): Unit = withContext(io) {
        LocalNotificationManager.getInstance().displayInAppNotification(enabled)
    }

    override suspend fun setNotificationModes(notifEnabled: Boolean, silEnabled: Boolean): Unit = withContext(io) {
        // These two calls run one after the other; if the first throws, the silent-notification
        // setting is never applied.
        LocalNotificationManager.getInstance().setNotificationEnabled(notifEnabled)
        LocalNotificationManager.getInstance().setSilNotificationEnabled(silEnabled)
    }

    override suspend fun changePlaybackRouting(enabled: Boolean): Unit = withContext(io) {
        AudioUtils.changePlaybackRouting(enabled)
    }
}
