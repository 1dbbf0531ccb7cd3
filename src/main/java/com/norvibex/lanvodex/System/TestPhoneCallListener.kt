/*
 * Provides an injectable PhoneCallListenerInterface implementation with no state or dependencies,
 * whose call-activity check always reports that no call is in progress.
 */
package com.norvibex.lanvodex.System

import android.content.Context

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope

class TestPhoneCallListener @Inject constructor() : PhoneCallListenerInterface {

    override fun addSupervisorScope(scope: CoroutineScope) {
        TODO("Not yet implemented")
    }

    override suspend fun subscribeToIncomingAudioPlayback(
        context: Context,
        key: String,
        predicate: (PhoneCallState) -> Boolean,
        onError: (Throwable) -> Unit
    ) {
        TODO("Not yet implemented")
    }

    /**
     * Always returns false, so callers that check for an active call take their no-call path.
     */
    override fun isPhoneCallActive() = false

    override fun registerListenerForIncomingCall(nativeMessageObserver: NativeMessageObserver, key: String) {
        TODO("Not yet implemented")
    }

    override fun unRegisterListenerForIncomingCall(nativeMessageObserver: NativeMessageObserver) {
        TODO("Not yet implemented")
    }

    override fun unRegisterListenerForIncomingCall(key: String) {
        TODO("Not yet implemented")

    }

}
