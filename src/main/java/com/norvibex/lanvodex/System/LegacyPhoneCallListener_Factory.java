/*
 * Supplies LegacyPhoneCallListener instances. create() always returns one shared factory, held in
 * a nested class that the JVM initializes on first use, while get() and newInstance() build a new
 * listener on every call.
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
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class LegacyPhoneCallListener_Factory implements Factory<LegacyPhoneCallListener> {
  @Override
  public LegacyPhoneCallListener get() {
    return newInstance();
  }

  public static LegacyPhoneCallListener_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static LegacyPhoneCallListener newInstance() {
    return new LegacyPhoneCallListener();
  }

  private static final class InstanceHolder {
    /**
     * Initialized once, lazily and thread-safely, by class loading.
     */
    static final LegacyPhoneCallListener_Factory INSTANCE = new LegacyPhoneCallListener_Factory();
  }
}
