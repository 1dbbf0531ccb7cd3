/*
 * Adapts TimelineAckModule.providesPhoneContactProductionImpl to a Factory of
 * TimelineAckInterface. An instance keeps the module and two providers. On get it takes one prod
 * implementation and one test implementation and hands them to the static helper. The component
 * also calls that helper directly with new instances.
 */
package com.norvibex.lanvodex.Network.timelineAckManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata
@SuppressWarnings({
        "unchecked",
        "rawtypes"
})
public final class TimelineAckModule_ProvidesPhoneContactProductionImplFactory implements Factory<TimelineAckInterface> {
    private final TimelineAckModule module;

    private final Provider<TimelineAckInterfaceProdImpl> prodImplProvider;

    private final Provider<TimelineAckInterfaceTestImpl> testImplProvider;

    private TimelineAckModule_ProvidesPhoneContactProductionImplFactory(
            TimelineAckModule module,
            Provider<TimelineAckInterfaceProdImpl> prodImplProvider,
            Provider<TimelineAckInterfaceTestImpl> testImplProvider) {
        this.module = module;
        this.prodImplProvider = prodImplProvider;
        this.testImplProvider = testImplProvider;
    }

    @Override
    public TimelineAckInterface get() {
        // Both providers are called on every get, so both implementations are made each time, and
        // only the module's result is returned.
        return providesPhoneContactProductionImpl(module, prodImplProvider.get(), testImplProvider.get());
    }

    public static TimelineAckModule_ProvidesPhoneContactProductionImplFactory create(
            TimelineAckModule module,
            Provider<TimelineAckInterfaceProdImpl> prodImplProvider,
            Provider<TimelineAckInterfaceTestImpl> testImplProvider) {
        // The arguments are not checked here, so a null provider fails only when get runs.
        return new TimelineAckModule_ProvidesPhoneContactProductionImplFactory(module, prodImplProvider, testImplProvider);
    }

    public static TimelineAckInterface providesPhoneContactProductionImpl(
            TimelineAckModule instance,
            TimelineAckInterfaceProdImpl prodImpl,
            TimelineAckInterfaceTestImpl testImpl) {
        // checkNotNullFromProvides throws if the module returns null, so callers never receive a
        // null TimelineAckInterface.
        return Preconditions.checkNotNullFromProvides(instance.providesPhoneContactProductionImpl(prodImpl, testImpl));
    }
}
