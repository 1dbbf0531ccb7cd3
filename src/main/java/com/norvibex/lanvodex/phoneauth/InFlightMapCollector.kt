package com.norvibex.lanvodex.phoneauth

import kotlinx.coroutines.flow.FlowCollector

// Maps each state to whether SMS capture should be running: on the code step,
// or on the phone step while a request is in flight.
internal class InFlightMapCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<PhoneAuthState> {
    /**
     * Emits for every state, even an unchanged one; on the code step the result is always true.
     */
    override suspend fun emit(value: PhoneAuthState) {
        downstream.emit(
            value is PhoneAuthState.Code ||
                (value is PhoneAuthState.Phone && value.inFlight)
        )
    }
}
