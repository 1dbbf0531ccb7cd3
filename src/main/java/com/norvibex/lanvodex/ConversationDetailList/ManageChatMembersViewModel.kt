package com.norvibex.lanvodex.ConversationDetailList

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvibex.lanvodex.contacts.MemberEditResult
import com.norvibex.lanvodex.uibaseclasses.VmEventFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlin.jvm.JvmOverloads

/**
 * State holder for the group's member settings: participants and teams.
 *
 * The member list is collected from the repository; after a successful edit
 * the list is re-requested once the settle window has passed.
 */
class ManageChatMembersViewModel @JvmOverloads constructor(
    private val threadId: String,
    private val repository: ManageChatMembersRepository = ControllerManageChatMembersRepository(),
    /** The wait before a post-edit member refresh. */
    internal val settleMillis: Long = MEMBER_EDIT_SETTLE_MILLIS,
) : ViewModel() {

    /** The on-screen member list. Null until the first page arrives. */
    private val _snapshot = MutableStateFlow<MembersSnapshot?>(null)
    val snapshot: StateFlow<MembersSnapshot?> = _snapshot

    /** True while a remove is in flight. */
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy

    /** Failed-edit messages. */
    private val _errors = VmEventFlow<String>()
    val errors: Flow<String> = _errors.flow

    /**
     * One buffered slot with drop-oldest means tryEmit never fails, and repeated refreshes that
     * pile up before collection collapse into one. With no replay, a refresh emitted while nothing
     * collects is lost.
     */
    private val refresh = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    init {
        viewModelScope.launch {
            // Null payloads are skipped, so the last list shown stays in place.
            repository.members(threadId, refresh).collect { payload ->
                if (payload != null) _snapshot.value = payload
            }
        }
        viewModelScope.launch {
            repository.memberEditResults().collect { result ->
                _busy.value = false
                when (result) {
                    // Launched apart so the delay never holds up later results; each success
                    // schedules its own refresh.
                    MemberEditResult.Success -> launch {
                        delay(settleMillis)
                        refresh.tryEmit(Unit)
                    }
                    is MemberEditResult.Failed -> _errors.tryEmit(result.message.toString())
                }
            }
        }
    }

    /** Removes one member; the flag is passed on to the repository. */
    fun removeMember(userId: String, isLeave: Boolean) {
        _busy.value = true
        repository.removeMember(threadId, userId, isLeave)
    }

    companion object {
        const val MEMBER_EDIT_SETTLE_MILLIS = 500L
    }
}
