/*
 * Drives a pro-subscription purchase sheet: it keeps UI state in a StateFlow and sends one-shot
 * events through a VmEventFlow. The selected billing cycle picks the product SKU. observeBilling
 * starts two collectors: one fills in product details and pricing, the other passes purchase
 * updates to handlePurchaseUpdate. prepareBillingFlow reads the stored product details and
 * purchases to build what the caller needs to launch billing, so observeBilling and loadPurchases
 * must have delivered data first or it returns Unavailable. The purchase age check prefers the
 * repository's cached verification over the one held in state.
 */
package com.norvibex.lanvodex.billing

import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.PurchasesResponseListener
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.uibaseclasses.VmEventFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PurchaseProAiViewModel @JvmOverloads constructor(
    private val repository: PurchaseRepository = BillingClientPurchaseRepository(),
) : ViewModel() {

    companion object {
        private val logger = RVLog("PurchaseProAiViewModel")
    }

    /**
     * loading has no default, so every construction must state it. productDetails and purchases
     * stay null until the repository first delivers them, and prepareBillingFlow treats a null map
     * as unavailable.
     */
    data class UiState(
        val billingCycle: BillingCycle = BillingCycle.Monthly,
        val enableInputs: Boolean = true,
        val loading: Boolean,
        val error: Throwable? = null,
        val billingResult: BillingResult? = null,
        val purchases: List<com.android.billingclient.api.Purchase>? = null,
        val productDetails: Map<String, ProductDetails>? = null,
        val pricing: PlanPricing = PlanPricing.EMPTY,
        val ageVerification: AgeVerificationManager.AgeVerificationResult? = null,
    )

    /**
     * productSku is the key looked up in the productDetails map and the filter applied to incoming
     * purchase updates.
     */
    sealed class BillingCycle(
        val cost: Double,
        val productSku: String
    ) {
        data object Monthly :
            BillingCycle(7.99, "com.lanvodex.proplus.monthly")
        data object Yearly : BillingCycle(
            59.99,
            "com.lanvodex.proplus.yearly"
        )
    }

    /** One-shot side effects the UI consumes via [events]. */
    sealed interface Event {
        /** Close the sheet (purchase succeeded or pending). */
        data object CloseSheet : Event
        /** Show an info message with a string resource. */
        data class Info(@StringRes val messageRes: Int) : Event
        /** Purchase failed, carrying the billing debug message. */
        data class PurchaseFailed(val debugMessage: String) : Event
    }

    /**
     * Type-safe preparation of the pieces the caller needs to launch the
     * Play Billing flow. Returned by [prepareBillingFlow].
     */
    sealed interface BillingFlowPrep {
        data class Ready(
            val productDetails: ProductDetails,
            val offerToken: String,
            /** The purchase token of an existing subscription being upgraded/downgraded. May be null. */
            val oldPurchaseToken: String?,
        ) : BillingFlowPrep
        /**
         * sku is null only when the whole details map is missing; otherwise it names the selected
         * cycle's SKU.
         */
        data class Unavailable(val reason: String, val sku: String?) : BillingFlowPrep
    }

    /**
     * Starts on the monthly cycle with no load in progress.
     */
    private val _state = MutableStateFlow(UiState(BillingCycle.Monthly, loading = false))
    val state: StateFlow<UiState>
        get() = _state.asStateFlow()

    private val _events = VmEventFlow<Event>()
    val events: Flow<Event>
        get() = _events.flow

    /**
     * One listener is shared by every loadPurchases call; each response clears loading and
     * replaces the purchase list that prepareBillingFlow later searches for a legacy token.
     */
    private val listener = PurchasesResponseListener { billingResult, purchases ->
        _state.update {
            it.copy(
                loading = false,
                billingResult = billingResult,
                purchases = purchases
            )
        }
    }

    /**
     * Set on the first observeBilling call so later calls return early instead of starting
     * duplicate collectors.
     */
    private var billingObserved = false

    fun setBillingCycle(billingCycle: BillingCycle) {
        _state.update { it.copy(billingCycle = billingCycle) }
    }

    fun toggleInputs(enableInputs: Boolean) {
        _state.update { it.copy(enableInputs = enableInputs) }
    }

    fun loadPurchases() {
        // loading stays true until the shared listener receives the query response.
        _state.update { it.copy(loading = true) }
        repository.queryPurchases(listener)
    }

    /**
     * Subscribe to repository flows. Idempotent — only collects once per
     * ViewModel instance.
     */
    fun observeBilling() {
        if (billingObserved) return
        billingObserved = true

        // Both collectors live in viewModelScope and stop when the ViewModel is cleared. Pricing
        // is recomputed from each new map, so it always matches the stored details.
        viewModelScope.launch {
            repository.productDetails().collect { detailsMap ->
                _state.update {
                    it.copy(
                        productDetails = detailsMap,
                        pricing = PlanPricing.from(detailsMap),
                    )
                }
            }
        }
        viewModelScope.launch {
            repository.purchaseUpdates().collect { update ->
                handlePurchaseUpdate(update)
            }
        }
    }

    fun setAgeVerification(result: AgeVerificationManager.AgeVerificationResult) {
        _state.update { it.copy(ageVerification = result) }
    }

    fun canPurchase(): Boolean {
        // The state value is consulted only when the repository cache returns null.
        val current = repository.cachedAgeVerification() ?: _state.value.ageVerification
        return AgeVerificationRestrictionHelper.canAccessFeature(
            current,
            "purchase",
            repository.ageGateConfig(),
        )
    }

    fun hasLoginCredentials(): Boolean = repository.hasLoginCredentials()

    /** Reads through the repository's age verification cache. */
    fun cachedAgeVerification(): AgeVerificationManager.AgeVerificationResult? =
        repository.cachedAgeVerification()

    /**
     * Resolve [productDetails] + offer token + existing-purchase token used
     * by the upgrade/downgrade flow. Pulls the offer from the cached product
     * details and the old token from the loaded purchases.
     */
    fun prepareBillingFlow(): BillingFlowPrep {
        val current = _state.value
        val details = current.productDetails
            ?: return BillingFlowPrep.Unavailable("Product details not found", null)
        val selectedCycle = current.billingCycle
        // For example, with Yearly selected it looks up "com.lanvodex.proplus.yearly"; if that key
        // is absent the result is Unavailable carrying that SKU.
        val productDetails = details[selectedCycle.productSku]
            ?: return BillingFlowPrep.Unavailable(
                "Product details null for SKU",
                selectedCycle.productSku,
            )

        for ((key, value) in details) {
            logger.info("SA PURCHASE> productDetailMap Product: $key, type=${value.productType}, offers=${value.subscriptionOfferDetails?.size ?: 0}")
        }

        // Only the first subscription offer is used, so the order of offers in the details decides
        // which one is launched.
        val offerToken = productDetails.subscriptionOfferDetails
            ?.firstOrNull()?.offerToken
            ?: return BillingFlowPrep.Unavailable(
                "Offer token not found",
                selectedCycle.productSku,
            )

        // Legacy SKU of the same period, whose purchase token is handed over on upgrade
        val oldSku = when (selectedCycle) {
            BillingCycle.Monthly -> "com.lanvodex.monthly.399"
            BillingCycle.Yearly -> "com.lanvodex.yearly.2999"
        }
        // For Monthly, this takes the token of the first loaded purchase whose products include
        // the monthly legacy SKU. It is null when none match or purchases were never loaded.
        val oldPurchaseToken = current.purchases
            ?.firstOrNull { it.products.contains(oldSku) }
            ?.purchaseToken

        return BillingFlowPrep.Ready(
            productDetails = productDetails,
            offerToken = offerToken,
            oldPurchaseToken = oldPurchaseToken,
        )
    }

    /**
     * Handles a purchase update delivered by the billing repository.
     */
    internal fun handlePurchaseUpdate(update: PurchaseUpdate) {
        val billingResult = update.billingResult
        val purchases = update.purchases

        // Inputs are re-enabled for every response code, before any branching.
        toggleInputs(true)

        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                if (!purchases.isNullOrEmpty()) {
                    val skuList = listOf(
                        BillingCycle.Yearly.productSku,
                        BillingCycle.Monthly.productSku,
                    )
                    // Becomes true once any matching purchase is purchased or pending, and it
                    // triggers a single CloseSheet after the loops.
                    var nothingToDoDueToActiveSub = false
                    for (purchase in purchases) {
                        for (sku in purchase.products) {
                            // Products outside the two pro SKUs are skipped entirely: they are
                            // neither validated nor acknowledged.
                            if (sku in skuList) {
                                val purchaseInfo = Purchase(
                                    sku,
                                    purchase.originalJson,
                                    purchase.orderId,
                                    purchase.orderId,
                                    sku,
                                    purchase.purchaseTime,
                                    purchase.purchaseState,
                                    purchase.developerPayload,
                                    purchase.purchaseToken,
                                    purchase.signature
                                )

                                // Validate the purchase before processing
                                repository.validatePurchase(purchaseInfo)

                                // For example, a PENDING purchase emits the pending message and
                                // sets the flag. Any state other than purchased or pending clears
                                // the stored purchase and leaves the flag unchanged.
                                when (purchase.purchaseState) {
                                    com.android.billingclient.api.Purchase.PurchaseState.PURCHASED -> {
                                        repository.storePurchaseForValidation(purchaseInfo)
                                        _events.tryEmit(
                                            Event.Info(R.string.purchase_successful)
                                        )
                                        nothingToDoDueToActiveSub = true
                                    }
                                    com.android.billingclient.api.Purchase.PurchaseState.PENDING -> {
                                        _events.tryEmit(
                                            Event.Info(R.string.purchase_pending)
                                        )
                                        nothingToDoDueToActiveSub = true
                                    }
                                    else -> {
                                        repository.clearStoredPurchaseNow()
                                    }
                                }
                                // Reached for every matching purchase whatever its state, after
                                // the state branch has run.
                                repository.acknowledgePurchase(purchase)
                            }
                        }
                    }

                    // Only one CloseSheet is sent even when several purchases matched.
                    if (nothingToDoDueToActiveSub) {
                        _events.tryEmit(Event.CloseSheet)
                    }
                } else {
                    logger.warn("PRO> BillingResponseCode is OK but purchases list is null or empty.")
                }
            }
            // A user cancellation only shows a message; no CloseSheet is sent.
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                _events.tryEmit(
                    Event.Info(R.string.purchase_cancelled_by_user)
                )
            }
            else -> {
                // Every other response code is logged, and the billing debug message is passed on
                // in PurchaseFailed.
                logger.error("PRO> Purchase failed with error code: ${billingResult.responseCode}")
                val debugMessage = billingResult.debugMessage
                _events.tryEmit(Event.PurchaseFailed(debugMessage))
            }
        }
    }
}
