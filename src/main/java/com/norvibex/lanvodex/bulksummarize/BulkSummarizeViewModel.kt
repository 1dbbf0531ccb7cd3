/*
 * Backs a single-choice dialog where the user picks a time window for summarizing one chat thread,
 * and then starts the summary request. showBulkSummarizeDialog must run first. It resets the state
 * flow with the thread id, the callback and the default option, and the button handlers read that
 * state later. The list handler records the chosen option. The positive button checks connectivity
 * and then launches one coroutine from a snapshot of that state, replacing any request still
 * running. onCleared cancels the job with the ViewModel.
 */
package com.norvibex.lanvodex.bulksummarize

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl
import com.norvibex.lanvodex.Network.ConnectivityListener
import com.norvibex.lanvodex.Preferences.PreferencesCache
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.RVLog
import java.lang.ref.WeakReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class BulkSummarizeViewModel(
    lanvodexApplication: LanvodexApplication = LanvodexApplication.getInstance(),
    private val connectivityListener: ConnectivityListener? = ConnectivityListener.getInstance(),
    private val bulkChatSummaryUtils: BulkChatSummaryUtilities = BasicMessagingDefaultImpl.getInstance()
) : ViewModel() {
    data class BulkSummarizeState constructor(
        val showDialog: Boolean = false,
        val selectedOption: SummaryOption = SummaryOption.HOUR,
        val threadId: String = "",
        val error: String = "",
        val uiCallback: UiCallback? = null,
    )

    interface UiCallback {
        fun showSnackbar(@StringRes msg: Int)
    }

    private var job: Job? = null

    private val logger = RVLog(BulkSummarizeViewModel::class.java.simpleName)

    private val _state = MutableStateFlow(BulkSummarizeState())
    val state: StateFlow<BulkSummarizeState> = _state

    // Delegate handed to the summary request through a weak reference
    private val chatSummaryDelegate: BulkChatSummaryDelegate = BulkChatSummaryDelegate()

    private val prefs: PreferencesCache? = lanvodexApplication.preferences

    /**
     * Treated as offline when no connectivity listener was supplied.
     */
    private val hasNetwork
        get() = connectivityListener?.hasNetwork() ?: false

    private val summaryTypePref: String
        get() {
                // Both a missing preferences cache and a false or absent flag give
                // "bullet-points".
                return if (prefs?.readBoolean("ai_summary_is_option_2", false) == true) {
                "paragraphs"
            } else {
                "bullet-points"
            }
        }

    fun showBulkSummarizeDialog( context: Context,
                                 threadId: String,
                                 uiCallback: UiCallback) : Dialog {

        val resources: Resources = context.resources
        val inflater = LayoutInflater.from(context)
        val optionsArray: Array<out String> = resources.getStringArray(R.array.dialog_bulk_ai_summary_options)
        val titleView: View = inflater.inflate(R.layout.bulk_summarize_dialog_custom_title, null)
        // Every opening resets the selection to HOUR, so a choice from an earlier dialog is not
        // carried over.
        _state.update {
            it.copy(
                showDialog = true,
                selectedOption = SummaryOption.HOUR,
                threadId = threadId,
                uiCallback = uiCallback
            )
        }
        return AlertDialog.Builder(context)
            .setCustomTitle(titleView)
            .setTitle(R.string.dialog_bulk_ai_summary_title)
            .setSingleChoiceItems(optionsArray, _state.value.selectedOption.ordinal, ::updateSelection)
            .setNegativeButton(resources.getString(R.string.cancel), ::dismissDialog)
            .setPositiveButton(resources.getString(R.string.summarize), ::makeSummarizeRequest)
            .create()
    }

    private fun dismissDialog(di: DialogInterface, i: Int) {
        di.dismiss()

        // Clearing uiCallback drops the state's reference to the caller's UI object once the
        // dialog is cancelled.
        _state.update {
            it.copy(showDialog = false, uiCallback = null)
        }
    }

    private fun updateSelection(di: DialogInterface, i: Int) {
        val selection = try {
            // The list index maps straight to enum position, so the string array must list options
            // in enum order; an out-of-range index such as 5 falls back to HOUR.
            SummaryOption.entries[i]
        } catch ( _: Exception ) {
            SummaryOption.HOUR
        }

        _state.update {
            it.copy(selectedOption = selection)
        }
    }

    private fun makeSummarizeRequest(di: DialogInterface, i: Int) {
        di.dismiss()

        // When offline, the user gets a snackbar, the state is reset and no request is launched.
        if (!hasNetwork) {
            _state.value.uiCallback?.showSnackbar(
                R.string.no_connectivity_try_again
            )
            _state.update {
                it.copy(showDialog = false, uiCallback = null)
            }
            return
        }

        // The snapshot fixes the thread and option at tap time, even if the state changes while
        // the coroutine runs.
        val stateValue = _state.value
        // Cancelling first means a quick second tap replaces the earlier request.
        job?.cancel()
        job = viewModelScope.launch {
            bulkChatSummaryUtils.getBulkChatSummary(
                stateValue.threadId,
                stateValue.selectedOption,
                summaryTypePref,
                WeakReference(chatSummaryDelegate)
            )

            // summaryTypePref is read again here, so a preference change between the two calls is
            // reported with its newer value.
            BulkChatSummaryEvents.trackSummaryRequested(
                stateValue.threadId,
                stateValue.selectedOption,
                summaryTypePref,
            )
        }
    }

    override fun onCleared() {
        super.onCleared()

        job?.cancel()
    }
}
