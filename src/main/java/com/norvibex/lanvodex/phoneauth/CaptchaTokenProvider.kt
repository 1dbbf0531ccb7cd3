package com.norvibex.lanvodex.phoneauth

/**
 * Provides a fresh captcha token.
 */
interface CaptchaTokenProvider {
    /**
     * Returns a fresh token, or null if none is available.
     */
    suspend fun mint(): String?
}
