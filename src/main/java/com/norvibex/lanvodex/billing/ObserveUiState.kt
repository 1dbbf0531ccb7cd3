package com.norvibex.lanvodex.billing

/**
 * Collects UI state updates from the view model; never returns normally.
 */
suspend fun observeUiState(activity: PurchaseProAiActivity) {
    activity.viewModel.state.collect(UiStateCollector(activity))
}
