package com.norvibex.lanvodex.phoneauth

import com.norvibex.lanvodex.Utils.RVLog
import java.security.MessageDigest
import java.security.SecureRandom

// Log helper for the phone-auth flow. Values passed through hash() are salted with a
// per-process random salt, so they can be correlated within one run without being exposed.
internal object PhoneAuthLog {
    private val logger = RVLog("PhoneAuth")
    /**
     * The salt is drawn once per process, so the same value hashes the same within a run but
     * differently after a restart.
     */
    private val salt: ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) }

    /** First 6 bytes of the salted SHA-256 of [value] as hex, or "-" when null or empty. */
    fun hash(value: String?): String {
        if (value.isNullOrEmpty()) return "-"
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(salt)
        val bytes = digest.digest(value.toByteArray(Charsets.UTF_8))
        // Six bytes give 12 hex characters, e.g. "3fa01c9e77b2".
        return bytes.take(6).joinToString("") { "%02x".format(it) }
    }

    fun i(area: String, event: String, kv: String = "") {
        // trimEnd drops the trailing space left when kv is empty.
        logger.info("[PhoneAuth] $area.$event $kv".trimEnd())
    }

    fun e(area: String, event: String, kv: String = "") {
        logger.error("[PhoneAuth] $area.$event $kv".trimEnd())
    }
}
