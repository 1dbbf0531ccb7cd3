/*
 * Dagger factory that builds a new TestPhoneCallListener on each get(), with no dependencies.
 * create() always returns one shared factory instance, held by a nested holder class.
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
public final class TestPhoneCallListener_Factory implements Factory<TestPhoneCallListener> {
  @Override
  public TestPhoneCallListener get() {
    return newInstance();
  }

  public static TestPhoneCallListener_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static TestPhoneCallListener newInstance() {
    return new TestPhoneCallListener();
  }

  // The JVM initializes INSTANCE thread-safely the first time create() touches this class.
  private static final class InstanceHolder {
    static final TestPhoneCallListener_Factory INSTANCE = new TestPhoneCallListener_Factory();
  }
}
