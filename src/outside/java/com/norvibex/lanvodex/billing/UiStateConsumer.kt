/*
 * Passes each UiState, together with the activity, to handleUiState, so it can be used wherever a
 * Consumer is expected.
 */
package com.norvibex.lanvodex.billing

import java.util.function.Consumer

class UiStateConsumer internal constructor(private val activity: PurchaseProAiActivity) :
    Consumer<PurchaseProAiViewModel.UiState> {
    override fun accept(uiState: PurchaseProAiViewModel.UiState) {
        handleUiState(activity, uiState)
    }
}
