/*
 * On each emitted UiState, copies enableInputs onto the activity's binding and applies the billing
 * cycle selection to that same binding.
 */
package com.norvibex.lanvodex.billing

import kotlinx.coroutines.flow.FlowCollector

class UiStateCollector internal constructor(private val activity: PurchaseProAiActivity) :
    FlowCollector<PurchaseProAiViewModel.UiState> {
    override suspend fun emit(uiState: PurchaseProAiViewModel.UiState) {
        activity._binding.enableInputs = uiState.enableInputs
        activity.updateBillingCycleSelection(activity._binding, uiState.billingCycle)
    }
}
