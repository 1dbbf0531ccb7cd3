/*
 * Dagger factory that builds a new PhoneCallListener on every get call, while the factory itself
 * is one shared instance.
 */
package com.norvibex.lanvodex.System;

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
public final class PhoneCallListener_Factory implements Factory<PhoneCallListener> {
  @Override
  public PhoneCallListener get() {
    return newInstance();
  }

  public static PhoneCallListener_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static PhoneCallListener newInstance() {
    return new PhoneCallListener();
  }

  // Created the first time create touches this holder class.
  private static final class InstanceHolder {
    private static final PhoneCallListener_Factory INSTANCE = new PhoneCallListener_Factory();
  }
}
