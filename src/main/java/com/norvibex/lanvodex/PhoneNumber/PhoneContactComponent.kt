package com.norvibex.lanvodex.PhoneNumber

import dagger.Component

import javax.inject.Singleton

@Singleton
@Component()
interface PhoneContactComponent {
    fun getPhoneContactsHandlerImpl():PhoneContactInterface

}
