/*
 * Supplies PhoneContactTestImpl objects through one shared, stateless factory; each get() or
 * newInstance() call builds a new object, and reuse is left to the wrapping provider.
 */
package com.norvibex.lanvodex.PhoneNumber;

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
public final class PhoneContactTestImpl_Factory implements Factory<PhoneContactTestImpl> {
  @Override
  public PhoneContactTestImpl get() {
    return newInstance();
  }

  public static PhoneContactTestImpl_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static PhoneContactTestImpl newInstance() {
    return new PhoneContactTestImpl();
  }

  // Loaded on the first create() call, which builds INSTANCE lazily and exactly once.
  private static final class InstanceHolder {
    static final PhoneContactTestImpl_Factory INSTANCE = new PhoneContactTestImpl_Factory();
  }
}
