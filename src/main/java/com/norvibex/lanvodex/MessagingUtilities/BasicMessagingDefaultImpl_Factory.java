/*
 * Supplies BasicMessagingDefaultImpl objects to Dagger through the Factory interface. The factory
 * itself is one shared object, but get and newInstance call the public constructor, so they build
 * a new implementation on every call and never reuse one.
 */
package com.norvibex.lanvodex.MessagingUtilities;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class BasicMessagingDefaultImpl_Factory implements Factory<BasicMessagingDefaultImpl> {
  @Override
  public BasicMessagingDefaultImpl get() {
    return newInstance();
  }

  public static BasicMessagingDefaultImpl_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static BasicMessagingDefaultImpl newInstance() {
    return new BasicMessagingDefaultImpl();
  }

  // Holder-class idiom: the JVM creates INSTANCE only when create first touches this class, and
  // class initialisation makes that creation thread-safe without explicit locking.
  private static final class InstanceHolder {
    static final BasicMessagingDefaultImpl_Factory INSTANCE = new BasicMessagingDefaultImpl_Factory();
  }
}
