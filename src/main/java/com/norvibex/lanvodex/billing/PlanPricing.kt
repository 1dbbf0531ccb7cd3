/*
 * Derives the purchase sheet's prices and discount percentages from Play Billing product details
 * keyed by SKU. Offers are chosen by offerId: "intro-offer" for the monthly intro offer, and a
 * null offerId (the base plan) for both monthly and yearly. The first pricing phase of the chosen
 * offer supplies the displayed price. PlanPricing.from looks up the monthly and yearly SKUs from
 * PurchaseProAiViewModel.BillingCycle, and a missing product, offer or phase turns the dependent
 * field into null.
 */
package com.norvibex.lanvodex.billing

import com.android.billingclient.api.ProductDetails

/**
 * Top-level pricing helpers, as extensions on the Play Billing `ProductDetails`
 * types.
 */
internal fun ProductDetails.getMonthlyIntroOffer(): ProductDetails.SubscriptionOfferDetails? =
    subscriptionOfferDetails?.firstOrNull { it.offerId == "intro-offer" }

/**
 * Matches the first offer with no offerId; getYearlyBasePlan uses the identical rule.
 */
internal fun ProductDetails.getMonthlyBasePlan(): ProductDetails.SubscriptionOfferDetails? =
    subscriptionOfferDetails?.firstOrNull { it.offerId == null }

internal fun ProductDetails.getYearlyBasePlan(): ProductDetails.SubscriptionOfferDetails? =
    subscriptionOfferDetails?.firstOrNull { it.offerId == null }

/**
 * Returns null when the offer has no pricing phases.
 */
private fun ProductDetails.SubscriptionOfferDetails.getFirstPrice(): ProductDetails.PricingPhase? =
    pricingPhases.pricingPhaseList.firstOrNull()

/**
 * Compares the yearly price with twelve monthly payments. Example: monthly 10,000,000 micros and
 * yearly 96,000,000 gives 96/10 × 100/12 = 80, so the result is 20.
 */
internal fun Map<String, ProductDetails>.getYearlyDiscountPercentage(): Int? {
    val monthlyPriceMicros = this[PurchaseProAiViewModel.BillingCycle.Monthly.productSku]
        ?.getMonthlyBasePlan()
        ?.getFirstPrice()
        ?.priceAmountMicros
    val yearlyPriceMicros = this[PurchaseProAiViewModel.BillingCycle.Yearly.productSku]
        ?.getYearlyBasePlan()
        ?.getFirstPrice()
        ?.priceAmountMicros
    // Both prices must be positive, which avoids division by zero. A yearly price above twelve
    // months yields a negative percent, and toInt truncates it toward zero.
    if (yearlyPriceMicros != null && yearlyPriceMicros > 0 &&
        monthlyPriceMicros != null && monthlyPriceMicros > 0
    ) {
        // Formula: 100 - (yearly / (12 * monthly) * 100)
        val rawDiscount = 100.0 - (yearlyPriceMicros.toDouble() / monthlyPriceMicros * (100.0 / 12))
        // Cast to Int which automatically truncates the decimal
        return rawDiscount.toInt()
    }
    return null
}

/**
 * Compares the intro offer's first phase with its last phase. Example: 2,990,000 and 9,990,000
 * micros give 100 − 29.93 = 70.07, which truncates to 70. A single-phase offer compares the phase
 * with itself and yields 0.
 */
internal fun ProductDetails.getMonthlyIntroOfferDiscountPercentage(): Int? {
    val pricingPhases = getMonthlyIntroOffer()?.pricingPhases?.pricingPhaseList
    val monthlyIntroOfferPriceMicros = pricingPhases?.firstOrNull()?.priceAmountMicros
    val monthlyDefaultPriceMicros = pricingPhases?.lastOrNull()?.priceAmountMicros

    // A free intro phase of 0 micros yields null, not 100.
    if (monthlyIntroOfferPriceMicros != null && monthlyIntroOfferPriceMicros > 0 &&
        monthlyDefaultPriceMicros != null && monthlyDefaultPriceMicros > 0
    ) {
        // Formula: 100 - (offer / default * 100)
        val rawDiscount = 100.0 - (monthlyIntroOfferPriceMicros.toDouble() / monthlyDefaultPriceMicros.toDouble() * 100.0)

        // Cast to Int which automatically truncates the decimal
        return rawDiscount.toInt()
    }

    return null
}

/**
 * Snapshot of the plan prices shown on the purchase sheet, taken from the Play Billing
 * product details of the monthly and yearly subscriptions.
 */
data class PlanPricing(
    val monthlyDetailsMissing: Boolean,
    val yearlyDetailsMissing: Boolean,
    val hasMonthlyIntroOffer: Boolean,
    val monthlyIntroDiscountPercent: Int?,
    val monthlyBasePrice: String,
    val monthlyIntroMonthCount: Int?,
    val monthlyIntroPrice: String?,
    val yearlyDiscountPercent: Int?,
    val yearlyPrice: String?,
) {
    companion object {
        /** No product details yet. */
        val EMPTY = from(emptyMap())

        fun from(details: Map<String, ProductDetails>): PlanPricing {
            val monthly = details[PurchaseProAiViewModel.BillingCycle.Monthly.productSku]
            val yearly = details[PurchaseProAiViewModel.BillingCycle.Yearly.productSku]
            // The intro offer's first phase feeds both the intro month count (its
            // billingCycleCount) and the intro price.
            val introPhase = monthly?.getMonthlyIntroOffer()?.getFirstPrice()
            return PlanPricing(
                monthlyDetailsMissing = monthly == null,
                yearlyDetailsMissing = yearly == null,
                hasMonthlyIntroOffer = monthly?.getMonthlyIntroOffer() != null,
                monthlyIntroDiscountPercent = monthly?.getMonthlyIntroOfferDiscountPercentage(),
                monthlyBasePrice = monthly?.getMonthlyBasePlan()?.getFirstPrice()?.formattedPrice ?: "",
                monthlyIntroMonthCount = introPhase?.billingCycleCount,
                monthlyIntroPrice = introPhase?.formattedPrice,
                yearlyDiscountPercent = details.getYearlyDiscountPercentage(),
                yearlyPrice = yearly?.getYearlyBasePlan()?.getFirstPrice()?.formattedPrice,
            )
        }
    }
}
