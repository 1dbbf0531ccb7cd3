package com.norvibex.lanvodex.Settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Thin base that owns the optimistic UI-update plumbing shared by the settings
 * view-models. It holds no preference storage — `state` is a StateFlow that
 * the subclass hydrates via [loadedUnlessTouched] and mutates via
 * [optimisticUpdate].
 */
abstract class PrefBackedSettingsViewModel<S : Any>(
    initialState: S,
    /** Surfaces a persistence or command failure. */
    protected val reportFailure: (Exception) -> Unit,
) : ViewModel() {

    protected val _state = MutableStateFlow(initialState)
    val state: StateFlow<S> = _state.asStateFlow()

    /** Keys the user has configured this session; the background load skips them. */
    private val touchedKeys = mutableSetOf<String>()

    /** Per-key mutex so parallel writes can't race. */
    private val keyLocks = mutableMapOf<String, Mutex>()

    /**
     * A monotonically increasing generation per key. When a write fails, it
     * may only revert the state if it is still the latest generation.
     */
    internal val keyGenerations = mutableMapOf<String, Int>()

    /**
     * Marks [key] as user-configured for this session so an asynchronous
     * load does not clobber the user's value.
     */
    protected fun markTouched(key: String) {
        // Never removed, so a key stays touched for the rest of this view-model's life.
        touchedKeys += key
    }

    /**
     * For the hydrate path only. Returns the loaded [loaded] value unless the
     * user has configured [key] this session, in which case it keeps [kept]
     * (their optimistic value) — so the async load never overwrites user
     * intent.
     */
    protected fun <T> loadedUnlessTouched(key: String, loaded: T, kept: T): T =
        if (key in touchedKeys) kept else loaded

    /**
     * Applies a settings write optimistically (flipping state immediately so
     * there is no round-trip delay), then runs [persist] in a coroutine. On
     * failure it reports via [reportFailure] and reverts the optimistic change;
     * on success it runs [command].
     *
     * The key is flagged as "touched" so any later background load does NOT
     * overwrite the optimistic value.
     *
     * Rapid-switch safety: a per-key mutex ensures only one write per key runs
     * at a time, and a per-key generation ensures the LATEST update always
     * wins. If a newer update arrives while one is in flight, a failing stale
     * write does not revert, preventing state from "snapping back" to an older
     * value.
     */
    protected fun <T> optimistic(
        key: String,
        read: (S) -> T,
        write: (previous: S, value: T) -> S,
        value: T,
        command: suspend () -> Unit = { },
        persist: suspend () -> Unit,
    ) {
        // Only this field's old value is captured; revert writes it into whatever state exists at
        // failure time, keeping other fields' later changes.
        val previousValue = read(_state.value)
        optimisticUpdate(key, { write(it, value) }, { write(it, previousValue) }, command, persist)
    }

    /** As [optimistic], but for compound state changes that span more than one field. */
    protected fun optimisticUpdate(
        key: String,
        apply: (S) -> S,
        revert: (S) -> S,
        command: suspend () -> Unit = { },
        persist: suspend () -> Unit,
    ) {
        // Mark as touched immediately so the background load won't overwrite.
        markTouched(key)
        // Apply the optimistic update to the state immediately (atomic).
        _state.update(apply)

        // Bump the generation so that any currently-queued write for this key
        // knows it has been superseded.
        val myGen = (keyGenerations[key] ?: 0) + 1
        // Bumped synchronously before launch. If calls A then B on one key queue writes as
        // generations 1 and 2, and A fails after B was issued, the map already holds 2, so A
        // leaves B's value alone.
        keyGenerations[key] = myGen

        // One Mutex per key, reused across calls, so persists for the same key run one at a time;
        // different keys don't block each other.
        val mutex = keyLocks.getOrPut(key) { Mutex() }
        viewModelScope.launch {
            mutex.withLock {
                try {
                    persist()
                } catch (e: Exception) {
                    reportFailure(e)
                    // Only revert if THIS write is still the latest for this key.
                    // If a newer write superseded us, don't touch the state —
                    // the newer write owns it now.
                    if (keyGenerations[key] == myGen) {
                        // Applied to the current state rather than a snapshot, so concurrent
                        // changes to other keys survive.
                        _state.update { revert(it) }
                    }
                    // Returning here means command runs only after persist succeeded.
                    return@launch
                }
                try {
                    // A command failure is reported but does not revert, because the value is
                    // already persisted.
                    command()
                } catch (e: Exception) {
                    reportFailure(e)
                }
            }
        }
    }
}
