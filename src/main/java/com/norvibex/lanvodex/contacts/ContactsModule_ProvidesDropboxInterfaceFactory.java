/*
 * Supplies ContactsHandlerInterface instances to Dagger: each get() obtains a ContactsHandlerImpl
 * from the implementation provider and passes it through the module's provides method. The static
 * helper wraps that call in Preconditions.checkNotNullFromProvides, so a provides method returning
 * null fails at injection time instead of handing a null to the consumer.
 */
package com.norvibex.lanvodex.contacts;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata
public final class ContactsModule_ProvidesDropboxInterfaceFactory implements Factory<ContactsHandlerInterface> {
  private final ContactsModule module;

  private final Provider<ContactsHandlerImpl> implProvider;

  private ContactsModule_ProvidesDropboxInterfaceFactory(ContactsModule module,
      Provider<ContactsHandlerImpl> implProvider) {
    this.module = module;
    this.implProvider = implProvider;
  }

  @Override
  public ContactsHandlerInterface get() {
    return providesDropboxInterface(module, implProvider.get());
  }

  public static ContactsModule_ProvidesDropboxInterfaceFactory create(ContactsModule module,
      Provider<ContactsHandlerImpl> implProvider) {
    return new ContactsModule_ProvidesDropboxInterfaceFactory(module, implProvider);
  }

  public static ContactsHandlerInterface providesDropboxInterface(ContactsModule instance,
      ContactsHandlerImpl impl) {
    return Preconditions.checkNotNullFromProvides(instance.providesDropboxInterface(impl));
  }
}
