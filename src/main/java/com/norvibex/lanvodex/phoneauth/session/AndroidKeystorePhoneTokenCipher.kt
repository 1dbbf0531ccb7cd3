package com.norvibex.lanvodex.phoneauth.session

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.phoneauth.PhoneAuthLog
import java.io.File
import java.security.KeyStore
import java.security.KeyStoreException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256/GCM token cipher. The key lives in the Android Keystore; where the platform has no
 * AndroidKeyStore provider, a software key kept in the app's private no-backup storage is used.
 *
 * Blob layout: 12-byte IV followed by the ciphertext and its 16-byte tag.
 */
class AndroidKeystorePhoneTokenCipher : PhoneTokenCipher {

    private val key: SecretKey by lazy { keystoreKey() ?: softwareKey() }

    override fun encrypt(plain: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The IV is chosen by the cipher (the Keystore refuses caller-chosen IVs).
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return cipher.iv + cipher.doFinal(plain)
    }

    override fun decrypt(blob: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, blob, 0, IV_BYTES))
        return cipher.doFinal(blob, IV_BYTES, blob.size - IV_BYTES)
    }

    /** The Keystore key, created on first use; null when there is no AndroidKeyStore provider. */
    private fun keystoreKey(): SecretKey? {
        val keyStore = try {
            KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        } catch (e: KeyStoreException) {
            PhoneAuthLog.i("cipher", "no_android_keystore")
            return null
        }
        (keyStore.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(KEY_BITS)
                .build()
        )
        return generator.generateKey()
    }

    /** A software key in the app's private storage, created on first use. */
    private fun softwareKey(): SecretKey {
        val file = File(LanvodexApplication.getContext().noBackupFilesDir, SOFTWARE_KEY_FILE)
        if (file.length() == (KEY_BITS / 8).toLong()) {
            return SecretKeySpec(file.readBytes(), KeyProperties.KEY_ALGORITHM_AES)
        }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES)
        generator.init(KEY_BITS)
        val generated = generator.generateKey()
        file.writeBytes(generated.encoded)
        return generated
    }

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val KEY_ALIAS = "lanvodex_phone_session_tokens_v1"
        const val SOFTWARE_KEY_FILE = "lanvodex_phone_session_tokens_v1.key"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val KEY_BITS = 256
        const val IV_BYTES = 12
        const val TAG_BITS = 128
    }
}
