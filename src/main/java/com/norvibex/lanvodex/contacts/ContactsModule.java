/*
 * Binds ContactsHandlerInterface to ContactsHandlerImpl for injection, returning the injected
 * implementation unchanged.
 */
package com.norvibex.lanvodex.contacts;

import dagger.Module;
import dagger.Provides;

@Module
public class ContactsModule {
    @Provides public ContactsHandlerInterface providesDropboxInterface(ContactsHandlerImpl impl) { return impl;}
}
