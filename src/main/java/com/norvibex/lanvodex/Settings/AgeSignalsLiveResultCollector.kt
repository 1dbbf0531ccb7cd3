/*
 * Collects each age verification result from a flow, runs it through the gate policy with the
 * current gate configuration, and shows a multi-line diagnostic report on the testing screen. Each
 * emitted result is handled on its own, and nothing is kept between emissions.
 */
package com.norvibex.lanvodex.Settings

import com.norvibex.lanvodex.billing.AgeGatePolicy
import com.norvibex.lanvodex.billing.AgeSignalsErrors
import com.norvibex.lanvodex.billing.AgeSignalsMapper
import com.norvibex.lanvodex.billing.AgeVerificationFirebaseEvents
import com.norvibex.lanvodex.billing.AgeVerificationManager
import kotlinx.coroutines.flow.FlowCollector

private class AgeSignalsLiveResultCollector(
    private val testing: FunctionTesting,
) : FlowCollector<AgeVerificationManager.AgeVerificationResult> {
    override suspend fun emit(res: AgeVerificationManager.AgeVerificationResult) {
        // The decision is recomputed on every emission from the config read at that moment, so a
        // config change between emissions shows up in the next report.
        val decision = AgeGatePolicy.decide(res, AgeVerificationManager.currentGateConfig())
        // The mapper and error helpers turn raw codes into readable names, and the age band is
        // built from the lower and upper bounds together.
        testing.showAgeSignalsTestResult(
            "Age Signals: LIVE Play API",
            "status=${res.status}\n" +
                "access=${AgeSignalsMapper.accessStatusName(res.ageSignalsStatus)} " +
                "source=${AgeSignalsMapper.rangeSourceName(res.ageRangeSource)} " +
                "change=${AgeSignalsMapper.significantChangeName(res.significantChangeStatus)}\n" +
                "band=${AgeVerificationFirebaseEvents.ageBucket(res.ageLower, res.ageUpper)} " +
                "error=${AgeSignalsErrors.name(res.errorCode)} step=${res.failedStep}\n" +
                "decision=${decision.name} check=${res.checkId}" +
                "\n\nHow to read this:" +
                "\n- adb / App Distribution build: APP_NOT_OWNED (-9), allowed (fail open)" +
                "\n- Play-installed, no covered region: NOT_SHARED, allowed" +
                "\n- Play-installed, Brazil: Play prompt, then SHARED or NOT_SHARED" +
                "\n- Play-installed, Texas: SHARED or VERIFICATION_REQUIRED",
        )
    }
}
