/*
 * Builds the phone-contact dependency graph: a Builder that requires a PhoneContactModule, and a
 * component that hands out the PhoneContactInterface picked by that module. Each component lazily
 * creates, then reuses, one PhoneContactProductionImpl and one PhoneContactTestImpl. Every
 * getPhoneContactsHandlerImpl call passes both of them to the module's provides method.
 */
package com.norvibex.lanvodex.PhoneNumber;

import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class DaggerPhoneContactComponent {
  private DaggerPhoneContactComponent() {
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private PhoneContactModule phoneContactModule;

    private Builder() {
    }

    public Builder phoneContactModule(PhoneContactModule phoneContactModule) {
      // Rejects null at once with a NullPointerException instead of letting the failure surface
      // later in build().
      this.phoneContactModule = Preconditions.checkNotNull(phoneContactModule);
      return this;
    }

    public PhoneContactComponent build() {
      // Throws IllegalStateException if phoneContactModule was never set on this builder.
      Preconditions.checkBuilderRequirement(phoneContactModule, PhoneContactModule.class);
      return new PhoneContactComponentImpl(phoneContactModule);
    }
  }

  private static final class PhoneContactComponentImpl implements PhoneContactComponent {
    private final PhoneContactModule phoneContactModule;

    private final PhoneContactComponentImpl phoneContactComponentImpl = this;

    Provider<PhoneContactProductionImpl> phoneContactProductionImplProvider;

    Provider<PhoneContactTestImpl> phoneContactTestImplProvider;

    PhoneContactComponentImpl(PhoneContactModule phoneContactModule) {
      this.phoneContactModule = phoneContactModule;
      initialize(phoneContactModule);
    }

    @SuppressWarnings("unchecked")
    private void initialize(final PhoneContactModule phoneContactModule) {
      // DoubleCheck makes each provider create its object once per component and return that same
      // object afterwards, even across threads.
      this.phoneContactProductionImplProvider = DoubleCheck.provider(PhoneContactProductionImpl_Factory.create());
      this.phoneContactTestImplProvider = DoubleCheck.provider(PhoneContactTestImpl_Factory.create());
    }

    @Override
    public PhoneContactInterface getPhoneContactsHandlerImpl() {
      // The module method runs again on every call, so only the two implementations are shared;
      // whatever the module returns is not cached.
      return PhoneContactModule_ProvidesPhoneContactProductionImplFactory.providesPhoneContactProductionImpl(phoneContactModule, phoneContactProductionImplProvider.get(), phoneContactTestImplProvider.get());
    }
  }
}
