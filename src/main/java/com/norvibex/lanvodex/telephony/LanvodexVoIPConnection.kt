/*
 * The Telecom Connection that the service creates for VoIP calls. Every callback defers to the
 * base class, except that answering also moves the call to active.
 */
package com.norvibex.lanvodex.telephony

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.telecom.CallAudioState
import android.telecom.Connection

import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.O)
class LanvodexVoIPConnection(threadId: String) : Connection() {
    companion object {
        /**
         * Extras key under which the service stores the request's PhoneAccountHandle.
         */
        const val  EXTRA_PHONE_ACCOUNT_HANDLE =
            "com.norvibex.lanvodex.telephony.extra.PHONE_ACCOUNT_HANDLE"
    }



    override fun onCallAudioStateChanged(state: CallAudioState) {

        super.onCallAudioStateChanged(state)
    }

    override fun onAnswer() {

        super.onAnswer()
        // Activates immediately after answering, without any further setup step.
        setActive()
    }

    override fun onDeflect(address: Uri?) {
        super.onDeflect(address)
    }

    override fun onReject(replyMessage: String?) {
        super.onReject(replyMessage)
    }

    override fun sendConnectionEvent(event: String?, extras: Bundle?) {
        super.sendConnectionEvent(event, extras)
    }

}
