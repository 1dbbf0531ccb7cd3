package com.norvibex.lanvodex.phoneauth.session

/**
 * Durable store for the phone-session credentials. One small record —
 * refresh token + its expiry + the device identity, plus the login phone
 * and user id.
 */
interface PhoneSessionTokenStore {
    /** The saved credentials, or null when there is no record. */
    fun load(): PhoneSessionTokens?

    /** Whether a record exists, without surfacing the secret to the caller. */
    fun hasRecord(): Boolean

    /** Persist [tokens], replacing any previous record. */
    fun save(tokens: PhoneSessionTokens)

    /** Delete the record. */
    fun clear()
}
