package com.norvibex.lanvodex.uibaseclasses

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import java.util.function.Consumer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlin.jvm.JvmStatic

/**
 * Binds a [Flow] of UI state to a [LifecycleOwner], delivering values to a
 * [Consumer] from the owner's lifecycle scope.
 *
 * Java-callable and SAM-style ([Consumer] from `java.util.function`).
 * [bind] collects while STARTED, [bindResumed] collects while RESUMED.
 */
object VmStateBinder {

    /**
     * Collect [flow] once [owner] is STARTED, forwarding each emission to
     * [consumer]. Collection is cancelled when the owner drops below STARTED
     * and restarted on later STARTED entries.
     */
    @JvmStatic
    fun <T> bind(
        owner: LifecycleOwner,
        flow: Flow<T>,
        consumer: Consumer<T>,
    ) {
        owner.lifecycleScope.launch {
            // repeatOnLifecycle suspends until the owner is DESTROYED. Each re-entry to STARTED
            // calls collect anew, so a cold flow starts over.
            owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // The consumer runs on lifecycleScope's main-thread dispatcher.
                flow.collect { consumer.accept(it) }
            }
        }
    }

    /**
     * Variant for data that must be processed only while [owner] is RESUMED
     * (fully visible + interactive).
     */
    @JvmStatic
    fun <T> bindResumed(
        owner: LifecycleOwner,
        flow: Flow<T>,
        consumer: Consumer<T>,
    ) {
        owner.lifecycleScope.launch {
            // Drops to PAUSED cancel this collection, so values arriving while paused are not
            // processed here.
            owner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                flow.collect { consumer.accept(it) }
            }
        }
    }

    /**
     * Fragment shortcut: bind [flow] using the fragment's
     * `viewLifecycleOwner` so binding is torn down with the View, not
     * the Fragment.
     */
    @JvmStatic
    fun <T> bind(
        fragment: Fragment,
        flow: Flow<T>,
        consumer: Consumer<T>,
    ) {
        // viewLifecycleOwner throws if the fragment's view does not exist, so call this between
        // onCreateView and onDestroyView.
        bind(fragment.viewLifecycleOwner, flow, consumer)
    }
}
