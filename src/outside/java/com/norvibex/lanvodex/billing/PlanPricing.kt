package com.norvibex.lanvodex.billing

import com.android.billingclient.api.ProductDetails

/**
 * Top-level pricing helpers, as extensions on the Play Billing `ProductDetails`
 * types.
 */
internal fun ProductDetails.getMonthlyIntroOffer(): ProductDetails.SubscriptionOfferDetails? =
    subscriptionOfferDetails?.firstOrNull { it.offerId == "intro-offer" }

internal fun ProductDetails.getMonthlyBasePlan(): ProductDetails.SubscriptionOfferDetails? =
    subscriptionOfferDetails?.firstOrNull { it.offerId == null }

internal fun ProductDetails.getYearlyBasePlan(): ProductDetails.SubscriptionOfferDetails? =
    subscriptionOfferDetails?.firstOrNull { it.offerId == null }

private fun ProductDetails.SubscriptionOfferDetails.getFirstPrice(): ProductDetails.PricingPhase? =
    pricingPhases.pricingPhaseList.firstOrNull()

internal fun Map<String, ProductDetails>.getYearlyDiscountPercentage(): Int? {
    val monthlyPriceMicros = this[PurchaseProAiViewModel.BillingCycle.Monthly.productSku]
        ?.getMonthlyBasePlan()
        ?.getFirstPrice()
        ?.priceAmountMicros
    val yearlyPriceMicros = this[PurchaseProAiViewModel.BillingCycle.Yearly.productSku]
        ?.getYearlyBasePlan()
        ?.getFirstPrice()
        ?.priceAmountMicros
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

internal fun ProductDetails.getMonthlyIntroOfferDiscountPercentage(): Int? {
    val pricingPhases = getMonthlyIntroOffer()?.pricingPhases?.pricingPhaseList
    val monthlyIntroOfferPriceMicros = pricingPhases?.firstOrNull()?.priceAmountMicros
    val monthlyDefaultPriceMicros = pricingPhases?.lastOrNull()?.priceAmountMicros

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
