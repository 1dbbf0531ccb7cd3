/*
 * Passes each phone-auth request to the SessionManager instance and returns its OkHttp response,
 * which may be null.
 */
package com.norvibex.lanvodex.phoneauth

import com.norvibex.lanvodex.Network.SessionManager
import com.norvibex.lanvodex.Network.SessionManagerRequest
import com.squareup.okhttp.Response

/**
 * Production transport — delegates to [SessionManager].
 */
object SessionManagerPhoneAuthTransport : PhoneAuthTransport {
    /**
     * Calls SessionManager.getInstance() on every request instead of keeping a reference.
     */
    override fun execute(request: SessionManagerRequest): Response? =
        SessionManager.getInstance().getResponseForPhoneAuth(request)
}
