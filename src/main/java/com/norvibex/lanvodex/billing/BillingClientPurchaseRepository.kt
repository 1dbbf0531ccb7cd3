/*
 * Adapts the billing client lifecycle's LiveData and app-wide services to the PurchaseRepository
 * interface. Purchase updates and the product-detail map become Flows: each collection registers
 * its own observer on the main thread and removes it when the collector goes away.
 * storePurchaseForValidation logs an upgrade event, turns on all features and writes three
 * preference keys, which clearStoredPurchaseNow removes again. Validation, acknowledgement, login
 * and age-gate queries delegate to PurchaseRepository helpers, SessionManager and
 * AgeVerificationManager.
 */
package com.norvibex.lanvodex.billing

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.Observer

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.PurchasesResponseListener
import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.RVLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn

import org.json.JSONObject

/**
 * Billing-Library-backed [PurchaseRepository].
 *
 * [billingProvider] supplies the [BillingClientLifecycle]; it defaults to the
 * one held by `LanvodexApplication`.
 */
internal class BillingClientPurchaseRepository(
    private val billingProvider: () -> BillingClientLifecycle = {
        LanvodexApplication.getInstance().billingClientLifecycle
    },
) : PurchaseRepository {

    // Re-evaluated on every access, so the provider is invoked each time billing is used rather
    // than once at construction.
    private val billing: BillingClientLifecycle get() = billingProvider()

    // Runs on Dispatchers.Main.immediate because LiveData observers must be registered and removed
    // on the main thread. Null updates are logged and dropped instead of being sent downstream.
    override fun purchaseUpdates(): Flow<PurchaseUpdate> = callbackFlow {
        val owner = CollectorLifecycleOwner()
        val observer = Observer<PurchaseUpdate?> { update ->
            if (update == null) {
                logger.error("PRO> purchaseUpdateEvent received null update")
            } else {
                trySend(update)
            }
        }
        // The owner is moved to STARTED before observe, so LiveData treats the observer as active
        // and can deliver its current value straight away.
        owner.start()
        billing.purchaseUpdateEvent.observe(owner, observer)
        // Suspends until the collector cancels or the channel closes, then detaches the observer
        // and destroys the private owner so nothing stays registered.
        awaitClose {
            billing.purchaseUpdateEvent.removeObserver(observer)
            owner.destroy()
        }
    }.flowOn(Dispatchers.Main.immediate)

    // Uses observeForever, so no lifecycle owner is needed; the registration lives exactly as long
    // as the collection.
    override fun productDetails(): Flow<Map<String, ProductDetails>> = callbackFlow {
        val observer = Observer<Map<String, ProductDetails>> { trySend(it) }
        billing.productDetailMap.observeForever(observer)
        awaitClose { billing.productDetailMap.removeObserver(observer) }
    }.flowOn(Dispatchers.Main.immediate)

    override fun queryPurchases(listener: PurchasesResponseListener) {
        billing.queryPurchases(listener)
    }

    override fun validatePurchase(purchase: Purchase) {
        PurchaseRepository.validatePurchaseWithNetwork(purchase, false)
    }

    // Order matters to callers: the analytics event and feature unlock happen even when
    // preferences are unavailable.
    override fun storePurchaseForValidation(purchase: Purchase) {
        val app = LanvodexApplication.getInstance()

        app.trackMixPanelEvent(
            "/vpro_upgrade/successful",
            JSONObject().putOpt("sku", purchase.sku),
        )

        app.getFeatureManager().setAllFeatures(true)

        val pref = app.getPreferences()
        // With no preferences object, nothing is persisted and the purchase cannot be recovered
        // from storage later.
        if (pref != null) {
            pref.writeSync("purchaseType", purchase.itemType)
            pref.writeSync("purchaseJson", purchase.originalJson)
            pref.writeSync("purchaseSignature", purchase.signature)
        }
    }

    // Removes the same three keys written in storePurchaseForValidation; does nothing if
    // preferences are unavailable.
    override fun clearStoredPurchaseNow() {
        val pref = LanvodexApplication.getInstance().getPreferences()
        if (pref != null) {
            logger.info("PROPURCHASE_ITEMTYPE empty")
            pref.remove("purchaseType")
            pref.remove("purchaseJson")
            pref.remove("purchaseSignature")
        }
    }

    // Takes the Play Billing Purchase type, not the package's own Purchase used by the other
    // methods.
    override fun acknowledgePurchase(purchase: com.android.billingclient.api.Purchase) {
        PurchaseRepository.acknowledgePurchase(purchase, BillingUtil.dummyPurchaseListener)
    }

    override fun hasLoginCredentials(): Boolean =
        SessionManager.getInstance().hasLoginCredentials()

    override fun cachedAgeVerification(): AgeVerificationManager.AgeVerificationResult? =
        AgeVerificationManager.getCachedResult()

    override fun ageGateConfig(): AgeGateConfig = AgeVerificationManager.currentGateConfig()

    /**
     * Minimal [LifecycleOwner] so an `Observer<T>` can register on the billing
     * LiveData from the `Flow` collector's coroutine. The owner is started at
     * observer registration and destroyed when the `Flow` is closed.
     */
    private class CollectorLifecycleOwner : LifecycleOwner {
        private val registry = LifecycleRegistry(this)
        override val lifecycle: Lifecycle get() = registry
        fun start() { registry.currentState = Lifecycle.State.STARTED }
        // Moving to DESTROYED makes LiveData drop any observer still bound to this owner.
        fun destroy() { registry.currentState = Lifecycle.State.DESTROYED }
    }

    private companion object {
        private val logger = RVLog("BillingClientPurchaseRepository")
    }
}
