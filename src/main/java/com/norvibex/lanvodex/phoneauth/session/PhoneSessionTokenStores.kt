package com.norvibex.lanvodex.phoneauth.session

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.norvibex.lanvodex.System.LanvodexApplication

/**
 * Accessor for the phone-session token store. [override], when set,
 * replaces the production store.
 */
object PhoneSessionTokenStores {

    /** Built on first use, so the Keystore-backed store isn't created early. */
    private val production: PhoneSessionTokenStore by lazy {
        val context = LanvodexApplication.getContext()
        PrefsPhoneSessionTokenStore(
            context.getSharedPreferences(
                "lanvodex_phone_session_tokens_v1",
                Context.MODE_PRIVATE,
            ),
            AndroidKeystorePhoneTokenCipher(),
        )
    }

    @JvmStatic
    @VisibleForTesting
    var override: PhoneSessionTokenStore? = null

    /**
     * override is read on every call. A PhoneSessionSupport resolves its store once, on first use,
     * so a later change doesn't reach it.
     */
    @JvmStatic
    fun current(): PhoneSessionTokenStore = override ?: production
}
