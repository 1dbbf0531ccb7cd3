package com.norvibex.lanvodex.LanvodexSignal

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Holds a StateFlow of linked devices and the repository that backs it.
 * The init block subscribes to the repository and propagates every
 * emission into [devices].
 *
 * The repository can be swapped via the primary constructor; the default
 * is the controller-backed implementation.
 */
class OtherDevicesViewModel @JvmOverloads constructor(
    private val repository: LinkedDevicesRepository = ControllerLinkedDevicesRepository()
) : ViewModel() {

    /**
     * Starts empty so observers read a value before the first emission.
     */
    private val _devices = MutableStateFlow<Array<LinkedDevice>>(emptyArray())
    val devices: StateFlow<Array<LinkedDevice>> = _devices

    init {
        // Collection stops when viewModelScope is cancelled on clear.
        viewModelScope.launch {
            // Arrays compare by identity, so every new array is emitted even if its contents
            // match.
            repository.linkedDevices().collect { _devices.value = it }
        }
    }
}
