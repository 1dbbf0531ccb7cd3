/*
 * Singleton Dagger component that returns the listener built by the supplied PhoneListenerModule.
 */
package com.norvibex.lanvodex.System

import dagger.Component
import javax.inject.Singleton

@Singleton
@Component(modules = [PhoneListenerModule::class])
interface PhoneCallListenerComponent {
    fun getPhoneCallListenerImpl(): PhoneCallListenerInterface
}
