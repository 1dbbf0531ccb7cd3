/*
 * Turns a flattened launch request into a destination plus an ordered list of effects, without
 * touching Android state beyond reading the request's values. Both public entry points first pass
 * the request through normalize, so a recents launch looks like a plain launcher start everywhere.
 * The route method checks for the exit action, then splits on login state. Logged-in routing picks
 * a destination mostly from the action string. Logged-out routing builds a signup destination,
 * merging deep-link invite values over stored ones and appending persist, toast, referrer and
 * foreground effects in that order.
 */
package com.norvibex.lanvodex.Intents

import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import com.norvibex.lanvodex.login.NewUserSignup

/**
 * Pure routing for the splash screen: maps launch inputs to a [SplashDestination] plus
 * ordered invite/analytics [SplashEffect]s.
 */
object SplashRouter {

    /**
     * Compared case-insensitively with the first path segment, so both "/chats/x" and "/CHATS/x"
     * count as chat invites.
     */
    private const val PATH_TYPE_CHAT = "chats"
    private const val FROM_NOTIFICATION = "notification"
    private const val FROM_APP_CLICK = "appClick"
    private const val MIME_TYPE_IMAGE_GIF = "image/gif"
    /**
     * Used as a prefix test that runs after the exact GIF match, so "image/gif" becomes GIF rather
     * than PICTURE.
     */
    private const val MIME_TYPE_IMAGE = "image/"
    /**
     * This and the next constant are matched anywhere in the whole data string, query and host
     * included, not only as path segments.
     */
    private const val PATH_SEGMENT_CHANGEPASS = "change_password"
    private const val PATH_SEGMENT_VALIDATE_EMAIL = "validate_email"

    private const val REFERRER_GROUP_INVITE = "groupinvite"
    private const val REFERRER_ORGANIC = "organic"
    /**
     * Takes precedence over the group-invite referrer when both a suggested user and a thread id
     * are present.
     */
    private const val REFERRER_NUX_INVITEE = "isNuxInvitee"

    /** The `Activity.EXIT` self-finish check (a finish, not a route). */
    @JvmStatic
    fun isExitApp(request: SplashRequest): Boolean =
        "Activity.EXIT" == normalize(request).action

    /**
     * A launch from recents is treated as a bare MAIN/LAUNCHER start, dropping the
     * data, mime type and thread extra.
     */
    @JvmStatic
    fun normalize(request: SplashRequest): SplashRequest {
        // The copy keeps loggedIn, isTaskRoot and storedInvite, so recents launches still branch
        // on login state and task-root status.
        return if (request.launchedFromRecents) {
            request.copy(
                action = Intent.ACTION_MAIN,
                categories = setOf(Intent.CATEGORY_LAUNCHER),
                data = null,
                mimeType = null,
                threadIdExtra = null,
                launchedFromRecents = false
            )
        } else {
            request
        }
    }

    /**
     * A recents launch can never route to ExitApp, because normalize replaces its action with
     * MAIN.
     */
    @JvmStatic
    fun route(request: SplashRequest): SplashRoute {
        val r = normalize(request)
        if ("Activity.EXIT" == r.action) {
            return SplashRoute(SplashDestination.ExitApp, emptyList())
        }
        return if (r.loggedIn) routeLoggedIn(r) else routeLoggedOut(r)
    }

    // ---------- logged-in ----------

    private fun routeLoggedIn(r: SplashRequest): SplashRoute {
        // A null or unrecognised action falls to the else branch and yields None with no effects.
        return when (r.action) {
            "C2DMReceiver.MESSAGE" -> SplashRoute(
                SplashDestination.NotificationOpen,
                listOf(SplashEffect.ForegroundSource(FROM_NOTIFICATION))
            )

            "com.norvibex.lanvodex.LAUNCH_CHATLIST" -> shortcut(SplashDestination.ShortcutKind.CHAT_LIST)
            "com.norvibex.lanvodex.LAUNCH_COMPOSE" -> shortcut(SplashDestination.ShortcutKind.COMPOSE)
            "com.norvibex.lanvodex.LAUNCH_CONTACTS" -> shortcut(SplashDestination.ShortcutKind.CONTACTS)
            "com.norvibex.lanvodex.LAUNCH_SETTINGS" -> shortcut(SplashDestination.ShortcutKind.SETTINGS)

            Intent.ACTION_MAIN -> {
                val normal = SplashEffect.ForegroundSource(FROM_APP_CLICK)
                // Only a non-root LAUNCHER start gives FinishOnly; a MAIN without the launcher
                // category, or a root launcher tap, goes to Main. Every MAIN result carries the
                // app-click source.
                if (r.categories.contains(Intent.CATEGORY_LAUNCHER)) {
                    if (!r.isTaskRoot) {
                        // A LAUNCHER tap into an existing task only finishes.
                        SplashRoute(SplashDestination.FinishOnly, listOf(normal))
                    } else {
                        SplashRoute(SplashDestination.Main, listOf(normal))
                    }
                } else {
                    SplashRoute(SplashDestination.Main, listOf(normal))
                }
            }

            // Both send actions share one mime mapping and record no effects.
            Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE ->
                SplashRoute(SplashDestination.Share(shareKind(r.mimeType)), emptyList())

            // The data Uri is passed through as is and may be null.
            Intent.ACTION_VIEW -> SplashRoute(SplashDestination.DeepLink(r.data), emptyList())

            "SyncAdaptor.AUTHENTICATE" -> SplashRoute(SplashDestination.AuthRequest, emptyList())

            "Activity.FORCE_LOGOUT" -> SplashRoute(
                SplashDestination.ForceLogout,
                listOf(SplashEffect.ForegroundSource(FROM_APP_CLICK))
            )

            Intent.ACTION_SENDTO -> SplashRoute(SplashDestination.SendTo, emptyList())

            "Splash.HOTLINE" -> SplashRoute(
                SplashDestination.VoxContact(r.threadIdExtra),
                emptyList()
            )

            else -> SplashRoute(SplashDestination.None, emptyList())
        }
    }

    private fun shortcut(kind: SplashDestination.ShortcutKind): SplashRoute =
        SplashRoute(
            SplashDestination.Shortcut(kind),
            listOf(SplashEffect.ShortcutOpened(kind.analyticsName))
        )

    /**
     * Matching is exact and case-sensitive: "image/png" gives PICTURE, while "video/mp4" and
     * "text/html" give UNSUPPORTED.
     */
    private fun shareKind(mimeType: String?): SplashDestination.ShareKind = when {
        mimeType == null -> SplashDestination.ShareKind.UNSUPPORTED
        mimeType == "text/plain" -> SplashDestination.ShareKind.TEXT
        mimeType == MIME_TYPE_IMAGE_GIF -> SplashDestination.ShareKind.GIF
        mimeType.startsWith(MIME_TYPE_IMAGE) -> SplashDestination.ShareKind.PICTURE
        else -> SplashDestination.ShareKind.UNSUPPORTED
    }

    // ---------- logged-out signup ----------

    private fun routeLoggedOut(req: SplashRequest): SplashRoute {
        val data = req.data

        if (data != null) {
            val dataString = data.toString()
            // Returns before any referrer or foreground effect is recorded, so password and
            // email-validation links carry an empty effect list.
            if (dataString.contains(PATH_SEGMENT_CHANGEPASS) ||
                dataString.contains(PATH_SEGMENT_VALIDATE_EMAIL)
            ) {
                return SplashRoute(SplashDestination.Browser(data), emptyList())
            }
        }

        val effects = mutableListOf<SplashEffect>()

        // Stored invite values, overridden by the current deep link where it carries them.
        var suggestedUserId = req.storedInvite.suggestedUserId
        var threadId = req.storedInvite.threadId
        // Remains false whenever the link has a last path segment, so the login-reason branch
        // below can only run when there is no usable link.
        var recognisedEmail = false

        var emailFrom: String? = null

        // Invite data comes from the deep link; its accessors decode each value once.
        val decodedUri = data

        // A link with no path has a null last segment and falls to the else branch, which records
        // no PersistInvite.
        if (decodedUri != null && decodedUri.lastPathSegment != null) {
            val pathSegments = decodedUri.pathSegments
            val linkSuggestedUserId = decodedUri.getQueryParameter("suggested_user_id")
            var invitedToThreadId: String? = null

            // Example: path "/chats/abc" gives segments ["chats","abc"], so threadId becomes
            // "abc". A path like "/chats/abc/x" has three segments and does not match.
            if (pathSegments.size == 2 && PATH_TYPE_CHAT.equals(pathSegments[0], ignoreCase = true)) {
                invitedToThreadId = pathSegments[1]
                threadId = invitedToThreadId
                emailFrom = decodedUri.getQueryParameter("email")
            }
            // An empty query value keeps the stored id, but PersistInvite below still receives the
            // raw link value, which may be null or empty.
            if (!TextUtils.isEmpty(linkSuggestedUserId)) {
                suggestedUserId = linkSuggestedUserId
            }

            // Added for any link with a path, even when no chat invite matched and all three
            // values are null.
            effects.add(
                SplashEffect.PersistInvite(invitedToThreadId, emailFrom, linkSuggestedUserId)
            )
        } else {
            recognisedEmail = req.storedInvite.recognisedEmail
        }

        // Only single-item sends trigger the toast; SEND_MULTIPLE does not.
        if (Intent.ACTION_SEND == req.action) {
            effects.add(SplashEffect.LoginFirstToast)
        }

        // The stored email fills in only when the link supplied none. That is the case whenever
        // recognisedEmail is true.
        if (TextUtils.isEmpty(emailFrom)) {
            val storedEmail = req.storedInvite.email
            if (storedEmail != null) {
                emailFrom = storedEmail
            }
        }

        // String.isNullOrEmpty() is the Kotlin equivalent of TextUtils.isEmpty.
        val referrer = when {
            // Example: suggestedUserId "u1" with threadId "t1" yields the NUX-invitee referrer.
            !suggestedUserId.isNullOrEmpty() -> REFERRER_NUX_INVITEE
            !threadId.isNullOrEmpty() -> REFERRER_GROUP_INVITE
            else -> REFERRER_ORGANIC
        }
        effects.add(SplashEffect.Referrer(referrer))

        // 40: invited to a chat by deep link; 41: invited by a recognised stored email.
        var reason: Int? = null
        // This check reads the link's own path segments.
        if (data != null && data.pathSegments.contains(DeeplinkParser.DEEPLINKS.PATH_TYPE_CHAT.path)) {
            // This reason can be overwritten just below when the stored email is recognised.
            reason = NewUserSignup.BEGIN_APPLICATION_WITH_SIGNUP
        }
        var signupEmail: String? = null
        // Only set when no deep link invite was found and the stored email is recognised.
        if (recognisedEmail) {
            reason = NewUserSignup.BEGIN_APPLICATION_WITH_LOGIN
            signupEmail = emailFrom
        }

        // Always appended last, after the referrer.
        effects.add(SplashEffect.ForegroundSource(FROM_APP_CLICK))

        // The reason stays null when the link has no chat segment and the stored email is not
        // recognised.
        return SplashRoute(SplashDestination.Signup(reason, signupEmail), effects)
    }
}
