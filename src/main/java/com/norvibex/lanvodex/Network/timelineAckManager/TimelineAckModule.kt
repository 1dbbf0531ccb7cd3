/*
 * Dagger module that returns the production or test implementation according to the Variant given
 * to its constructor. The component therefore needs an explicit module instance when it is built.
 */
package com.norvibex.lanvodex.Network.timelineAckManager

import dagger.Module
import dagger.Provides

@Module
class TimelineAckModule(private val variant: Variant) {
    @Provides
    fun providesPhoneContactProductionImpl(
        prodImpl: TimelineAckInterfaceProdImpl,
        testImpl: TimelineAckInterfaceTestImpl
    ): TimelineAckInterface = when (variant) {
        Variant.PROD -> prodImpl
        Variant.TEST -> testImpl
    }
}
