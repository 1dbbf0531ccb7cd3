/*
 * Exposes the module's providesPhoneContactProductionImpl as a Factory of PhoneContactInterface.
 * get() pulls one object from each provider and passes both to the static helper, which calls the
 * module and checks its result.
 */
package com.norvibex.lanvodex.PhoneNumber;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class PhoneContactModule_ProvidesPhoneContactProductionImplFactory implements Factory<PhoneContactInterface> {
  private final PhoneContactModule module;

  private final Provider<PhoneContactProductionImpl> productionImplProvider;

  private final Provider<PhoneContactTestImpl> testImplProvider;

  private PhoneContactModule_ProvidesPhoneContactProductionImplFactory(PhoneContactModule module,
      Provider<PhoneContactProductionImpl> productionImplProvider,
      Provider<PhoneContactTestImpl> testImplProvider) {
    this.module = module;
    this.productionImplProvider = productionImplProvider;
    this.testImplProvider = testImplProvider;
  }

  @Override
  public PhoneContactInterface get() {
    // Nothing is cached at this level: each call asks both providers again and calls the module
    // again, so any reuse depends on the providers passed to create.
    return providesPhoneContactProductionImpl(module, productionImplProvider.get(), testImplProvider.get());
  }

  public static PhoneContactModule_ProvidesPhoneContactProductionImplFactory create(
      PhoneContactModule module,
      Provider<PhoneContactProductionImpl> productionImplProvider,
      Provider<PhoneContactTestImpl> testImplProvider) {
    return new PhoneContactModule_ProvidesPhoneContactProductionImplFactory(module, productionImplProvider, testImplProvider);
  }

  public static PhoneContactInterface providesPhoneContactProductionImpl(
      PhoneContactModule instance, PhoneContactProductionImpl productionImpl,
      PhoneContactTestImpl testImpl) {
    // checkNotNullFromProvides throws a NullPointerException when the module returns null, so a
    // null result never reaches the caller.
    return Preconditions.checkNotNullFromProvides(instance.providesPhoneContactProductionImpl(productionImpl, testImpl));
  }
}
