package com.norvibex.lanvodex.Profile

import android.net.Uri

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils
import com.norvibex.lanvodex.contacts.Profile
import com.norvibex.lanvodex.uibaseclasses.VmEventFlow

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Exposes the timeline rows of a thread as [MyProfileUiState] and handles
 * profile picture uploads.
 *
 * The repository and the failure reporter can be replaced through the
 * constructor; callers may rely on the defaults.
 */
class MyProfileViewModel @JvmOverloads constructor(
    internal val repository: MyProfileRepository = ControllerMyProfileRepository(),
    private val reportFailure: (Exception) -> Unit = { Utils.handleException(logger, it) }
) : ViewModel() {

    // isLoading starts true so the screen shows loading until the first rows arrive; every state
    // built from rows sets it false.
    data class MyProfileUiState(
        val rows: List<TimelineMessageRow> = emptyList(),
        val isLoading: Boolean = true
    )

    // Stays null until start() is called; filterNotNull keeps state at its initial value until
    // then.
    private val threadId = MutableStateFlow<String?>(null)

    /**
     * Emits the timeline of the current threadId once it is set, switching to
     * the new thread whenever it changes. Stays subscribed while at least one
     * collector exists.
     */
    val state: StateFlow<MyProfileUiState> =
        threadId.filterNotNull()
            .flatMapLatest { tid ->
                repository.timelineRows(tid).map { rows ->
                    MyProfileUiState(rows = rows, isLoading = false)
                }
            }
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(),
                initialValue = MyProfileUiState()
            )

    private val _uploadEvents = VmEventFlow<ProfilePicUploadResult>()

    /** One-shot [ProfilePicUploadResult] emissions for the upload card. */
    val uploadEvents: Flow<ProfilePicUploadResult> = _uploadEvents.flow

    private val uploadLock = Mutex()

    // StateFlow skips equal values, so calling start again with the same id does not reload the
    // timeline.
    fun start(threadId: String) {
        this.threadId.value = threadId
    }

    /**
     * Uploads the picked profile photo and emits an upload result.
     * Overlapping uploads queue on [uploadLock]; any failure is reported and
     * emitted as [ProfilePicUploadResult.Failed].
     */
    fun uploadProfilePic(profile: Profile?, externalImageUri: Uri) {
        viewModelScope.launch {
            val result = try {
                // Uploads run one at a time, and the lock is released even when the repository
                // throws.
                uploadLock.withLock {
                    repository.uploadProfilePic(profile, externalImageUri)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any other exception becomes Failed, so each call still produces a result to emit.
                reportFailure(e)
                ProfilePicUploadResult.Failed
            }
            _uploadEvents.tryEmit(result)
        }
    }

    private companion object {
        /**
         * Passed to Utils.handleException by the default failure reporter.
         */
        val logger = RVLog("MyProfileViewModel")
    }
}
