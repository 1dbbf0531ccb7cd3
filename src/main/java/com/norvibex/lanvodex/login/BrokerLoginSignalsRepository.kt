package com.norvibex.lanvodex.login

import android.os.Bundle
import androidx.annotation.VisibleForTesting
import com.norvibex.lanvodex.Network.ConnectivityInfo
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.Network.SessionManagerRequest
import com.norvibex.lanvodex.Network.SimpleRVNetClientDelegate
import com.norvibex.lanvodex.System.MessageBroker
import com.norvibex.lanvodex.System.NativeMessageObserver
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Wraps the MessageBroker observer registration for the login-period signals and the SessionManager
 * email/get request behind a single repository.
 */
class BrokerLoginSignalsRepository(
    private val io: CoroutineDispatcher = Dispatchers.IO,
    /** Sends a request; defaults to SessionManager.getInstance(). */
    private val sendRequest: (SessionManagerRequest) -> Unit =
        { SessionManager.getInstance().request(it) },
    /** Supplies the install id; defaults to Utils. */
    private val installId: () -> String = { Utils.getInstallId() },
    /** Supplies the e-mail addresses found on the phone; defaults to Utils. */
    private val emailsFromPhone: () -> Collection<String> = { Utils.getEmailAddressFromPhone() },
) : LoginSignalsRepository {

    /**
     * Subscribe to the given broker signals and emit a [LoginSignal] for each one
     * received. The flow completes (and unregisters from the broker) when the collector cancels.
     *
     * `MessageBroker.registerObserverForNativeMessage(observer, name, false)` is what removes the observer.
     */
    override fun signals(keys: Set<String>): Flow<LoginSignal> = callbackFlow {
        // Per-key observer list so we can hand the *exact same* instance back to the unregister call.
        val observers = keys.map { key ->
            val o = NativeMessageObserver { k, data -> mapSignal(k, data)?.let { trySend(it) } }
            // Each key gets its own observer instance so the unregister call below can hand back
            // exactly the object that was registered for that key.
            MessageBroker.registerObserverForNativeMessage(o, key, true)
            key to o
        }
        // Suspends until the collector cancels or the channel closes; without it the callbackFlow
        // would end immediately and the observers would never be removed.
        awaitClose {
            // Unregister exactly the observers this subscription registered.
            for ((key, o) in observers) {
                // Passing false removes the observer; a different instance would leave the
                // registered one attached.
                MessageBroker.registerObserverForNativeMessage(o, key, false)
            }
        }
    }

    /**
     * Resume with the parsed response on success, or null on request failure or any other exception.
     * Cancellation is rethrown.
     *
     * The failure path marks the request cancelled before resuming; cancelling the coroutine
     * also marks the request cancelled.
     */
    override suspend fun fetchPreferredEmail(): PreferredEmailResult? = withContext(io) {
        try {
            suspendCancellableCoroutine { cont ->
                val postParams = JSONObject().apply {
                    putOpt("device_id", installId())
                    putOpt("emails", JSONArray(emailsFromPhone()))
                }
                val request = SessionManagerRequest().apply {
                    endpoint = "email/get/1"
                    postBody = postParams.toString()
                    isEphemeral = true
                    retryLimit = 1
                    delegate = object : SimpleRVNetClientDelegate() {
                        override fun didReceiveJSONObject(
                            request: SessionManagerRequest,
                            response: JSONObject?,
                        ) {
                            // Guards against resuming twice when the coroutine was already
                            // cancelled or resumed by an earlier callback.
                            if (cont.isActive) cont.resume(parsePreferredEmail(response))
                        }

                        override fun didFailWithError(
                            request: SessionManagerRequest,
                            error: String?,
                            errorCode: Int,
                        ) {
                            // Marks the request cancelled before resuming with null, so no further
                            // callbacks act on it.
                            request.isCancelled = true
                            if (cont.isActive) cont.resume(null)
                        }
                    }
                }
                sendRequest(request)
                // Registered after sending; if the coroutine is already cancelled, the handler
                // runs at once and still marks the request cancelled.
                cont.invokeOnCancellation { request.isCancelled = true }
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation propagates instead of being turned into a null result by
            // the catch below.
            throw e
        } catch (e: Exception) {
            // Any other failure while building or sending the request also yields null.
            null
        }
    }

    companion object {
        private val logger = RVLog("LoginSignalsRepository")

        /** Maps a broker message to a login signal, or null if the key is unknown or the data has the wrong type. */
        internal fun mapSignal(key: String, data: Any?): LoginSignal? = when (key) {
            "network connectivity" ->
                (data as? ConnectivityInfo)?.let { LoginSignal.ConnectivityChanged(it.type != 0) }
            "referrer_property_publish" ->
                (data as? Bundle)?.let { LoginSignal.ReferrerPublished(it) }
            "load libs failed" -> LoginSignal.LoadLibsFailed
            "forced_upgrade" ->
                (data as? SessionManager.ForceUpgradeData)?.let { LoginSignal.ForceUpgrade(it) }
            else -> null
        }

        /**
         * Parses the email/get response into a [PreferredEmailResult]; null when there is no response.
         */
        @JvmStatic
        @VisibleForTesting
        internal fun parsePreferredEmail(response: JSONObject?): PreferredEmailResult? {
            // A null response maps to a null result; missing boolean fields default to false.
            if (response == null) return null
            return PreferredEmailResult(
                response.optString("email"),
                response.optBoolean("is_fb", false),
                response.optBoolean("auto_login", false),
            )
        }
    }
}
