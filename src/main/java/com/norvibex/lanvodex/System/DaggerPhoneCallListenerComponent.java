/*
 * Builds a PhoneCallListenerComponent from a PhoneListenerModule. builder() returns a Builder,
 * phoneListenerModule must be supplied before build(), and the resulting component passes every
 * listener request to the module's provider factory. The module is the only state the component
 * holds.
 */
package com.norvibex.lanvodex.System;

import dagger.internal.DaggerGenerated;
import dagger.internal.Preconditions;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class DaggerPhoneCallListenerComponent {
  private DaggerPhoneCallListenerComponent() {
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private PhoneListenerModule phoneListenerModule;

    private Builder() {
    }

    public Builder phoneListenerModule(PhoneListenerModule phoneListenerModule) {
      this.phoneListenerModule = Preconditions.checkNotNull(phoneListenerModule);
      return this;
    }

    public PhoneCallListenerComponent build() {
      // Throws if phoneListenerModule was never called, so a component never exists without its
      // module.
      Preconditions.checkBuilderRequirement(phoneListenerModule, PhoneListenerModule.class);
      return new PhoneCallListenerComponentImpl(phoneListenerModule);
    }
  }

  private static final class PhoneCallListenerComponentImpl implements PhoneCallListenerComponent {
    private final PhoneListenerModule phoneListenerModule;

    private final PhoneCallListenerComponentImpl phoneCallListenerComponentImpl = this;

    PhoneCallListenerComponentImpl(PhoneListenerModule phoneListenerModuleParam) {
      this.phoneListenerModule = phoneListenerModuleParam;
    }

    @Override
    public PhoneCallListenerInterface getPhoneCallListenerImpl() {
      // Each call goes back to the module's provider method, so any caching of the listener
      // depends on that method.
      return PhoneListenerModule_ProvidesPhoneCallListenerImplFactory.providesPhoneCallListenerImpl(phoneListenerModule);
    }
  }
}
