/*
 * Declares the purchase data operations and, in its companion, static helpers that record,
 * acknowledge, validate and clear a purchase. A recorded purchase is tracked as an analytics
 * event, then a background job turns every feature on, writes the purchase's type, JSON and
 * signature to preferences and broadcasts pro_turned_on. Validation posts that receipt to the
 * backend. clearStoredPurchase removes the stored keys after either success callback, and after a
 * failure with HTTP 400 or appstore_validated false. The reply decides whether features stay on.
 */
package com.norvibex.lanvodex.billing

import android.text.TextUtils
import android.widget.Toast
import androidx.annotation.WorkerThread
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.PurchasesResponseListener
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.Network.SessionManagerRequest
import com.norvibex.lanvodex.Network.SimpleRVNetClientDelegate
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.System.ErrorReporter
import com.norvibex.lanvodex.System.MessageBroker
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils
import java.net.HttpURLConnection
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.Flow
import org.json.JSONException
import org.json.JSONObject

/**
 * Handles all data operations for Purchases.
 */
interface PurchaseRepository {

    fun productDetails(): Flow<Map<String, ProductDetails>>

    fun ageGateConfig(): AgeGateConfig

    fun cachedAgeVerification(): AgeVerificationManager.AgeVerificationResult?

    fun purchaseUpdates(): Flow<PurchaseUpdate>

    fun acknowledgePurchase(purchase: com.android.billingclient.api.Purchase)

    fun queryPurchases(listener: PurchasesResponseListener)

    fun storePurchaseForValidation(purchase: Purchase)

    fun validatePurchase(purchase: Purchase)

    fun clearStoredPurchaseNow()

    fun hasLoginCredentials(): Boolean

    companion object {
        private val logger = RVLog("PurchaseRepository")
        /**
         * Set to a new true instance just before validatePurchaseWithNetwork sends its request,
         * and to a new false instance in the failure callback and in both branches of the JSON
         * callback.
         */
        var validatedWithBackendPending = AtomicBoolean(false)
        /**
         * The analytics event and the profile upgrade date are sent in finally, so they still go
         * out if adding sku throws; props then lacks sku. The disk writes, the feature change and
         * the broadcast run later on a general background job, so the caller returns before
         * preferences are written.
         */
        @JvmStatic
        @WorkerThread
        fun updatePurchasePreferences(purchase: Purchase) {
            var props = JSONObject()
            try {
                props.putOpt("sku", purchase.sku)
            } catch (e: Exception) {
            } finally {
                LanvodexApplication.getInstance().trackMixPanelEvent("/vpro_upgrade/successful", props)
                LanvodexApplication.getInstance().setMixPanelProfileProperty(
                    "Pro_upgrade_date",
                    Utils.mixpanelDateTimeFormatter.format(Date(System.currentTimeMillis()))
                )
            }
            // writeSync puts all three keys on disk before pro_turned_on is posted; if preferences
            // is null, the writes are skipped but the broadcast still happens.
            LanvodexApplication.getInstance().submitGeneralBackgroundJob {

                // Update purchase preferences on disk
                LanvodexApplication.getInstance().featureManager.setAllFeatures(true)
                logger.info("PROPURCHASE_ITEMTYPE" + purchase.itemType)

                LanvodexApplication.getInstance().preferences?.let {
                    it.writeSync("purchaseType", purchase.itemType)
                    it.writeSync("purchaseJson", purchase.originalJson)
                    it.writeSync("purchaseSignature", purchase.signature)
                }
                MessageBroker.postMessage("pro_turned_on", null, true)
            }
        }

        /**
         * Only PURCHASED purchases go further; any other state is just logged. An unacknowledged
         * purchase is acknowledged through acknowledgePurchaseWithRetry unless the
         * testRevokeSubscription preference is true, in which case it stays unacknowledged.
         */
        @JvmStatic
        fun acknowledgePurchase(
            purchase: com.android.billingclient.api.Purchase,
            dummyPurchaseListener: BillingUtil.DummyPurchaseListenerInterface
        ) {
            if (purchase.purchaseState == com.android.billingclient.api.Purchase.PurchaseState.PURCHASED) {
                val test =
                    LanvodexApplication.getInstance().preferences.readBoolean(
                        "testRevokeSubscription", false
                    )
                logger.error("SA PURCHASE > testRevokeSubscription $test")
                if (!purchase.isAcknowledged && !test) {
                    // Success is only logged. On failure, the detailed message is shown as a long
                    // toast on the UI thread, and only when it is not empty.
                    BillingUtil.acknowledgePurchaseWithRetry(purchase.purchaseToken,
                        dummyPurchaseListener, { _: String -> logger.info("acknowledgePurchase succeeded") }, { detailedMessage: String ->
                            LanvodexApplication.getInstance().runOnUiThread {
                                logger.error("SA PURCHASE > acknowledgePurchase failed: $detailedMessage")
                                if (!TextUtils.isEmpty(detailedMessage)) {
                                    Toast.makeText(
                                        LanvodexApplication.getContext(),
                                        detailedMessage,
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                        })
                }
            } else {
                logger.error("SA PURCHASE > purchase state " + purchase.purchaseState)
            }
        }

        /**
         * The body carries purchase_type android, the sku, a purchase_id made of sku and orderId
         * joined by an underscore (sku pro_year and orderId 123 give pro_year_123), the signature
         * and the receipt parsed from originalJson. The receipt is parsed first, so if it throws,
         * the error is reported and the request is still sent with an empty body.
         */
        @JvmStatic
        fun validatePurchaseWithNetwork(purchase: Purchase, showMessage: Boolean) {
            val postBody = JSONObject()
            try {
                val receiptJson = JSONObject(purchase.originalJson)
                postBody.put("purchase_type", "android")
                postBody.put("sku", purchase.sku)
                postBody.put("purchase_id", purchase.sku + "_" + purchase.orderId)
                postBody.put("signature", purchase.signature)
                postBody.put("receipt", receiptJson)
            } catch (e: JSONException) {
                ErrorReporter.report(e)
            }
            logger.info("SA PURCHASE> validating this JSON = $postBody")
            validatedWithBackendPending = AtomicBoolean(true)
            val request = SessionManagerRequest()
            request.addQueryArg("Rv_session_key", "")
            request.endpoint = "1/cs/user/validate_purchase"
            request.retryLimit = 2
            request.postBody = postBody.toString()
            request.delegate = object : SimpleRVNetClientDelegate() {
                // A 400 status, or a reply that has appstore_validated set to false, counts as a
                // rejection: the stored purchase is cleared and all features are turned off. Other
                // failures, such as a 500 or a body that is not JSON, leave the stored purchase
                // and the features unchanged. Every failure is tracked with its code and text, the
                // request is cancelled and the pending flag is lowered.
                override fun didFailWithError(
                    r: SessionManagerRequest,
                    responseJSONString: String?,
                    statusCode: Int
                ) {
                    logger.error("SA PURCHASE> didFailWithError code = $statusCode error = $responseJSONString")
                    var reply:JSONObject? = null
                    try {
                        reply = JSONObject(responseJSONString)
                    }
                    catch (e: Exception) {
                    }
                    var appStoreValidated = reply != null && reply.has("appstore_validated") && !reply.optBoolean("appstore_validated")

                    if (HttpURLConnection.HTTP_BAD_REQUEST == statusCode || appStoreValidated) {
                        clearStoredPurchase()
                        LanvodexApplication.getInstance().featureManager.setAllFeatures(false)
                    }

                    var props = JSONObject()
                    try {
                        props.put("code", statusCode)
                        props.put("error", responseJSONString)
                    } catch (e: Exception) {
                    } finally {
                        LanvodexApplication.getInstance().trackMixPanelEvent("/vpro_upgrade/validate_failed", props)
                    }

                    r.setCancelled(true)
                    validatedWithBackendPending = AtomicBoolean(false)
                }

                // Clears the stored purchase and tracks success, but changes neither the features
                // nor the pending flag.
                override fun didSucceedWithStatusCode(
                    r: SessionManagerRequest,
                    statusCode: Int,
                    responseText: String?
                ): SessionManager.RequestResult? {
                    clearStoredPurchase()
                    logger.info("SA PURCHASE> validate succeeded ok code = $statusCode")
                    LanvodexApplication.getInstance().trackMixPanelEvent("/vpro_upgrade/validate_successful", null)
                    return null
                }

                // The stored purchase is cleared in both branches. The reply counts only if
                // user_id matches the current session's user: all features are then enabled and
                // processFeatureList receives the reply, a toast is shown when showMessage is set,
                // and purchase_succeeded and pro_turned_on are broadcast. On a mismatch, the error
                // is reported, features are turned off and purchase_error is broadcast.
                override fun didReceiveJSONObject(r: SessionManagerRequest, responseJSONObject: JSONObject) {
                    clearStoredPurchase()
                    val userId = responseJSONObject.optString("user_id")
                    if (SessionManager.getInstance().isMyUsername(userId)) {
                        if (showMessage) {
                            showToast(LanvodexApplication.getContext().getString(R.string.purchase_validated))
                        }
                        LanvodexApplication.getInstance().featureManager.setAllFeatures(true)
                        LanvodexApplication.getInstance().featureManager.processFeatureList(responseJSONObject)
                        logger.info("SA PURCHASE> processing PURCHASE VALIDATE response:$responseJSONObject")
                        validatedWithBackendPending = AtomicBoolean(false)
                        MessageBroker.postMessage("purchase_succeeded", null, false)
                        MessageBroker.postMessage("pro_turned_on", null, true)
                    } else {
                        val errString = "User mismatch : $userId / " + SessionManager.getInstance().userId
                        Utils.handleException(logger, Exception(errString))
                        LanvodexApplication.getInstance().featureManager.setAllFeatures(false)
                        validatedWithBackendPending = AtomicBoolean(false)
                        MessageBroker.postMessage("purchase_error", null, false)
                    }
                }
            }
            SessionManager.getInstance().request(request)
        }

        /**
         * Removes the three keys written by updatePurchasePreferences on a background job, so the
         * removal completes after this call returns.
         */
        @JvmStatic
        fun clearStoredPurchase() {
            LanvodexApplication.getInstance().submitGeneralBackgroundJob {
                val prefs = LanvodexApplication.getInstance().preferences
                logger.info("PROPURCHASE_ITEMTYPE empty")
                prefs.remove("purchaseType")
                prefs.remove("purchaseJson")
                prefs.remove("purchaseSignature")
            }
        }

        /**
         * Posts to the main handler, so network callbacks and other background threads can call
         * it.
         */
        @JvmStatic
        fun showToast(message: String) {
            Utils.getMainHandler().post {
                Toast.makeText(
                    LanvodexApplication.getContext(),
                    message,
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}
