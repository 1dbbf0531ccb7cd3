/*
 * Turns each Boolean it receives into a call on the activity's SMS consent capture: true starts
 * it, false stops it.
 */
package com.norvibex.lanvodex.phoneauth

import kotlinx.coroutines.flow.FlowCollector

internal class SmsConsentCollector(
    private val activity: PhoneAuthActivity,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) activity.smsConsentCapture.start() else activity.smsConsentCapture.stop()
    }
}
