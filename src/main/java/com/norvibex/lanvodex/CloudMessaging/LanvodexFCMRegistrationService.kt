/*
 * Fetches the current FCM token, stores it, and sends it to the server when it differs from the
 * stored key or the last server registration did not succeed. The server call is made only after a
 * login with valid credentials. registerFCMToken reuses one shared instance and calls
 * registerToken, which runs onHandleIntent on the IO dispatcher. The token callback then moves to
 * the app's high-priority background executor to compare and store the token, and queues a second
 * task there that sends the request. Two preference keys carry state between runs:
 * "registrationKey" holds the last token seen and "registrationDone" records whether the server
 * accepted the last attempt.
 */
package com.norvibex.lanvodex.CloudMessaging

import androidx.annotation.VisibleForTesting
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.Network.SessionManagerInterface
import com.norvibex.lanvodex.Network.SessionManagerRequest
import com.norvibex.lanvodex.Network.SimpleRVNetClientDelegate
import com.norvibex.lanvodex.Preferences.PreferencesCacheInterface
import com.norvibex.lanvodex.System.ErrorReporter
import com.norvibex.lanvodex.System.EventTrackerInterface
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.apache.commons.lang3.StringUtils
import org.json.JSONObject

class LanvodexFCMRegistrationService {
    private val logger = RVLog(LanvodexFCMRegistrationService::class.java.simpleName)
    private val eventTracker: EventTrackerInterface = LanvodexApplication.getInstance()
    private val sessionManager: SessionManagerInterface = SessionManager.getInstance()

    fun registerToken(didLoginWithValidCredentials: Boolean) {
        // The result of async is never awaited, so callers return at once and any exception inside
        // is not seen by them; onHandleIntent catches its own errors for that reason.
        GlobalScope.async(Dispatchers.IO) {
            onHandleIntent(didLoginWithValidCredentials)
        }
    }

    private fun onHandleIntent(didLoginWithValidCredentials: Boolean) {
        try {
            FCMUtils.getCurrentFCMToken { task ->
                if (task.isSuccessful) {
                    try {
                        val fcmToken = task.result
                        LanvodexApplication.getInstance()
                            .runOnGeneralBackgroundExecutorHighPriority {
                                try {
                                    val preferenceCache =
                                        LanvodexApplication.getInstance().preferences ?: return@runOnGeneralBackgroundExecutorHighPriority
                                    // The stored key must be read before persistToken overwrites
                                    // it, otherwise the comparison below would always find the
                                    // token unchanged.
                                    val latestC2DMKey = preferenceCache.read("registrationKey", "")
                                    if (fcmToken!!.isNotEmpty()) {
                                        // The token is stored even when it will not be sent, so a
                                        // later run with the same token skips resending unless
                                        // "registrationDone" is false.
                                        persistToken(preferenceCache, fcmToken)
                                    }

                                    //Resubmit the token if it differs from the stored key or the last registration did not succeed.
                                    val wasRegistrationSuccessful = preferenceCache.readBoolean("registrationDone", false)
                                    // Example: stored "A", new token "B" resends; stored "A", new
                                    // "A" with registrationDone false resends; stored "A", new "A"
                                    // with registrationDone true does nothing.
                                    if (!StringUtils.equals(fcmToken, latestC2DMKey) || !wasRegistrationSuccessful) {
                                        if (didLoginWithValidCredentials) {
                                            LanvodexApplication.getInstance()
                                                .runOnGeneralBackgroundExecutorHighPriority {
                                                    sendRegistrationToServer(preferenceCache, fcmToken)
                                                }

                                            // Runs right after the send is queued, so the
                                            // analytics event does not wait for the server's
                                            // answer.
                                            sendInfoToAnalytics()
                                        }
                                    }
                                } catch (e: Exception) {
                                    ErrorReporter.report(e)
                                }
                            }
                    } catch (e: Exception) {
                        ErrorReporter.report(e)
                    }
                } else {
                    try {
                        // runCatching is needed because reading result on a failed task throws
                        // instead of returning null.
                        val errorMsg =
                            ("Unable to get FCM token. TE = " + task.exception?.message
                                    + " TR = " + runCatching { task.result }.getOrNull())
                        ErrorReporter.report(Exception(errorMsg))
                        try {
                            // When the task has no exception, the !! throws and the inner catch
                            // logs a note instead of reporting.
                            ErrorReporter.report(task.exception!!)
                        } catch (e: Exception) {
                            ErrorReporter.log("task exception unavailable")
                        }

                    } catch (e: Exception) {
                        ErrorReporter.report(e)
                    }
                }
            }
        } catch (e: Exception) {
            ErrorReporter.log("Error occurred when we attempted to check/refresh FCM token: ")
            ErrorReporter.report(e)
        }

    }

    private fun sendInfoToAnalytics() {
        //Mixpanel
        try {
            // Errors from building or sending the event are swallowed so analytics never disturbs
            // registration.
            val params = JSONObject().putOpt("caller", "registerC2DMIfNecessary")
            eventTracker.trackMixPanelEvent("/gcm_register", params)
        } catch (e: Exception) {

        }

    }

    private fun sendRegistrationToServer(
        preferenceCache: PreferencesCacheInterface,
        fcmToken: String
    ) {
        val uuid = Utils.getInstallId()
        val androidId = Utils.getAndroidId()

        val request = SessionManagerRequest()
        request.addQueryArg("Rv_session_key", "")
        request.addQueryArg("gcm_token", fcmToken)
        request.addQueryArg("client_name", "lanvodex")
        request.addQueryArg("uuid", uuid)
        request.addQueryArg("device_id", androidId)
        // The maximum retry limit lets the session manager retry this request as often as it
        // allows before didFailWithError fires.
        request.retryLimit = SessionManagerRequest.MAX_RETRY_LIMIT

        request.endpoint = "2/cs/register_c2dm_token"
        request.setDelegate(object : SimpleRVNetClientDelegate() {
            override fun didFailWithError(
                request: SessionManagerRequest,
                error: String,
                statusCode: Int
            ) {
                val s = "FCM : Failed to register a previously save reg key with server. $statusCode : $error"
                ErrorReporter.report(Exception(s))
                // Clearing the flag makes the next registerToken call resend even if the token is
                // unchanged.
                preferenceCache.writeBooleanSync("registrationDone", false)
            }

            override fun didSucceedWithStatusCode(
                request: SessionManagerRequest,
                statusCode: Int,
                response: String
            ): SessionManager.RequestResult? {
                // This flag is what the check at the next run and didRegistrationSucceed read
                // back.
                preferenceCache.writeBooleanSync("registrationDone", true)
                return null
            }
        })

        sessionManager.request(request)
    }

    private fun persistToken(preferenceCache: PreferencesCacheInterface, fcmToken: String) {
        preferenceCache.writeSync("registrationKey", fcmToken)
    }

    companion object {
        /**
         * Created on the first registerFCMToken call and reused after that.
         */
        private var lanvodexFCMRegistrationService: LanvodexFCMRegistrationService? = null
        @JvmStatic
        fun registerFCMToken(didLoginWithValidCredentials: Boolean) {
            if (lanvodexFCMRegistrationService == null) {
                lanvodexFCMRegistrationService = LanvodexFCMRegistrationService()
            }
            lanvodexFCMRegistrationService?.registerToken(didLoginWithValidCredentials)
        }

        @JvmStatic
        @VisibleForTesting
        fun didRegistrationSucceed(): Boolean {
            // Reports the outcome of the last server response, not whether a request is still
            // pending.
            return LanvodexApplication.getInstance().preferences.readBoolean("registrationDone", false)
        }
    }
}
