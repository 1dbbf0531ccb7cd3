/*
 * Exposes a single stream of signup events to collectors and fetches a preferred email on request.
 * Three repository login signals are translated into events, and any other signal is dropped.
 * Command events pushed through commandEvents join the same flow. The merged stream is wrapped by
 * retryResilient, which receives the shared logger and reportFailure. fetchPreferredEmail is the
 * only producer of command events.
 */
package com.norvibex.lanvodex.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvibex.lanvodex.System.retryResilient
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils
import com.norvibex.lanvodex.uibaseclasses.VmEventFlow
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.merge
import java.util.concurrent.CancellationException

/**
 * @param repository The event source. Defaults to [BrokerLoginSignalsRepository].
 */
class NewUserSignupViewModel @JvmOverloads constructor(
    private val repository: LoginSignalsRepository = BrokerLoginSignalsRepository(),
    private val reportFailure: (Exception) -> Unit = { e ->
        Utils.handleException(logger, e)
    }
) : ViewModel() {
    // Private, so only this class emits; it is merged into events below.
    private val commandEvents = VmEventFlow<NewUserSignupEvent>()

    /** Login signals mapped to signup events, merged with command events; see [retryResilient]. */
    val events: Flow<NewUserSignupEvent> = merge(
            repository.signals(
                setOf("load libs failed", "forced_upgrade", "referrer_property_publish")
            ).mapNotNull { signal ->
                when (signal) {
                    LoginSignal.LoadLibsFailed -> NewUserSignupEvent.ShowCorruptedInstall
                    is LoginSignal.ForceUpgrade ->
                        NewUserSignupEvent.ShowForceUpgrade(signal.data)
                    is LoginSignal.ReferrerPublished -> NewUserSignupEvent.ReferrerArrived(signal.extras)
                    else -> null
                }
            },
            commandEvents.flow
        ).retryResilient(
        logger = logger,
        reportFailure = reportFailure
    )

    fun fetchPreferredEmail() {
        viewModelScope.launch {
            // Result is null unless an email arrives within 4 s. For example, an email at 1.2 s is
            // emitted at once, but a null return or a failure yields null only after the full 4 s.
            val result = withTimeoutOrNull(SPLASH_TIMEOUT_MS) {
                try {
                    repository.fetchPreferredEmail() ?: awaitCancellation()
                } catch (e: CancellationException) {
                    // Rethrown so that the timeout and scope cancellation are not reported as
                    // failures.
                    throw e
                } catch (e: Exception) {
                    reportFailure(e)
                    awaitCancellation()
                }
            }
            commandEvents.tryEmit(
                NewUserSignupEvent.PreferredEmailArrived(result)
            )
        }
    }

    private companion object {
        val logger = RVLog("NewUserSignupViewModel")
        /**
         * Bounds how long fetchPreferredEmail waits.
         */
        const val SPLASH_TIMEOUT_MS: Long = 4_000L
    }
}
