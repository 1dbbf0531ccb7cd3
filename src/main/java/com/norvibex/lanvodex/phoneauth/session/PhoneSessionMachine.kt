/*
 * Declares the session actions driven by a phone-token refresh that completes late.
 */
package com.norvibex.lanvodex.phoneauth.session

import org.json.JSONObject

interface PhoneSessionMachine {
    fun failStartSession()

    fun isOffline(): Boolean

    fun parsePhoneAuthResults(key: String, results: JSONObject)

    fun requestStartSession()

    fun resetCredentials()

    /**
     * Delay is in milliseconds; the refresh hook always passes at least 1000.
     */
    fun scheduleSessionRenew(delayMillis: Long)
}
