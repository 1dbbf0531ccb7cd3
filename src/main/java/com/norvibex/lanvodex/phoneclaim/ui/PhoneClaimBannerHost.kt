package com.norvibex.lanvodex.phoneclaim.ui

import android.content.Context
import android.view.View
import androidx.annotation.VisibleForTesting
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.phoneclaim.FirebasePhoneClaimAnalyticsTracker
import com.norvibex.lanvodex.phoneclaim.PhoneClaimAnalyticsTracker
import com.norvibex.lanvodex.phoneclaim.PhoneClaimAvailability
import com.norvibex.lanvodex.phoneclaim.PhoneClaimViewModel
import com.norvibex.lanvodex.ui.compose.LanvodexTheme
import org.json.JSONObject

/**
 * Singleton bridge between a hosting activity and the phone claim reminder
 * banner. The activity calls [setup] with its ViewModel, a banner click
 * callback and a callback that force-presents verification.
 *
 * The hosting ComposeView is kept [View.GONE] when no banner should render.
 *
 * [setup] also owns the one-time-per-user intro sheet. The shown-pref is
 * scoped to the active userId so a different user sees the intro again on
 * their first eligible visit.
 */
object PhoneClaimBannerHost {

    private val logger = RVLog("PhoneClaimBannerHost")

    private const val PREFS_NAME = "phone_claim"
    private const val INTRO_SHOWN_KEY_PREFIX = "intro_shown_"

    /**
     * Trace counter logged on every [setup] call.
     */
    @Volatile
    private var setupCallCount = 0

    /** Injected by tests; null means the user id comes from [SessionManager]. */
    @VisibleForTesting
    var userIdProviderForTest: (() -> String?)? = null

    /** Injected by tests; null → a new FirebasePhoneClaimAnalyticsTracker. */
    @VisibleForTesting
    var analyticsTrackerForTest: PhoneClaimAnalyticsTracker? = null

    @JvmStatic
    fun setup(
        composeView: ComposeView,
        viewModel: PhoneClaimViewModel,
        onBannerClick: Runnable,
        onForcePresentVerify: Runnable
    ) {
        setupCallCount++
        logger.info("PHONEVERIFICATION- setup: call #$setupCallCount")

        // When the claim is unavailable, no content is set and no status check runs, so the view
        // stays GONE until setup is called again.
        if (!PhoneClaimAvailability.isClaimAvailable()) {
            logger.info("PHONEVERIFICATION- setup: claim unavailable (flag off or business user), banner suppressed")
            composeView.visibility = View.GONE
            return
        }

        composeView.setContent {
            val state by viewModel.bannerState.collectAsState()
            val sheetVisible = remember { mutableStateOf(false) }
            // Both flags are remembered per setContent, so recompositions don't re-read prefs. A
            // new setup call resets them, but the stored flag still blocks a repeat.
            val introPresentedThisSetup = remember { mutableStateOf(false) }

            // Re-run the status check whenever the host resumes.
            val lifecycleOwner = LocalLifecycleOwner.current
            DisposableEffect(lifecycleOwner) {
                val observer = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_RESUME) {
                        viewModel.checkBannerStatus()
                    }
                }
                lifecycleOwner.lifecycle.addObserver(observer)
                // Dropping the observer on dispose, or when the lifecycle owner changes, stops an
                // old owner from triggering status checks.
                onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
            }

            LanvodexTheme {
                // While loading, the banner is hidden even if needsClaim is true.
                val shouldShowBanner = state.needsClaim && !state.isLoading

                if (shouldShowBanner) {
                    SideEffect {
                        logger.info("PHONEVERIFICATION- banner: VISIBLE (needs_claim=true)")
                    }
                    composeView.visibility = View.VISIBLE
                    ClaimBanner(onTap = {
                        logger.info("PHONEVERIFICATION- banner: user tapped")
                        onBannerClick.run()
                    })

                    // Intro sheet — first-eligible-visit-only per user.
                    if (!sheetVisible.value && !introPresentedThisSetup.value) {
                        val ctx = composeView.context
                        // The flag is persisted as soon as the sheet is about to show, not when
                        // the user acts on it, so the intro is never offered twice for a user even
                        // if they leave without tapping anything.
                        if (consumeIntroFlagIfNeeded(ctx)) {
                            logger.info("PHONEVERIFICATION- intro: presenting (first time for this user)")
                            introPresentedThisSetup.value = true
                            sheetVisible.value = true
                            getAnalytics().track(
                                "/phone_claim/intro_presented",
                                JSONObject()
                            )
                        }
                    }
                } else {
                    composeView.visibility = View.GONE
                }

                // The sheet sits outside the banner branch, so once open it stays until Verify or
                // dismiss, even if the banner hides meanwhile.
                if (sheetVisible.value) {
                    PhoneClaimIntroSheet(
                        onVerify = {
                            logger.info("PHONEVERIFICATION- intro: user tapped Verify (force-present surface)")
                            sheetVisible.value = false
                            onForcePresentVerify.run()
                        },
                        onLater = {
                            logger.info("PHONEVERIFICATION- intro: user dismissed (later)")
                            sheetVisible.value = false
                            getAnalytics().track(
                                "/phone_claim/intro_dismissed",
                                JSONObject().put(
                                    "intro_outcome",
                                    "later"
                                )
                            )
                        }
                    )
                }
            }
        }

        // This covers the first load. Later returns to the host are covered by the ON_RESUME
        // observer.
        viewModel.checkBannerStatus()
    }

    /**
     * Returns true on the first call for the current user and persists the
     * flag so later calls return false. Returns false when there's no
     * active user.
     */
    private fun consumeIntroFlagIfNeeded(context: Context): Boolean {
        val userId = currentUserId()
        // No user means nothing is written, so the intro can still show once a user is active.
        if (userId.isNullOrEmpty()) return false

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // For example, user "u42" gives the key "intro_shown_u42".
        val key = INTRO_SHOWN_KEY_PREFIX + userId
        if (prefs.getBoolean(key, false)) return false
        prefs.edit().putBoolean(key, true).apply()
        return true
    }

    private fun currentUserId(): String? {
        // A test provider wins even when it returns null.
        userIdProviderForTest?.let { return it() }
        return try {
            SessionManager.getInstance().userId
        } catch (_: Exception) {
            null
        }
    }

    /**
     * A new tracker is built for each event unless a test one is set.
     */
    private fun getAnalytics(): PhoneClaimAnalyticsTracker =
        analyticsTrackerForTest ?: FirebasePhoneClaimAnalyticsTracker()
}
