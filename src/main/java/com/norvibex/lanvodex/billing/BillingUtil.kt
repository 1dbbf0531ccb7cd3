/*
 * Drives retries around the BillingClientLifecycle held by the application instance: background
 * coroutines repeat purchase queries and billing connections, and purchase acknowledgement is
 * retried with growing delays for selected response codes. Each operation keeps its own volatile
 * attempt counter that starts at 1. Loops stop once a counter reaches maxTries, and clearState
 * resets the counters, cancels the latest jobs and empties the listener list. Acknowledgement
 * starts in acknowledgePurchaseWithRetry, which registers a listener and launches the internal
 * step on IO. A missing lifecycle is routed to onErrorParent, and both its retries and
 * onAcknowledgeParent report to the registered listeners.
 */
package com.norvibex.lanvodex.billing

import androidx.annotation.VisibleForTesting
import com.android.billingclient.api.BillingClient
import com.norvibex.lanvodex.System.ErrorReporter
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.RVLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

object BillingUtil {
    /**
     * Shared limit for all three counters; retryDelayMs and retryFactor feed only
     * exponentialRetry, so acknowledgement retries wait 30 s, then 60 s.
     */
    private const val maxTries = 3
    private const val retryDelayMs = 30_000L
    private const val retryFactor = 2

    private val logger = RVLog("BillingUtil")
    @Volatile private var retryAckPurchaseAttempt = 1
    @Volatile private var retryReconnectionWithBillingLibrary = 1
    @Volatile private var retryQueryBillingLibrary = 1

    /**
     * Default listener that only logs; acknowledgePurchaseWithRetry takes its own listener
     * argument of the same name, which shadows this property inside that method.
     */
    var dummyPurchaseListener: DummyPurchaseListenerInterface =  object: DummyPurchaseListenerInterface {
        override fun callback(message: String) {
            logger.info("Dummy purchase listener called. Message: $message}")
        }
    }

    interface DummyPurchaseListenerInterface {
        fun callback(message: String)
    }

    /**
     * Filled by acknowledgePurchaseWithRetry and notified by callPurchaseListeners; as a plain
     * list it keeps duplicates, so a listener passed twice is called twice per message.
     */
    private var purchaseListeners: MutableList<DummyPurchaseListenerInterface> = mutableListOf()


    /**
     * Cancels only the job each reference currently holds; a job replaced by a later launch keeps
     * running. The dummyPurchaseListener property is left unchanged.
     */
    fun clearState() {
        retryAckPurchaseAttempt = 1
        retryReconnectionWithBillingLibrary = 1
        retryQueryBillingLibrary = 1
        reconnectJob?.cancel("clearState called")
        reQueryJob?.cancel("clearState called")
        ackJob?.cancel("clearState called")
        purchaseListeners.clear()
    }

    @Volatile private var reQueryJob: Job? = null
    /**
     * False both before any launch and after the job has finished or been cancelled.
     */
    @VisibleForTesting fun isRequeryJobActive(): Boolean {
        return reQueryJob?.let { it ->
            it.isActive
        } ?: false
    }
    /**
     * From a fresh counter of 1: query, counter 2, wait 60 s, 2 < 3 so loop; query, counter 3,
     * wait 60 s, 3 >= 3 so cleanup is scheduled and the loop ends, giving two queries over two
     * minutes. The counter is not reset here, so a second call without clearState queries once and
     * stops.
     */
    fun reQueryBillingLibrary() {
        reQueryJob = GlobalScope.launch(Dispatchers.IO) {
            val billingClientLifecycle: BillingClientLifecycle? = LanvodexApplication.getInstance().billingClientLifecycle
            if (billingClientLifecycle == null) {
                // Setting the counter to maxTries marks the attempts as used up, so a later call
                // made without clearState runs a single pass.
                retryQueryBillingLibrary = maxTries
                return@launch
            }
            while (true) {
                logger.info("PRO> reQueryBillingLibrary attempt: $retryQueryBillingLibrary")
                billingClientLifecycle.queryPurchases()
                retryQueryBillingLibrary++

                delay(60 * 1000L)

                if (retryQueryBillingLibrary >= maxTries) {
                    billingClientLifecycle.scheduleCleanRetryAttemptCounters()
                    break
                }
            }
        }
    }

    @Volatile private var reconnectJob: Job? = null
    @VisibleForTesting fun isReconnectJobActive(): Boolean {
        return reconnectJob?.let { it ->
            it.isActive
        } ?: false
    }
    /**
     * Same pattern as reQueryBillingLibrary with its own counter: from a fresh state, two
     * startBillingConnection calls a minute apart, then scheduleCleanRetryAttemptCounters; here a
     * null lifecycle is also logged as an error.
     */
    fun reconnectToBillingLibrary() {
        reconnectJob = GlobalScope.launch(Dispatchers.IO) {
            val billingClientLifecycle: BillingClientLifecycle? = LanvodexApplication.getInstance().billingClientLifecycle
            if (billingClientLifecycle == null) {
                retryReconnectionWithBillingLibrary = maxTries
                logger.error("BillingClientLifecycle is null")
                return@launch
            }
            while (true) {
                logger.info("PRO> reconnectToBillingLibrary attempt: $retryReconnectionWithBillingLibrary")
                billingClientLifecycle.startBillingConnection()
                retryReconnectionWithBillingLibrary++

                delay(60 * 1000L)

                if (retryReconnectionWithBillingLibrary >= maxTries) {
                    billingClientLifecycle.scheduleCleanRetryAttemptCounters()
                    break
                }
            }
        }
    }

    /** Redacts a purchase token for safe logging. Returns "<empty>" for null or blank,
     *  "<len=N>" for short tokens and "<len=N, prefix=ABCDEF…>" otherwise.
     */
    @VisibleForTesting
    internal fun redactPurchaseToken(token: String?): String = when {
        // isNullOrBlank also covers whitespace, so "  " yields "<empty>"; the smart cast lets the
        // later branches use token as non-null.
        token.isNullOrBlank() -> "<empty>"
        token.length <= 6 -> "<len=${token.length}>"
        else -> "<len=${token.length}, prefix=${token.take(6)}…>"
    }

    @Volatile private var ackJob: Job? = null
    /**
     * The listener is added by a separate Main launch, so it may be registered only after the IO
     * acknowledgement has started, and early callbacks can fire before it is in the list.
     */
    fun acknowledgePurchaseWithRetry(purchaseToken: String, dummyPurchaseListener: DummyPurchaseListenerInterface,
                                     onAcknowledge: (String) -> Unit, onError: (String) -> Unit) =
        with(logger) {
            info("PRO> acknowledgePurchaseWithRetry for token: ${redactPurchaseToken(purchaseToken)}")

            // Register the listener on the main thread
            GlobalScope.launch(Dispatchers.Main) {
                purchaseListeners.add(dummyPurchaseListener)
            }

            ackJob = GlobalScope.launch(Dispatchers.IO) {
                acknowledgePurchaseWithRetryInternal(purchaseToken, dummyPurchaseListener, onAcknowledge, onError)
            }
    }

    private suspend fun acknowledgePurchaseWithRetryInternal(purchaseToken: String, dpli: DummyPurchaseListenerInterface,
                                            onAcknowledge: (String) -> Unit, onError: (String) -> Unit) {
        // Each acknowledgement restarts the shared counter at 1, which leaves onErrorParent room
        // below maxTries to retry.
        retryAckPurchaseAttempt = 1
        val billingClientLifecycle: BillingClientLifecycle? = LanvodexApplication.getInstance().billingClientLifecycle
        logger.info("PRO> acknowledgePurchaseWithRetryInternal for token: ${redactPurchaseToken(purchaseToken)}")

        if (billingClientLifecycle == null) {
            // With the counter at maxTries, the retryAckPurchaseAttempt < maxTries check in
            // onErrorParent fails, so the error goes straight to onError with the NETWORK_ERROR
            // code and no retries.
            retryAckPurchaseAttempt = maxTries
            onErrorParent(
                BillingClient.BillingResponseCode.NETWORK_ERROR, // The billingClientLifecycle is null: handle it like a network error with no retries left
                null, purchaseToken, onAcknowledge, onError
            )
            return
        }

        withContext(Dispatchers.IO) {
            billingClientLifecycle.acknowledgePurchase(purchaseToken, onAcknowledge, onError)
        }
    }

    /**
     * Runs on whichever thread calls it, which may be IO or the thread running onErrorParent,
     * while additions to the list happen on Main.
     */
    private fun callPurchaseListeners(message: String) {
        for (listener in purchaseListeners) {
            listener.callback(message)
        }
    }

    /**
     * Success path: the caller's callback gets the token first, then every registered listener
     * receives one fixed message.
     */
    val onAcknowledgeParent : (purchaseToken:String, onAcknowledge: (String) -> Unit) -> Unit = { purchaseToken, onAcknowledge ->
        logger.info("PRO> onAcknowledgeParent called for token: ${redactPurchaseToken(purchaseToken)}")
        onAcknowledge(purchaseToken)

        callPurchaseListeners(  "onAcknowledgeParent called")
    }

    /**
     * Retries happen only for codes that requiresExponentialRetry accepts and while the ack
     * counter is below maxTries; every other case calls onError once.
     */
    val onErrorParent : (responseCode: Int, billingClientLifecycle: BillingClientLifecycle?, purchaseToken:String, onAcknowledge:(String) -> Unit, onError: (String) -> Unit) -> Unit = { errorCode: Int, billingClientLifecycle, purchaseToken, onAcknowledge, onError ->
        // The billing library has returned an error
        logger.info("PRO> onErrorParent called with errorCode: $errorCode for token: ${redactPurchaseToken(purchaseToken)}")
        if (requiresExponentialRetry(errorCode) && retryAckPurchaseAttempt < maxTries) {
            when (errorCode) {
                BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
                BillingClient.BillingResponseCode.ERROR,
                BillingClient.BillingResponseCode.ITEM_NOT_OWNED,
                BillingClient.BillingResponseCode.NETWORK_ERROR,
                -3 -> {
                    // runBlocking holds the calling thread until exponentialRetry returns; from a
                    // fresh counter that is about 90 s of waiting (30 s plus 60 s) before the last
                    // attempt.
                    runBlocking {
                        exponentialRetry(maxTries, retryDelayMs, retryFactor) {
                            // With a null lifecycle the block does nothing and yields null, but
                            // the waits and listener notifications still happen.
                            billingClientLifecycle?.acknowledgePurchase(purchaseToken, onAcknowledge, onError)
                        }
                    }
                }
                else -> onError("Failed operation")

            }
        } else {
            onError("Failed operation with error code $errorCode")
        }
    }



    /**
     * Same set of codes as the when in onErrorParent, including the literal -3.
     */
    private fun requiresExponentialRetry(errorCode: Int): Boolean {
        // Response codes that are retried with exponential backoff
        return errorCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ||
                errorCode == -3 ||
                errorCode == BillingClient.BillingResponseCode.ERROR ||
                errorCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED ||
                errorCode == BillingClient.BillingResponseCode.NETWORK_ERROR
    }


    /**
     * Trace from counter 1 with 30000 ms and factor 2: wait 30 s, run, counter 2; wait 60 s, run,
     * counter 3 reaches maxAttempts, so block runs a third time at once and its value is returned.
     * Success and failure both advance the counter and notify listeners; only the final call can
     * throw to the caller.
     */
    private suspend fun <T> exponentialRetry(maxAttempts: Int = Int.MAX_VALUE, delayMs: Long = Long.MAX_VALUE,
                                                factor: Int = Int.MAX_VALUE, block: suspend () -> T): T? {
        var currentDelay = delayMs

        while (true) {
            // Catching Throwable also catches a CancellationException thrown by delay; it is
            // logged like any other failure and the loop continues.
            val failureData: Throwable? = try {
                delay(currentDelay)
                block()
                null
            } catch (e: Throwable) {
                e
            }

            if (failureData != null) {
                // Retry failed.
                val failureMessage = "Retry Failed -- Cause: ${failureData.cause} -- Message: ${failureData.message}"
                logger.error("PRO> exponentialRetry failed: $failureMessage")
                logger.error(failureMessage)
                ErrorReporter.report(Exception(failureMessage))
                callPurchaseListeners(  "exponentialRetry :: $failureMessage")
            }
            else {
                logger.info("PRO> exponentialRetry success")
                logger.info("Retry succeeded")
                callPurchaseListeners( "exponentialRetry :: onSuccess")
            }
            // The delay grows as 30 s, then 60 s. The counter is the shared
            // retryAckPurchaseAttempt, so clearState or a new acknowledgement changes how many
            // rounds remain.
            currentDelay *= factor
            retryAckPurchaseAttempt++
            if (retryAckPurchaseAttempt >= maxAttempts) {
                // Out of attempts: run the block a final time and return its result.
                return block()
            }
        }
    }
}
