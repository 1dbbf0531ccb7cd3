package com.norvibex.lanvodex.phoneauth.session

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * Seals [PhoneSessionTokens] in a [PrefsPhoneSessionTokenStore]'s
 * SharedPreferences. Separated from the store so the storage logic can be
 * tested with a fake cipher.
 *
 * Implementations MUST round-trip: `decrypt(encrypt(x)) == x`.
 */
interface PhoneTokenCipher {
    /** Encrypt plaintext to an opaque blob. */
    fun encrypt(plain: ByteArray): ByteArray

    /** Decrypt [blob]; throws when the blob is corrupt or the key is unusable. */
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableEntryException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun decrypt(blob: ByteArray): ByteArray
}
