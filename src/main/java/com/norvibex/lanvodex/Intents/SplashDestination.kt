/*
 * Models the closed set of places a splash step can lead: plain objects for targets that need no
 * data, and data classes for those carrying a Uri, a shortcut or share kind, a thread id or signup
 * details. Because the interface is sealed, a when over it can cover every case without an else
 * branch.
 */
package com.norvibex.lanvodex.Intents

import android.net.Uri

sealed interface SplashDestination {
    data object None : SplashDestination
    data object FinishOnly : SplashDestination
    data class Browser(val uri: Uri) : SplashDestination
    data object Main : SplashDestination
    data object AuthRequest : SplashDestination
    data object ExitApp : SplashDestination
    data class Shortcut(val kind: ShortcutKind) : SplashDestination
    data object SendTo : SplashDestination
    data class Share(val kind: ShareKind) : SplashDestination
    data object NotificationOpen : SplashDestination
    /**
     * Unlike Browser, the Uri here may be null.
     */
    data class DeepLink(val uri: Uri?) : SplashDestination
    data class VoxContact(val threadId: String?) : SplashDestination
    data class Signup(val initialBehavior: Int?, val email: String?) : SplashDestination
    data object ForceLogout : SplashDestination

    /** Shortcut kinds, each with the name it is reported under in analytics. */
    enum class ShortcutKind(val analyticsName: String) {
        COMPOSE("compose"), CHAT_LIST("chatlist"),
        CONTACTS("contacts"), SETTINGS("settings"),
    }

    enum class ShareKind { TEXT, GIF, PICTURE, UNSUPPORTED }
}
