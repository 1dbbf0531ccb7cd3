/*
 * Holds the audio settings screen state in the inherited _state flow. The state starts from values
 * already cached by a SettingsDataSource, then a coroutine loads fresh values, merges them and
 * clears isLoading. Keys the user changes during that load are recorded through markTouched or the
 * optimistic helper, and loadedUnlessTouched keeps those values rather than the loaded ones. Each
 * setter passes its preference key, a getter, a copier, the new value and a write block to the
 * inherited optimistic helper.
 */
package com.norvibex.lanvodex.Settings

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import com.norvibex.lanvodex.Preferences.Preferences
import com.norvibex.lanvodex.Utils.RVLog
import com.norvibex.lanvodex.Utils.Utils

class AudioSettingsViewModel @JvmOverloads constructor(
    private val dataSource: SettingsDataSource = ControllerSettingsDataSource(),
    reportFailure: (Exception) -> Unit = { Utils.handleException(logger, it) },
) : PrefBackedSettingsViewModel<AudioSettingsViewModel.AudioSettingsState>(
    seedFromCache(dataSource),
    reportFailure,
) {
    // Each field mirrors one preference key, with the same fallback used by seedFromCache and by
    // the reads in init. isLoading starts true and only the init coroutine sets it to false, on
    // success or failure.
    data class AudioSettingsState(
        val recordingChirp: Boolean = true,
        val volumeDownPushToTalk: Boolean = false,
        val holdAndTalk: Boolean = true,
        val sendAudioViaBluetooth: Boolean = false,
        val micRouting: Int = Preferences.DEFAULT_MIC_CONTROL_OPTION,
        val noiseSuppression: Boolean = false,
        val customGain: Int = 0,
        val automaticPlaybackRouting: Boolean = Preferences.DEFAULT_AUTOMATIC_PLAYBACK_ROUTING,
        val isLoading: Boolean = true,
    )

    private companion object {
        /**
         * Tag for the default failure reporter in the constructor.
         */
        val logger = RVLog("AudioSettingsViewModel")

        // Synchronous best-effort seed from the cached values; still marked as loading.
        fun seedFromCache(ds: SettingsDataSource) = AudioSettingsState(
            recordingChirp          = ds.cachedBoolean("recording_chirp") ?: true,
            volumeDownPushToTalk    = ds.cachedBoolean("vol_down_ptt") ?: false,
            holdAndTalk             = ds.cachedBoolean("hold_and_talk") ?: true,
            sendAudioViaBluetooth   = ds.cachedBoolean("send_audio_using_bluetooth_device") ?: false,
            micRouting              = ds.cachedInt("audio_mic_routing") ?: Preferences.DEFAULT_MIC_CONTROL_OPTION,
            noiseSuppression        = ds.cachedBoolean("noise_suppression") ?: false,
            customGain              = ds.cachedInt("audio_custom_gain_control") ?: 0,
            automaticPlaybackRouting = ds.cachedBoolean("automatic_playback_routing")
                ?: Preferences.DEFAULT_AUTOMATIC_PLAYBACK_ROUTING,
        )
    }

    init {
        viewModelScope.launch {
            try {
                // Warm the section cache once, then read every audio key in turn.
                // Values the user already changed are kept over the loaded ones.
                dataSource.warmCache("cat_settings", "sub_cat_notifications")
                // The keys are read one after another inside a single coroutine, so the whole load
                // takes as long as all eight reads together. Each fallback equals the seed's
                // fallback. For example, a missing recording_chirp gives true in both places, so
                // the value does not flip once loading finishes.
                val loadedRecordingChirp = dataSource.readBoolean("recording_chirp", true)
                val loadedVolDownPtt = dataSource.readBoolean("vol_down_ptt", false)
                val loadedHoldAndTalk = dataSource.readBoolean("hold_and_talk", true)
                val loadedSendBluetooth = dataSource.readBoolean("send_audio_using_bluetooth_device", false)
                val loadedMicRouting = dataSource.readInt("audio_mic_routing", Preferences.DEFAULT_MIC_CONTROL_OPTION)
                val loadedNoiseSup = dataSource.readBoolean("noise_suppression", false)
                val loadedCustomGain = dataSource.readInt("audio_custom_gain_control", 0)
                val loadedAutoPlaybackRouting = dataSource.readBoolean("automatic_playback_routing", Preferences.DEFAULT_AUTOMATIC_PLAYBACK_ROUTING)
                // Using update with copy replaces the state in one step. Screens never see some
                // loaded fields alongside stale ones, and the merged values appear together with
                // isLoading set to false.
                _state.update {
                    it.copy(
                        recordingChirp = loadedUnlessTouched("recording_chirp", loadedRecordingChirp, it.recordingChirp),
                        volumeDownPushToTalk = loadedUnlessTouched("vol_down_ptt", loadedVolDownPtt, it.volumeDownPushToTalk),
                        holdAndTalk = loadedUnlessTouched("hold_and_talk", loadedHoldAndTalk, it.holdAndTalk),
                        sendAudioViaBluetooth = loadedUnlessTouched("send_audio_using_bluetooth_device", loadedSendBluetooth, it.sendAudioViaBluetooth),
                        micRouting = loadedUnlessTouched("audio_mic_routing", loadedMicRouting, it.micRouting),
                        noiseSuppression = loadedUnlessTouched("noise_suppression", loadedNoiseSup, it.noiseSuppression),
                        customGain = loadedUnlessTouched("audio_custom_gain_control", loadedCustomGain, it.customGain),
                        automaticPlaybackRouting = loadedUnlessTouched("automatic_playback_routing", loadedAutoPlaybackRouting, it.automaticPlaybackRouting),
                        isLoading = false,
                    )
                }
            } catch (e: Exception) {
                // Any exception from warming or reading lands here. Only isLoading is cleared, so
                // the screen keeps the cached seed values plus any edits made meanwhile, rather
                // than falling back to the defaults in the data class.
                reportFailure(e)
                _state.update { it.copy(isLoading = false) }
            }
        }
    }

    // The same key string appears in the optimistic call and in the write. Both must change
    // together, or the touch mark and the stored preference would refer to different entries.
    fun setRecordingChirp(enabled: Boolean) =
        optimistic("recording_chirp", { it.recordingChirp }, { s, v -> s.copy(recordingChirp = v) }, enabled) {
            dataSource.writeBoolean("recording_chirp", enabled)
        }

    fun setVolumeDownPushToTalk(enabled: Boolean) =
        optimistic("vol_down_ptt", { it.volumeDownPushToTalk }, { s, v -> s.copy(volumeDownPushToTalk = v) }, enabled) {
            dataSource.writeBoolean("vol_down_ptt", enabled)
        }

    fun setHoldAndTalk(enabled: Boolean) =
        optimistic("hold_and_talk", { it.holdAndTalk }, { s, v -> s.copy(holdAndTalk = v) }, enabled) {
            dataSource.writeBoolean("hold_and_talk", enabled)
        }

    fun setSendAudioViaBluetooth(enabled: Boolean) =
        optimistic("send_audio_using_bluetooth_device", { it.sendAudioViaBluetooth }, { s, v -> s.copy(sendAudioViaBluetooth = v) }, enabled) {
            dataSource.writeBoolean("send_audio_using_bluetooth_device", enabled)
        }

    fun setNoiseSuppression(enabled: Boolean) =
        optimistic("noise_suppression", { it.noiseSuppression }, { s, v -> s.copy(noiseSuppression = v) }, enabled) {
            dataSource.writeBoolean("noise_suppression", enabled)
        }

    // The progress value is passed unchanged both to the state copier and to writeInt, so the
    // screen shows exactly the integer that is stored.
    fun setCustomGain(progress: Int) =
        optimistic("audio_custom_gain_control", { it.customGain }, { s, v -> s.copy(customGain = v) }, progress) {
            dataSource.writeInt("audio_custom_gain_control", progress)
        }

    /**
     * Toggling Automatic Playback Routing goes through the data source's playback routing
     * change rather than a plain preference write.
     */
    fun setAutomaticPlaybackRouting(enabled: Boolean) =
        optimistic("automatic_playback_routing", { it.automaticPlaybackRouting }, { s, v -> s.copy(automaticPlaybackRouting = v) }, enabled) {
            // The enabled flag is the only argument here; no preference key is written directly in
            // this block.
            dataSource.changePlaybackRouting(enabled)
        }

    /**
     * Mic routing only updates the live state value; nothing is written to the data source here.
     */
    fun onMicRoutingChanged(mic: Int) {
        // Touch-mark so the initial load cannot overwrite the user's choice.
        markTouched("audio_mic_routing")
        // No write block or rollback path follows this update, so the new mic value exists only in
        // memory for this view model.
        _state.update { it.copy(micRouting = mic) }
    }

}
