/*
 * Sealed set of splash side effects; every case except LoginFirstToast carries strings, and
 * PersistInvite lets each of its three fields be null.
 */
package com.norvibex.lanvodex.Intents

sealed interface SplashEffect {
    data class Referrer(val value: String) : SplashEffect
    data object LoginFirstToast : SplashEffect
    data class PersistInvite(
        val threadId: String?, val email: String?, val suggestedUserId: String?,
    ) : SplashEffect
    data class ForegroundSource(val from: String) : SplashEffect
    data class ShortcutOpened(val name: String) : SplashEffect
}
