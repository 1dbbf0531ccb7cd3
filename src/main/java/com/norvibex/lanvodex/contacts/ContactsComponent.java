/*
 * Dagger singleton component, built from ContactsModule, that exposes the contacts handler
 * implementation.
 */
package com.norvibex.lanvodex.contacts;

import dagger.Component;

import javax.inject.Singleton;

@Component(modules = {ContactsModule.class})
@Singleton
public interface ContactsComponent {
    ContactsHandlerInterface getContactsHandlerImpl();
}
