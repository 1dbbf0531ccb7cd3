/*
 * Creates a PurchaseProAiViewModel around the given repository and casts it to whatever type the
 * provider requests.
 */
package com.norvibex.lanvodex.billing

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Factory used to inject dependencies to ViewModels.
 */
class RetainedViewModelFactory(
    private val repository: PurchaseRepository
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        PurchaseProAiViewModel(repository) as T
}
