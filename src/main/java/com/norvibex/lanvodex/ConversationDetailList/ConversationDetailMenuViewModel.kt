/*
 * Keeps the menu state for one conversation thread and turns the repository's result streams into
 * one-shot UI events. The snapshot starts from a synchronous read and is then replaced by each
 * non-null value from the repository's snapshot flow. The refresh flow is passed into that flow
 * and ticked after every modify result. Call beginModify or beginDelete before the matching result
 * arrives: a delete result is dropped unless Deleting is pending, and the walkie flag is read from
 * the pending Modifying state.
 */
package com.norvibex.lanvodex.ConversationDetailList

import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvibex.lanvodex.uibaseclasses.VmEventFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ConversationDetailMenuViewModel @JvmOverloads constructor(
    private val threadId: String,
    private val repository: ConversationDetailMenuRepository = ControllerConversationDetailMenuRepository(),
) : ViewModel() {
    /**
     * One spare buffer slot with DROP_OLDEST means tryEmit never fails, and rapid refresh requests
     * collapse into a single pending tick.
     */
    private val refresh = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /**
     * The state flow is seeded synchronously so observers get a value, which may be null, before
     * the snapshot flow first emits.
     */
    private val _snapshot = MutableStateFlow(repository.readSnapshot(threadId))
    val snapshot: StateFlow<MenuSnapshot?> = _snapshot

    private val _operation = MutableStateFlow<MenuOperation>(MenuOperation.Idle)
    val operation: StateFlow<MenuOperation> = _operation

    private val _events = VmEventFlow<MenuEvent>()
    val events: Flow<MenuEvent> = _events.flow

    init {
        viewModelScope.launch {
            repository.menuSnapshot(threadId, refresh).collect { snapshot ->
                if (snapshot != null) _snapshot.value = snapshot
            }
        }
        viewModelScope.launch {
            repository.modFlagsResults().collect { result ->
                val op = _operation.value
                // Modify results are handled even with no Modifying pending; then walkie is false,
                // so from Idle the event is ModifyCompleted(result, false).
                val walkie = (op as? MenuOperation.Modifying)?.walkie ?: false
                if (op is MenuOperation.Modifying) _operation.value = MenuOperation.Idle
                refresh.tryEmit(Unit)
                _events.tryEmit(MenuEvent.ModifyCompleted(result, walkie))
            }
        }
        viewModelScope.launch {
            repository.deleteResults().collect { result ->
                if (_operation.value !is MenuOperation.Deleting) return@collect
                _operation.value = MenuOperation.Idle
                _events.tryEmit(MenuEvent.DeleteCompleted(shouldLeave(result)))
            }
        }
    }

    fun beginModify(walkie: Boolean) { _operation.value = MenuOperation.Modifying(walkie) }
    fun beginDelete() { _operation.value = MenuOperation.Deleting }

    companion object {
        /** Leaves the conversation unless the delete result is a Bundle that says otherwise. */
        internal fun shouldLeave(result: Any?): Boolean = (result as? Bundle)?.getBoolean("should_leave_conv", false) ?: true
    }
}
