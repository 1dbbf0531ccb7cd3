package com.norvibex.lanvodex.phoneauth

import kotlinx.coroutines.flow.FlowCollector

// Forwards every effect emitted by the view model to the activity.
internal suspend fun PhoneAuthActivity.collectEffects() {
    // This call suspends until the effects flow completes or the calling coroutine is cancelled.
    viewModel.effects.collect(EffectCollector(this))
}

/**
 * Effects are handled one at a time: emit waits for handleEffect to return.
 */
internal class EffectCollector(
    private val activity: PhoneAuthActivity,
) : FlowCollector<PhoneAuthEffect> {
    override suspend fun emit(value: PhoneAuthEffect) {
        activity.handleEffect(value)
    }
}
