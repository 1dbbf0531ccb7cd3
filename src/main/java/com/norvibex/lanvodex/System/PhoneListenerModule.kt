/*
 * Dagger module that maps a Variant to a listener implementation. Only PROD receives the module's
 * coroutine scope through addSupervisorScope; TEST and LEGACY listeners are built without it.
 */
package com.norvibex.lanvodex.System

import dagger.Module
import dagger.Provides
import kotlinx.coroutines.CoroutineScope

@Module
class PhoneListenerModule(private val variant: Variant, private val scope: CoroutineScope) {

    @Provides
    fun providesPhoneCallListenerImpl(): PhoneCallListenerInterface {
        return when (variant) {
            Variant.PROD -> {
                val phoneCallListener = PhoneCallListener()
                phoneCallListener.addSupervisorScope(scope)
                phoneCallListener
            }

            Variant.TEST -> {
                TestPhoneCallListener()
            }

            Variant.LEGACY -> {
                LegacyPhoneCallListener()
            }
        }
    }
}
