/*
 * Dagger factory that supplies PhoneCallListenerInterface by calling providesPhoneCallListenerImpl
 * on the module given to create, once per get call; a null from the module fails the not-null
 * check rather than being returned.
 */
package com.norvibex.lanvodex.System;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class PhoneListenerModule_ProvidesPhoneCallListenerImplFactory implements Factory<PhoneCallListenerInterface> {
  private final PhoneListenerModule module;

  private PhoneListenerModule_ProvidesPhoneCallListenerImplFactory(PhoneListenerModule module) {
    this.module = module;
  }

  @Override
  public PhoneCallListenerInterface get() {
    return providesPhoneCallListenerImpl(module);
  }

  public static PhoneListenerModule_ProvidesPhoneCallListenerImplFactory create(
      PhoneListenerModule module) {
    return new PhoneListenerModule_ProvidesPhoneCallListenerImplFactory(module);
  }

  public static PhoneCallListenerInterface providesPhoneCallListenerImpl(
      PhoneListenerModule instance) {
    // get delegates here, so both the instance and static routes apply the same null check.
    return Preconditions.checkNotNullFromProvides(instance.providesPhoneCallListenerImpl());
  }
}
