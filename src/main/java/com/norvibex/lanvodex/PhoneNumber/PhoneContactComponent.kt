/*
 * Dagger component that builds the PhoneContactInterface chosen by PhoneContactModule, scoped as a
 * singleton.
 */
package com.norvibex.lanvodex.PhoneNumber

import dagger.Component

import javax.inject.Singleton

@Singleton
@Component(modules = [PhoneContactModule::class])
interface PhoneContactComponent {
    fun getPhoneContactsHandlerImpl():PhoneContactInterface

}
