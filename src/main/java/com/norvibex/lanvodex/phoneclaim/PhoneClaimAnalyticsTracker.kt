package com.norvibex.lanvodex.phoneclaim

import org.json.JSONObject

/**
 * Pluggable sink for phone-claim analytics. Production code uses
 * [FirebasePhoneClaimAnalyticsTracker]; tests can inject a fake that captures
 * (event, properties) pairs.
 */
interface PhoneClaimAnalyticsTracker {
    /**
     * Callers build properties from the PhoneClaimAnalytics KEY_* constants and their matching
     * values.
     */
    fun track(event: String, properties: JSONObject)
}
