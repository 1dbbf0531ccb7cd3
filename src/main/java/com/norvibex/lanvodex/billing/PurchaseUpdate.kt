/*
 * Pairs a billing result with its purchases, which may be null.
 */
package com.norvibex.lanvodex.billing

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

data class PurchaseUpdate(
        val billingResult: BillingResult,
        val purchases: List<Purchase>?
)
