/*
 * Supplies PhoneContactProductionImpl objects through one shared, stateless factory; get() and
 * newInstance() build a fresh object on each call, so any reuse comes from the provider wrapping
 * this factory.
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
public final class PhoneContactProductionImpl_Factory implements Factory<PhoneContactProductionImpl> {
  @Override
  public PhoneContactProductionImpl get() {
    return newInstance();
  }

  public static PhoneContactProductionImpl_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static PhoneContactProductionImpl newInstance() {
    return new PhoneContactProductionImpl();
  }

  // The holder class is loaded on the first create() call, so INSTANCE is built lazily and only
  // once, without explicit locking.
  private static final class InstanceHolder {
    static final PhoneContactProductionImpl_Factory INSTANCE = new PhoneContactProductionImpl_Factory();
  }
}
