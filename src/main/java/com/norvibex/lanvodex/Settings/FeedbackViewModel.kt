/*
 * Prepares feedback payloads through the repository in viewModelScope and publishes each as a
 * one-shot event, with a sending flag that blocks overlapping requests and is cleared in finally,
 * even when preparation throws.
 */
package com.norvibex.lanvodex.Settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.norvibex.lanvodex.uibaseclasses.VmEventFlow

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class FeedbackViewModel @JvmOverloads constructor(
    private val repository: FeedbackRepository = DefaultFeedbackRepository()
) : ViewModel() {

    private val _sending = MutableStateFlow(false)
    val sending: StateFlow<Boolean> = _sending

    private val _payloadReady = VmEventFlow<FeedbackPayload>()
    val payloadReady: Flow<FeedbackPayload> = _payloadReady.flow

    fun sendFeedback(formString: String): Boolean {
        // A second call while one is running returns false and launches nothing.
        if (_sending.value) return false
        _sending.value = true
        viewModelScope.launch {
            try {
                // A null result emits no event.
                repository.prepareFeedback(formString)?.let { _payloadReady.tryEmit(it) }
            } finally {
                _sending.value = false
            }
        }
        return true
    }
}
