package com.norvibex.lanvodex.System

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Relays lifecycle start/stop to [onVisible] / [onInvisible], but only while
 * [enabled] returns true. Lifecycle callbacks arrive on the main thread.
 */
class AppVisibilityRelay(
    private val enabled: () -> Boolean,
    private val onVisible: Runnable,
    private val onInvisible: Runnable,
) : DefaultLifecycleObserver {
    /**
     * enabled() is checked on every callback, so changing it takes effect at the next start or
     * stop without re-registering.
     */
    override fun onStart(owner: LifecycleOwner) {
        if (enabled()) onVisible.run()
    }

    override fun onStop(owner: LifecycleOwner) {
        if (enabled()) onInvisible.run()
    }
}
