/*
 * Factory for TimelineAckInterfaceProdImpl. create returns one shared factory with no state, and
 * both get and newInstance build a new prod instance with its no-argument constructor.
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
public final class TimelineAckInterfaceProdImpl_Factory implements Factory<TimelineAckInterfaceProdImpl> {
    @Override
    public TimelineAckInterfaceProdImpl get() {
        return newInstance();
    }

    public static TimelineAckInterfaceProdImpl_Factory create() {
        return InstanceHolder.INSTANCE;
    }

    public static TimelineAckInterfaceProdImpl newInstance() {
        return new TimelineAckInterfaceProdImpl();
    }

    private static final class InstanceHolder {
        /**
         * The holder class postpones making the shared factory until create first runs, through
         * lazy class initialization.
         */
        static final TimelineAckInterfaceProdImpl_Factory INSTANCE = new TimelineAckInterfaceProdImpl_Factory();
    }
}
