/*
 * Builds a TimelineAckComponent. The Builder must be given a TimelineAckModule, and build wraps
 * that module in a private implementation. Its getTimeAckHandlerImpl asks the module, through the
 * static helper on the provider factory, to choose a TimelineAckInterface from newly created prod
 * and test instances.
 */
package com.norvibex.lanvodex.Network.timelineAckManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Preconditions;

@DaggerGenerated
public final class DaggerTimelineAckComponent {
    private DaggerTimelineAckComponent() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private TimelineAckModule timelineAckModule;

        private Builder() {
        }

        public Builder timelineAckModule(TimelineAckModule timelineAckModule) {
            // A null module is rejected here by Preconditions.checkNotNull, so the error shows at
            // the setter rather than at lookup.
            this.timelineAckModule = Preconditions.checkNotNull(timelineAckModule);
            return this;
        }

        public TimelineAckComponent build() {
            // Throws if the module setter was never called, since there is no default module.
            Preconditions.checkBuilderRequirement(timelineAckModule, TimelineAckModule.class);
            return new TimelineAckComponentImpl(timelineAckModule);
        }
    }

    private static final class TimelineAckComponentImpl implements TimelineAckComponent {
        private final TimelineAckModule timelineAckModule;

        private final TimelineAckComponentImpl timelineAckComponentImpl = this;

        TimelineAckComponentImpl(TimelineAckModule timelineAckModule) {

            this.timelineAckModule = timelineAckModule;

        }

        @Override
        public TimelineAckInterface getTimeAckHandlerImpl() {
            // Nothing is cached: each call makes a new prod instance and a new test instance and
            // lets the module choose between them.
            return TimelineAckModule_ProvidesPhoneContactProductionImplFactory
                    .providesPhoneContactProductionImpl(
                            timelineAckModule,
                            new TimelineAckInterfaceProdImpl(),
                            new TimelineAckInterfaceTestImpl());
        }
    }
}
