/*
 * Keeps one session-token record in SharedPreferences. save turns the tokens into UTF-8 JSON,
 * encrypts them with the cipher, Base64-encodes the result and commits it together with a
 * has_record flag. load reverses those steps, and if any of them fails it reports the error, wipes
 * the record and returns null. Every method is synchronized on the store, so saves, loads and
 * clears never interleave.
 */
package com.norvibex.lanvodex.phoneauth.session

import android.content.SharedPreferences
import android.util.Base64
import com.norvibex.lanvodex.System.ErrorReporter
import com.norvibex.lanvodex.phoneauth.PhoneAuthLog
import kotlin.text.Charsets

/**
 * SharedPreferences-backed encrypted token store.
 *
 * Stored layout:
 * - file `lanvodex_phone_session_tokens_v1`
 * - key `blob` → Base64 of the encrypted token JSON
 * - key `has_record` → Boolean
 *
 * Plaintext is a UTF-8 JSON document.
 */
class PrefsPhoneSessionTokenStore(
    private val prefs: SharedPreferences,
    private val cipher: PhoneTokenCipher,
    private val report: (Throwable) -> Unit = { ErrorReporter.report(it) },
) : PhoneSessionTokenStore {

    @Synchronized
    override fun save(tokens: PhoneSessionTokens) {
        val plaintext = tokens.toJson().toByteArray(Charsets.UTF_8)
        val ciphertext = cipher.encrypt(plaintext)
        // NO_WRAP keeps the string on one line, and load must decode with the same flag.
        val b64 = Base64.encodeToString(ciphertext, Base64.NO_WRAP)
        // commit() writes synchronously, so the record is on disk before we return.
        prefs.edit()
            .putString(KEY_BLOB, b64)
            .putBoolean(KEY_HAS_RECORD, true)
            .commit()
        PhoneAuthLog.i(
            "store",
            "saved",
            "hasToken=${tokens.refreshToken.isNotEmpty()} user=${PhoneAuthLog.hash(tokens.userId)}",
        )
    }

    @Synchronized
    override fun load(): PhoneSessionTokens? {
        // With no blob, null is returned without calling the cipher, whatever the flag holds.
        val b64 = prefs.getString(KEY_BLOB, null) ?: return null
        return try {
            val plaintext = cipher.decrypt(Base64.decode(b64, Base64.NO_WRAP))
            PhoneSessionTokens.fromJson(String(plaintext, Charsets.UTF_8))
        } catch (t: Exception) {
            // Report and wipe the unreadable record.
            PhoneAuthLog.e("store", "corrupt", "type=${t.javaClass.simpleName}")
            report(t)
            // clear() takes the monitor this thread already holds, and Java monitors are
            // reentrant, so this does not deadlock.
            clear()
            null
        }
    }

    @Synchronized
    override fun hasRecord(): Boolean =
        prefs.getBoolean(KEY_HAS_RECORD, false) && prefs.contains(KEY_BLOB)

    @Synchronized
    override fun clear() {
        prefs.edit()
            .remove(KEY_BLOB)
            .remove(KEY_HAS_RECORD)
            .commit()
        PhoneAuthLog.i("store", "cleared")
    }

    companion object {
        const val PREFS_NAME = "lanvodex_phone_session_tokens_v1"
        const val KEY_BLOB = "blob"
        const val KEY_HAS_RECORD = "has_record"
    }
}
