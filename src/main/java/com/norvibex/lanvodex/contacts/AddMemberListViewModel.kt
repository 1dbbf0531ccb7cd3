/*
 * Holds the add-member screen's state as StateFlows: an ordered map of selected user ids to names,
 * a submitting flag and connectivity text. On creation it starts two collectors on the repository.
 * Each member-edit result clears submitting and emits a Finished event, and each connectivity text
 * is copied into connectivity. submit starts the repository call and ignores repeat calls until a
 * result arrives. Selection changes always assign a new map, so observers see each change.
 */
package com.norvibex.lanvodex.contacts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvibex.lanvodex.ConversationList.NewGroupChatMember
import com.norvibex.lanvodex.uibaseclasses.VmEventFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AddMemberListViewModel @JvmOverloads constructor(
    private val repository: AddMemberListRepository = ControllerAddMemberListRepository()
) : ViewModel() {

    /**
     * LinkedHashMap keeps ids in the order they were selected.
     */
    private val _selection = MutableStateFlow<Map<String, String>>(LinkedHashMap())
    val selection: StateFlow<Map<String, String>> = _selection

    private val _submitting = MutableStateFlow(false)
    val submitting: StateFlow<Boolean> = _submitting

    private val _connectivity = MutableStateFlow<String?>(null)
    val connectivity: StateFlow<String?> = _connectivity

    private val _events = VmEventFlow<AddMemberListEvent>()
    val events: Flow<AddMemberListEvent> = _events.flow

    init {
        viewModelScope.launch {
            repository.memberEditResults().collect { result ->
                _submitting.value = false
                // Any result other than Success reports memberAdded = false. Submitting is cleared
                // for every result, even one not triggered by submit.
                _events.tryEmit(AddMemberListEvent.Finished(result is MemberEditResult.Success))
            }
        }
        viewModelScope.launch {
            repository.connectivityText().collect { _connectivity.value = it }
        }
    }

    fun setSelected(userId: String, name: String, selected: Boolean): Boolean {
        val current = _selection.value
        // Returns false when nothing would change. For example, selecting an id that is already
        // present keeps its old name.
        if (selected == current.containsKey(userId)) return false

        // A fresh copy is needed because StateFlow compares values by equality, so mutating the
        // current map in place would not notify observers.
        val updated = LinkedHashMap(current)
        if (selected) {
            updated[userId] = name
        } else {
            updated.remove(userId)
        }
        _selection.value = updated
        return true
    }

    fun clearSelection() {
        _selection.value = LinkedHashMap()
    }

    fun selectedCount(): Int = _selection.value.size

    fun selectedIds(): List<String> = _selection.value.keys.toList()

    fun submit(threadId: String, members: List<NewGroupChatMember>) {
        if (_submitting.value) return
        _submitting.value = true
        // addMembers returns nothing. Completion comes back through the memberEditResults
        // collector, which resets submitting.
        repository.addMembers(threadId, members)
    }
}
