package com.norvibex.lanvodex.contacts;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class ContactsHandlerImpl_Factory implements Factory<ContactsHandlerImpl> {
  @Override
  public ContactsHandlerImpl get() {
    return newInstance();
  }

  public static ContactsHandlerImpl_Factory create() {
    // One shared factory, created lazily through the holder class, but each get() still builds a
    // new ContactsHandlerImpl.
    return InstanceHolder.INSTANCE;
  }

  public static ContactsHandlerImpl newInstance() {
    return new ContactsHandlerImpl();
  }

  private static final class InstanceHolder {
    private static final ContactsHandlerImpl_Factory INSTANCE = new ContactsHandlerImpl_Factory();
  }
}
