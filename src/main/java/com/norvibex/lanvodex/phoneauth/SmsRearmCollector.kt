/*
 * On each Unit emission, logs the rearm event and starts the activity's SMS consent capture again,
 * with no stop call first.
 */
package com.norvibex.lanvodex.phoneauth

import kotlinx.coroutines.flow.FlowCollector

internal class SmsRearmCollector(
    private val activity: PhoneAuthActivity,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        PhoneAuthLog.i("activity", "code_sent_rearm_sms_capture")
        activity.smsConsentCapture.start()
    }
}
