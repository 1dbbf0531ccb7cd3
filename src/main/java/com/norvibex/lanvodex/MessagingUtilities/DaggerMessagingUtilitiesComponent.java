/*
 * Builds MessagingUtilitiesComponent objects. The Builder takes an optional
 * MessagingUtilitiesModule and falls back to a fresh default module at build time. The resulting
 * component answers getDefaultMessagingImpl by passing that module to the factory's static
 * provides helper on every request. Nothing is cached here, so callers get exactly what the
 * module's provides method returns.
 */
package com.norvibex.lanvodex.MessagingUtilities;

import dagger.internal.DaggerGenerated;
import dagger.internal.Preconditions;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class DaggerMessagingUtilitiesComponent {
  private DaggerMessagingUtilitiesComponent() {
  }

  public static Builder builder() {
    return new Builder();
  }

  public static MessagingUtilitiesComponent create() {
    return new Builder().build();
  }

  public static final class Builder {
    private MessagingUtilitiesModule messagingUtilitiesModule;

    private Builder() {
    }

    public Builder messagingUtilitiesModule(MessagingUtilitiesModule messagingUtilitiesModule) {
      // A null is rejected at once, so build never receives an explicitly passed null module.
      // Leaving this setter uncalled is the only way to get the default module.
      this.messagingUtilitiesModule = Preconditions.checkNotNull(messagingUtilitiesModule);
      return this;
    }

    public MessagingUtilitiesComponent build() {
      // The default module is created only when none was supplied, so create() and
      // builder().build() give equivalent components.
      if (messagingUtilitiesModule == null) {
        this.messagingUtilitiesModule = new MessagingUtilitiesModule();
      }
      return new MessagingUtilitiesComponentImpl(messagingUtilitiesModule);
    }
  }

  private static final class MessagingUtilitiesComponentImpl implements MessagingUtilitiesComponent {
    private final MessagingUtilitiesComponentImpl messagingUtilitiesComponentImpl = this;

    private final MessagingUtilitiesModule messagingUtilitiesModule;

    private MessagingUtilitiesComponentImpl(MessagingUtilitiesModule messagingUtilitiesModuleParam) {
      this.messagingUtilitiesModule = messagingUtilitiesModuleParam;
    }

    @Override
    public DefaultMessageUtilities getDefaultMessagingImpl() {
      // Delegates on every call with no local cache. BasicMessagingDefaultImpl.getInstance()
      // inside the module decides whether the same object comes back each time.
      return MessagingUtilitiesModule_ProvidesDefaultMessageUtilitiesFactory.providesDefaultMessageUtilities(messagingUtilitiesModule);
    }
  }
}
