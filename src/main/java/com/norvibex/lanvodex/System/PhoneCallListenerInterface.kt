package com.norvibex.lanvodex.System

import android.content.Context
import androidx.annotation.RequiresApi
import kotlinx.coroutines.CoroutineScope

/**
 * Obtained through PhoneCallListenerUtil, which picks a PROD, LEGACY or TEST implementation via
 * PhoneListenerModule. Only PROD is given a scope through addSupervisorScope. The stateConsumer
 * returns a Boolean, and PhoneCallListenerUtil always returns true from it. Incoming-call
 * observers can be removed either by instance or by the name they were registered under.
 */
interface PhoneCallListenerInterface {

    /**
     * Supplies the coroutine scope the listener works in.
     */
    @Throws(IllegalAccessException::class)
    fun addSupervisorScope(scope: CoroutineScope)


    /**
     * Subscribes to phone call state changes.
     * @param subscriberName subscriber name
     * @param stateConsumer receives the current state of a phone call (active or not)
     * @param errorConsumer receives errors raised while listening
     */
    @RequiresApi
    suspend fun subscribeToIncomingAudioPlayback(
        context: Context,
        subscriberName: String,
        stateConsumer: (PhoneCallState) -> Boolean,
        errorConsumer: (Throwable) -> Unit,
    )

    /**
     * True if there is currently an active phone call, false otherwise
     */
    fun isPhoneCallActive(): Boolean

    /**
     * Register a listener to extract incoming call signals.
     *
     * @param nativeMessageObserver The observer to register.
     * @param name The name the listener is registered under.
     */
    fun registerListenerForIncomingCall(nativeMessageObserver: NativeMessageObserver, name: String)


    /**
     * Unregister a listener that will extract incoming call signals
     *
     * @param nativeMessageObserver The observer to unregister
     */
    fun unRegisterListenerForIncomingCall(nativeMessageObserver: NativeMessageObserver)

    /**
     * Unregister a listener that will extract incoming call signals based on name.
     *
     * @param name The listener name used for unregister function.
     */
    @RequiresApi
    fun unRegisterListenerForIncomingCall(name: String)
}
