package com.norvibex.lanvodex.ConversationDetailList

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

// ───── ViewModel ─────────────────────────────────────────────────────────────

/**
 * Loads the images of a thread for the image flipper and exposes
 * the thread's hidden-message updates.
 */
class ImageFlipperViewModel @JvmOverloads constructor(
    private val threadId: String,
    private val repository: ImageFlipperRepository = BrokerImageFlipperRepository(),
) : ViewModel() {

    // ── State ─────────────────────────────────────────────────────────────

    /** Image list; null until [load] completes. */
    private val _images = MutableStateFlow<List<FlipperImage>?>(null)
    /**
     * Read-only view of the image list.
     */
    val images: StateFlow<List<FlipperImage>?> = _images

    /**
     * Requested once at construction, so every collector collects this same flow for the thread.
     */
    val hiddenMessages: Flow<String> = repository.hiddenMessages(threadId)

    // ── Loading ───────────────────────────────────────────────────────────

    fun load() {
        viewModelScope.launch {
            // Each call starts a new coroutine, cancelled when the ViewModel is cleared; if calls
            // overlap, the last to finish sets the list.
            _images.value = repository.images(threadId)
        }
    }
}
