/*
 * Adapts MessagingUtilitiesModule to Dagger's Factory interface. Each factory wraps one module.
 * Both get and the static helper, which the component calls directly, invoke the module's provides
 * method on every call and cache nothing.
 */
package com.norvibex.lanvodex.MessagingUtilities;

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
public final class MessagingUtilitiesModule_ProvidesDefaultMessageUtilitiesFactory implements Factory<DefaultMessageUtilities> {
  private final MessagingUtilitiesModule module;

  private MessagingUtilitiesModule_ProvidesDefaultMessageUtilitiesFactory(
      MessagingUtilitiesModule module) {
    this.module = module;
  }

  @Override
  public DefaultMessageUtilities get() {
    return providesDefaultMessageUtilities(module);
  }

  public static MessagingUtilitiesModule_ProvidesDefaultMessageUtilitiesFactory create(
      MessagingUtilitiesModule module) {
    return new MessagingUtilitiesModule_ProvidesDefaultMessageUtilitiesFactory(module);
  }

  public static DefaultMessageUtilities providesDefaultMessageUtilities(
      MessagingUtilitiesModule instance) {
    // checkNotNullFromProvides throws a NullPointerException if the module returns null, so this
    // path never hands null to a caller.
    return Preconditions.checkNotNullFromProvides(instance.providesDefaultMessageUtilities());
  }
}
