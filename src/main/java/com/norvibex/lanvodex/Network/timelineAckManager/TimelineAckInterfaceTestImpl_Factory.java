/*
 * Factory for TimelineAckInterfaceTestImpl. create returns one shared factory with no state, and
 * both get and newInstance build a new test instance with its no-argument constructor.
 */
package com.norvibex.lanvodex.Network.timelineAckManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata
@SuppressWarnings("unchecked")
public final class TimelineAckInterfaceTestImpl_Factory implements Factory<TimelineAckInterfaceTestImpl> {
    @Override
    public TimelineAckInterfaceTestImpl get() {
        return newInstance();
    }

    public static TimelineAckInterfaceTestImpl_Factory create() {
        return InstanceHolder.INSTANCE;
    }

    public static TimelineAckInterfaceTestImpl newInstance() {
        return new TimelineAckInterfaceTestImpl();
    }

    private static final class InstanceHolder {
        /**
         * The holder class postpones making the shared factory until create first runs, through
         * lazy class initialization.
         */
        static final TimelineAckInterfaceTestImpl_Factory INSTANCE = new TimelineAckInterfaceTestImpl_Factory();
    }
}
