/*
 * Gives process-wide access to one phone call listener, built lazily once the phone-state
 * permission check passes: the PROD variant on S or later, LEGACY otherwise. Every listener built
 * here receives the same coroutine scope, which is backed by a dedicated single thread and a
 * SupervisorJob. listenForIncomingCallSignals launches on that scope, switches to the main
 * dispatcher, fetches the listener and subscribes, turning each PhoneCallState into an ("incoming
 * call", Boolean) callback.
 */
package com.norvibex.lanvodex.System

import android.content.Context
import androidx.annotation.RequiresApi
import com.norvibex.lanvodex.Utils.BuildConfigUtil
import com.norvibex.lanvodex.Utils.PermUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.withContext

class PhoneCallListenerUtil {

    companion object {

        /**
         * Cached listener, assigned at most once inside the synchronized getter and reused
         * afterwards.
         */
        @Volatile
        private lateinit var phoneListenerImpl: PhoneCallListenerInterface

        private val phoneCallListenerScopeContext = newSingleThreadContext("PhoneCallListenerUtil")

        /**
         * The SupervisorJob keeps one failing child coroutine from cancelling the scope or its
         * siblings.
         */
        val phoneCallListenerScope = CoroutineScope(phoneCallListenerScopeContext + SupervisorJob())

        @Synchronized
        fun getPhoneListenerImpl(context: Context): PhoneCallListenerInterface? {

            // Nothing is cached on this path, so a later call made after the permission check
            // passes still builds the listener.
            if (!PermUtils.isReadPhoneStateAvailable(context)) {
                return null
            }

            if (!::phoneListenerImpl.isInitialized) {
                phoneListenerImpl = if (BuildConfigUtil.isSOrGreater()) {
                    DaggerPhoneCallListenerComponent.builder().phoneListenerModule(
                        PhoneListenerModule(Variant.PROD, phoneCallListenerScope)
                    ).build().getPhoneCallListenerImpl()
                } else {
                    DaggerPhoneCallListenerComponent.builder().phoneListenerModule(
                        PhoneListenerModule(Variant.LEGACY, phoneCallListenerScope)
                    ).build().getPhoneCallListenerImpl()
                }
            }
            return phoneListenerImpl
        }

        /**
         * Builds a fresh TEST listener on each call, without the permission check or caching.
         */
        fun getTestPhoneListenerImpl(): PhoneCallListenerInterface {
            return DaggerPhoneCallListenerComponent.builder().phoneListenerModule(
                PhoneListenerModule(Variant.TEST, phoneCallListenerScope)
            ).build().getPhoneCallListenerImpl()
        }

        @RequiresApi
        fun listenForIncomingCallSignals(
            context: Context,
            subscriberName: String,
            phoneStateListener: (String, Any) -> Unit,
            errorHandler: (Throwable) -> Unit
        ) {
            phoneCallListenerScope.launch {
                // The permission check, listener creation and subscription all run on the main
                // thread. If the getter returns null, nothing subscribes and errorHandler is not
                // called.
                withContext(Dispatchers.Main) {
                    val phoneCallListener = getPhoneListenerImpl(context)
                    phoneCallListener?.subscribeToIncomingAudioPlayback(
                        context,
                        subscriberName,
                        { callState ->
                            when (callState) {
                                PhoneCallState.ACTIVE_CALL -> {
                                    phoneStateListener("incoming call", true)
                                }

                                PhoneCallState.IN_ACTIVE_CALL -> {
                                    phoneStateListener("incoming call", false)
                                }
                            }
                            // True is returned for every state.
                            true
                        },
                        errorConsumer = {
                            errorHandler(it)
                        })

                }
            }
        }

    }
}
