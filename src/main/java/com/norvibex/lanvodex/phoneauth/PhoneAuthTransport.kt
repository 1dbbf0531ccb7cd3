/*
 * Runs a session-manager request and returns its OkHttp response, or null.
 */
package com.norvibex.lanvodex.phoneauth

import com.norvibex.lanvodex.Network.SessionManagerRequest
import com.squareup.okhttp.Response

interface PhoneAuthTransport {
    fun execute(request: SessionManagerRequest): Response?
}
