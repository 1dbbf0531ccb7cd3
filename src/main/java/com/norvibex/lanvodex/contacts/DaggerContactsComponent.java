/*
 * Builds the contacts dependency graph: a builder takes an optional ContactsModule and falls back
 * to a default-constructed one, and the resulting component hands that module, together with a new
 * ContactsHandlerImpl, to a factory method to produce the handler.
 */
package com.norvibex.lanvodex.contacts;

import dagger.internal.DaggerGenerated;
import dagger.internal.Preconditions;

@DaggerGenerated
public final class DaggerContactsComponent {
  private DaggerContactsComponent() {
  }

  public static Builder builder() {
    return new Builder();
  }

  public static ContactsComponent create() {
    return new Builder().build();
  }

  public static final class Builder {
    private ContactsModule contactsModule;

    private Builder() {
    }

    public Builder contactsModule(ContactsModule contactsModule) {
      // Null is rejected when set, so build substitutes a default only when this setter was never
      // called.
      this.contactsModule = Preconditions.checkNotNull(contactsModule);
      return this;
    }

    public ContactsComponent build() {
      if (contactsModule == null) {
        this.contactsModule = new ContactsModule();
      }
      return new ContactsComponentImpl(contactsModule);
    }
  }

  private static final class ContactsComponentImpl implements ContactsComponent {
    private final ContactsComponentImpl contactsComponentImpl = this;
    private final ContactsModule contactsModule;

    ContactsComponentImpl(ContactsModule contactsModuleParam) {
      this.contactsModule = contactsModuleParam;
    }

    @Override
    public ContactsHandlerInterface getContactsHandlerImpl() {
      // No caching here, so every call creates another ContactsHandlerImpl before calling the
      // factory's static method.
      return ContactsModule_ProvidesDropboxInterfaceFactory.providesDropboxInterface(contactsModule, new ContactsHandlerImpl());
    }
  }
}
